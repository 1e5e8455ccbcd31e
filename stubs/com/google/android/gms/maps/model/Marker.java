/** Stand-in for Google Maps' Marker: a position and a title; there is no info window to hide. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;

    /** Made by GoogleMap.addMarker (public only because GoogleMap is in another package). */
    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void hideInfoWindow() {
    }
}
