// Plain stand-in for Google Maps' PolylineOptions: holds what it is given.
package com.google.android.gms.maps.model;

public class PolylineOptions {

    private float width;
    private int color;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
