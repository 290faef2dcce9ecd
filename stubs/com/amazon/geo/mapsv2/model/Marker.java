/**
 * Stand-in for Amazon Maps' Marker: a marker on a AmazonMap, with its title, snippet and position. Its pin is a small
 * view in the map's placeholder (content description = the title); the map shows and hides its info window.
 */
package com.amazon.geo.mapsv2.model;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class Marker {
    /** What the map does for its markers (the stand-in's own link between Marker and AmazonMap). */
    public interface Host {
        void onMarkerTap(Marker marker);
        void showInfoWindow(Marker marker);
        void hideInfoWindow(Marker marker);
    }

    private final Host host;
    private final ImageView pin;
    private LatLng position;
    private String title;
    private final String snippet;

    public Marker(MarkerOptions options, Host host, ViewGroup pins) {
        this.host = host;
        this.position = options.position;
        this.snippet = options.snippet;
        float density = pins.getResources().getDisplayMetrics().density;
        pin = new ImageView(pins.getContext());
        if (options.icon != null && options.icon.bitmap != null) {
            pin.setImageBitmap(options.icon.bitmap);
        } else {
            pin.setBackgroundColor(Color.HSVToColor(new float[]{options.icon == null ? 0f : options.icon.hue, 1f, 1f}));
            pin.setMinimumWidth((int) (16 * density));
            pin.setMinimumHeight((int) (24 * density));
        }
        pin.setVisibility(options.visible ? View.VISIBLE : View.GONE);
        pin.setOnClickListener(v -> host.onMarkerTap(this));
        pins.addView(pin);
        setTitle(options.title);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        pin.setContentDescription(title);
    }

    public String getSnippet() {
        return snippet;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }
}
