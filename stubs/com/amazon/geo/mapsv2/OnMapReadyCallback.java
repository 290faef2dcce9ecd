/** Stand-in for Amazon Maps' OnMapReadyCallback: hears when MapFragment's AmazonMap is ready. */
package com.amazon.geo.mapsv2;

public interface OnMapReadyCallback {
    void onMapReady(AmazonMap map);
}
