// Stand-in for Google Maps' UiSettings (the maps renderer is not rebuilt): the placeholder map
// takes no gestures, so there is nothing to switch.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
