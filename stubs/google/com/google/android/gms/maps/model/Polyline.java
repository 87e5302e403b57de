// Plain stand-in for Google Maps' Polyline: a line drawn through the points it is given.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

    private final PolylineOptions options;
    private List<LatLng> points = new ArrayList<LatLng>();

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
