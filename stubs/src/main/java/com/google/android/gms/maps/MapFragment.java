// Stand-in for Google Maps' MapFragment (the maps renderer is not rebuilt): instead of map tiles
// its view is a plain placeholder, a coloured panel whose text names the camera and the markers.
// A click on a marker's label goes to the marker listener, a click elsewhere to the map listener.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapFragment extends Fragment {

    private static final String ARG_LITE_MODE = "com.google.android.gms.maps.LITE_MODE";

    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FrameLayout mPanel;
    private TextView mLabel;

    public MapFragment() {
        mMap.setOnChange(new Runnable() {
            @Override
            public void run() {
                render();
            }
        });
    }

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        if (options != null && options.getLiteMode() != null) {
            args.putBoolean(ARG_LITE_MODE, options.getLiteMode());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /** The callback gets the map on the main thread once the fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPending.add(callback);
        if (mPanel != null) {
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPanel = new FrameLayout(inflater.getContext());
        mPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stub always reports the camera's target, unlike Google Maps, which passes
                // the point that was tapped.
                mMap.performMapClick();
            }
        });
        mLabel = new TextView(inflater.getContext());
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setTextColor(Color.rgb(0x1b, 0x3a, 0x1b));
        mLabel.setPadding(16, 16, 16, 16);
        mLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap.markers().isEmpty()) {
                    mMap.performMapClick();
                } else {
                    // The stub sends any click on the label to the first marker, whichever line
                    // was clicked; Google Maps reports the marker that was tapped.
                    mMap.performMarkerClick(mMap.markers().get(0));
                }
            }
        });
        mPanel.addView(mLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        render();
        deliver();
        return mPanel;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPanel = null;
        mLabel = null;
    }

    private void deliver() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnMapReadyCallback> ready = new ArrayList<>(mPending);
                mPending.clear();
                for (OnMapReadyCallback callback : ready) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }

    private void render() {
        if (mPanel == null) {
            return;
        }
        mPanel.setBackgroundColor(mMap.getMapType() == GoogleMap.MAP_TYPE_NONE
                ? Color.rgb(0xe0, 0xe0, 0xe0) : Color.rgb(0xd8, 0xea, 0xd3));
        boolean lite = getArguments() != null && getArguments().getBoolean(ARG_LITE_MODE, false);
        // In the stub, lite mode only adds "(lite)" to the label; in Google Maps it shows a static
        // map image instead of an interactive one.
        StringBuilder text = new StringBuilder(lite ? "Map (lite)" : "Map");
        if (mMap.markers().isEmpty()) {
            LatLng target = mMap.getCameraPosition().target;
            text.append(String.format(Locale.US, "\n%.5f, %.5f  zoom %.0f",
                    target.latitude, target.longitude, mMap.getCameraPosition().zoom));
        }
        for (Marker marker : mMap.markers()) {
            text.append(String.format(Locale.US, "\n%s %.5f, %.5f",
                    marker.getTitle() == null ? "Marker" : marker.getTitle(),
                    marker.getPosition().latitude, marker.getPosition().longitude));
        }
        mLabel.setText(text);
    }
}
