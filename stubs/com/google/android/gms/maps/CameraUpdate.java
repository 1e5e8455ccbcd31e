/** Stand-in for Google Maps' CameraUpdate: holds what it was made of; GoogleMap reads it. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng latLng;
    final LatLngBounds bounds;
    final boolean hasZoom;
    final float zoom;

    CameraUpdate(LatLng latLng, LatLngBounds bounds, boolean hasZoom, float zoom) {
        this.latLng = latLng;
        this.bounds = bounds;
        this.hasZoom = hasZoom;
        this.zoom = zoom;
    }
}
