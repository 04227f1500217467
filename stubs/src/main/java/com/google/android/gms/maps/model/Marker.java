// Stand-in for Google Maps' Marker (the maps renderer is not rebuilt): a marker placed on a map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String mId;
    private final LatLng mPosition;
    private final String mTitle;

    public Marker(String id, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        mId = id;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
