// Stand-in for Google Maps' GoogleMap (the maps renderer is not rebuilt): keeps the camera, the
// map type and the markers, and hands clicks on its MapFragment's placeholder to the listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private Runnable mOnChange;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = new CameraPosition(update.mTarget, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom)));
        changed();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mMarkers.size(), options);
        mMarkers.add(marker);
        changed();
        return marker;
    }

    public void setMapType(int type) {
        mMapType = type;
        changed();
    }

    public int getMapType() {
        return mMapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    List<Marker> markers() {
        return Collections.unmodifiableList(mMarkers);
    }

    void setOnChange(Runnable onChange) {
        mOnChange = onChange;
    }

    /** A click on the map's placeholder lands on the camera's target. */
    void performMapClick() {
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(mCamera.target);
        }
    }

    /** A click on a marker's label; with no listener, or one that declines, the camera centres on it. */
    void performMarkerClick(Marker marker) {
        if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(new CameraUpdate(marker.getPosition(), mCamera.zoom));
    }

    private void changed() {
        if (mOnChange != null) {
            mOnChange.run();
        }
    }
}
