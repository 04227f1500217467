// Stand-in for Google Maps' OnMapReadyCallback (the maps renderer is not rebuilt).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
