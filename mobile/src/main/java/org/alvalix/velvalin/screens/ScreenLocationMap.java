/*
 * Shows a map centred on coordinates passed in the launching intent, with one titled marker.
 * startWithLocation writes the coordinates as extras, and init reads them back. On API 21 and
 * later, when a view is given, the start is a scene transition; it pairs with the container
 * through a shared transition name that init sets. The map fragment is reused by tag, and the
 * camera and marker are set once the map is ready.
 */
package org.alvalix.velvalin.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.velvalin.nettalktext.R;

/**
 * Full-screen map of a shared location, with one marker on it.
 */
public class ScreenLocationMap extends BaseActivity {

	/**
	 * Both keys are written in startWithLocation and read in init with these same constants.
	 */
	private static final String EXTRA_LATITUDE = ScreenLocationMap.class.getCanonicalName() + "_EXTRA_LATITUDE";
	private static final String EXTRA_LONGITUDE = ScreenLocationMap.class.getCanonicalName() + "_EXTRA_LONGITUDE";
	/**
	 * The container in init and makeSceneTransitionAnimation must use the same name, or the shared
	 * element does not pair up.
	 */
	private static final String TRANSITION_NAME = "location_map";
	private static final String MAP_TAG = "location_map_fragment";
	private static final float ZOOM = 15.0f;

	private double mLatitude;
	private double mLongitude;

	@SuppressLint("NewApi")
	@Override
	protected void init() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If extras are missing, or a key is missing, the value is 0, so the map centres on
			// 0,0.
			mLatitude = extras.getDouble(EXTRA_LATITUDE, 0);
			mLongitude = extras.getDouble(EXTRA_LONGITUDE, 0);
		}

		View container = findViewById(R.id.screen_location_map_container);
		// The chat row's map grows into this one when the transition runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			container.setTransitionName(TRANSITION_NAME);
		}

		// After a re-creation the platform has already restored the map fragment.
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag(MAP_TAG);
		// Adding only when the tag is absent keeps a second fragment from stacking over the
		// restored one.
		if (mapFragment == null) {
			mapFragment = MapFragment.newInstance(new GoogleMapOptions());
			getFragmentManager().beginTransaction().add(R.id.screen_location_map_container, mapFragment, MAP_TAG).commit();
		}
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// The fields are read when the callback runs; init has set them before
				// getMapAsync.
				LatLng location = new LatLng(mLatitude, mLongitude);
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM));
				googleMap.addMarker(new MarkerOptions().position(location).title(getResources().getString(R.string.string_location)));
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before init, which looks up views in this layout.
		setContentView(R.layout.screen_location_map);
		init();
	}

	/**
	 * Opens the map at the location. When sharedView is given (the chat row's map), it is the
	 * shared element of the scene transition on API 21 and later.
	 */
	@SuppressLint("NewApi")
	public static void startWithLocation(Activity ctx, View sharedView, double lat, double lon) {
		Intent intent = new Intent(ctx, ScreenLocationMap.class);
		intent.putExtra(EXTRA_LATITUDE, lat);
		intent.putExtra(EXTRA_LONGITUDE, lon);

		// Without a shared view, or below API 21, the activity starts plainly with no transition.
		if (sharedView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ctx.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(ctx, sharedView, TRANSITION_NAME).toBundle());
		} else {
			ctx.startActivity(intent);
		}
	}
}
