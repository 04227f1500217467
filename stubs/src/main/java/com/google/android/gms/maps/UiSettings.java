// Stand-in for Google Maps' UiSettings (the maps renderer is not rebuilt): which gestures the map
// answers.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mScrollGestures = true;
    private boolean mZoomGestures = true;

    public void setAllGesturesEnabled(boolean enabled) {
        mScrollGestures = enabled;
        mZoomGestures = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mScrollGestures;
    }

    public boolean isZoomGesturesEnabled() {
        return mZoomGestures;
    }
}
