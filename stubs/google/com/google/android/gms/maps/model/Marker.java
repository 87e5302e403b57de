// Plain stand-in for Google Maps' Marker: a marker drawn from its options.
package com.google.android.gms.maps.model;

public class Marker {

    private final MarkerOptions options;
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void setInfoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
