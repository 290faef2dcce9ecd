/** Stand-in for Google Maps' Circle: a circle on the map, as its CircleOptions set it (nothing is drawn). */
package com.google.android.gms.maps.model;

public final class Circle {
    final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }
}
