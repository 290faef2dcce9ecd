/** Stand-in for Google Maps' OnMapReadyCallback: hears when SupportMapFragment's GoogleMap is ready. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
