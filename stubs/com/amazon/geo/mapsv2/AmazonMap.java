/**
 * Stand-in for Amazon Maps' AmazonMap. No map is drawn: the map's view (MapFragment's) is a plain placeholder
 * that holds what the code puts on the map. It keeps the camera (target, zoom up to 21),
 * markers, circles and listeners. Each visible marker is a small pin view (content description = its title); a click
 * on it is a marker tap (the marker click listener, else the marker's info window opens). An open info window is a
 * view in the middle of the placeholder (content description "info window"), built as the real one from the
 * InfoWindowAdapter or the marker's title and snippet; a click on it goes to the info window click listener. With my
 * location on, a "My Location" button calls the my-location button listener. A click elsewhere on the placeholder is
 * a map click at the camera target. Camera moves are instant, so there is no animation to stop.
 */
package com.amazon.geo.mapsv2;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.Circle;
import com.amazon.geo.mapsv2.model.CircleOptions;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class AmazonMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final FrameLayout view;
    private final LinearLayout pins;
    private final Button myLocationButton;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Circle> circles = new ArrayList<>();
    private final Marker.Host host = new Marker.Host() {
        public void onMarkerTap(Marker marker) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) marker.showInfoWindow();
        }

        public void showInfoWindow(Marker marker) {
            showWindow(marker);
        }

        public void hideInfoWindow(Marker marker) {
            if (marker == infoWindowMarker) hideWindow();
        }
    };
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private final float maxZoom = 21f;
    private int mapType = 1;
    private boolean trafficEnabled;
    private View infoWindow;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMapClickListener mapClickListener;

    AmazonMap(FrameLayout view) {
        this.view = view;
        view.setBackgroundColor(Color.rgb(229, 227, 223));
        TextView label = new TextView(view.getContext());
        label.setText("Map");
        label.setTextColor(Color.DKGRAY);
        view.addView(label, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        pins = new LinearLayout(view.getContext());
        view.addView(pins, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        myLocationButton = new Button(view.getContext());
        myLocationButton.setText("My Location");
        myLocationButton.setContentDescription("My Location");
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(v -> {
            if (myLocationButtonClickListener != null) myLocationButtonClickListener.onMyLocationButtonClick();
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        view.setOnClickListener(v -> {
            if (mapClickListener != null) mapClickListener.onMapClick(camera.target);
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(camera, view);
        camera = new CameraPosition(position.target, Math.max(2f, Math.min(position.zoom, maxZoom)));
        final CameraPosition moved = camera;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(moved);
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public void stopAnimation() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, host, pins);
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    private void showWindow(final Marker marker) {
        hideWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                if (marker.getTitle() == null) return;
                TextView text = new TextView(view.getContext());
                text.setText(marker.getTitle() + (marker.getSnippet() == null ? "" : "\n" + marker.getSnippet()));
                contents = text;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(12, 12, 12, 12);
            frame.addView(contents);
            window = frame;
        }
        // The real info window is a picture of the view: a click anywhere on it is a click on the window.
        FrameLayout holder = new FrameLayout(view.getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return true;
            }
        };
        holder.setContentDescription("info window");
        holder.addView(window);
        holder.setOnClickListener(v -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        view.addView(holder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindow = holder;
        infoWindowMarker = marker;
    }

    private void hideWindow() {
        if (infoWindow != null) view.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }
}
