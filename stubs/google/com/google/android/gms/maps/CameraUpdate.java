// Plain stand-in for Google Maps' CameraUpdate: a target with a zoom, or bounds to show.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {

    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraUpdate(LatLngBounds bounds) {
        this(new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2), null);
    }

    /** Bounds keep the zoom: no renderer measures the view here. */
    CameraPosition apply(CameraPosition current) {
        return new CameraPosition(target, zoom == null ? current.zoom : zoom);
    }
}
