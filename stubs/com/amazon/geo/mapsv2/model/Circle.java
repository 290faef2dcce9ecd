/** Stand-in for Amazon Maps' Circle: a circle on the map, as its CircleOptions set it (nothing is drawn). */
package com.amazon.geo.mapsv2.model;

public final class Circle {
    final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }
}
