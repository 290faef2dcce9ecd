/** Stand-in for Amazon Maps' BitmapDescriptor: a marker image, either a bitmap or the default pin in a hue. */
package com.amazon.geo.mapsv2.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
