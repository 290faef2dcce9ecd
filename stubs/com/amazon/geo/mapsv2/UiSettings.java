/** Stand-in for Amazon Maps' UiSettings: keeps which map controls and gestures are on (the placeholder has none). */
package com.amazon.geo.mapsv2;

public final class UiSettings {
    boolean compass, scrollGestures = true, tiltGestures = true, zoomGestures = true, mapToolbar = true,
            rotateGestures = true, zoomControls;

    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
}
