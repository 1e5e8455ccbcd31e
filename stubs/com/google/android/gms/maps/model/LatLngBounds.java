/** Stand-in for Google Maps' LatLngBounds: a southwest/northeast box with a centre. */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("corner latitudes out of order: " + southwest.latitude
                    + " is north of " + northeast.latitude);
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Averages longitudes plainly; the real one handles boxes crossing the antimeridian.
     */
    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                (southwest.longitude + northeast.longitude) / 2);
    }
}
