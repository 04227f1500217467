/*
 * Lists two fixed companion apps and shows for each whether it is installed. itemsToShow starts
 * both as not installed, then upgrades any whose package matches a launchable app on the device,
 * taking that app's label and icon. Tapping a row opens the installed app, or the store page for
 * one that is not installed.
 */
package org.alvalix.velvalin.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.alvalix.velvalin.models.AppItem;
import org.alvalix.velvalin.utils.adapters.OtherAppsAdapter;
import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.R;

public class ScreenSettingsOtherApps extends BaseActivity {
	private ListView mListView;
	private OtherAppsAdapter mAdapter;

	@Override
	protected void init() {
		// Runs after setContentView in onCreate; the click listener is attached afterwards because
		// mListView is null until here.
		mAdapter = new OtherAppsAdapter(this);
		mListView = (ListView) findViewById(R.id.screen_settings_other_apps_listview);
		mListView.setAdapter(mAdapter);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mAdapter.setItems(itemsToShow());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanseState) {
		super.onCreate(savedInstanseState);
		setContentView(R.layout.screen_settings_other_apps);
		init();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The status was decided when the list was built in init and is not rechecked at
				// tap time.
				AppItem item = (AppItem) parent.getAdapter().getItem(position);

				switch (item.getStatus()) {
				case APP_NOT_INSTALLED: openAppStoreForPackage(item.getPackage());
				break;

				case APP_INSTALLED: openAppForPackage(item.getPackage());
				break;

				default:
					break;
				}
			}
		});
	}

	private List<AppItem> itemsToShow() {
		List<AppItem> items = new ArrayList<AppItem>();
		items.add(new AppItem("Talk", "Calling app", getResources().getDrawable(R.drawable.launcher_calling_app), AppItem.APP_STATUS.APP_NOT_INSTALLED, "org.velvaLin.smartphone"));
		items.add(new AppItem("DUO Settup", "DUO Setup app ", getResources().getDrawable(R.drawable.launcher_settup_app), AppItem.APP_STATUS.APP_NOT_INSTALLED, "com.velvaLin.screen"));

		// Get the list of launchable apps installed on the device
		PackageManager manager = getPackageManager();
		// A query for ACTION_MAIN with CATEGORY_LAUNCHER returns one ResolveInfo per launcher
		// activity, so an app with several is matched several times, each time with the same
		// result.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pkgAppList = manager.queryIntentActivities(mainIntent, 0);

		// Go through each app and check if app available on the device.
		for (ResolveInfo each : pkgAppList) {
			for (AppItem eachApp : items) {
				// Both sides are lowercased because the listed ids mix case, e.g.
				// "org.velvaLin.smartphone".
				if (each.activityInfo.packageName.toLowerCase().equals(eachApp.getPackage().toLowerCase(Locale.US))) {
					eachApp.setName(manager.getApplicationLabel(each.activityInfo.applicationInfo).toString());
					eachApp.setResource(each.loadIcon(manager));
					eachApp.setStatus(AppItem.APP_STATUS.APP_INSTALLED);
				}
			}
		}
		return items;
	}

	/**
	 * Tries the store app's market: scheme first; if no activity handles it, the web page for the
	 * same id is opened instead. A failure of that second startActivity is not caught.
	 */
	private void openAppStoreForPackage(String packageName) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	private void openAppForPackage(String packageName) {
		PackageManager manager = getPackageManager();
		try {
			Intent intent = manager.getLaunchIntentForPackage(packageName);
			// getLaunchIntentForPackage gives null when the package has no launch activity, e.g.
			// it was uninstalled after the list was built, and then nothing happens; other
			// exceptions are only logged.
			if (intent != null) {
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(intent);
			}
		} catch (Exception e) {
			Logger.d("", "#### Oops something hapened while opening the app");
		}
	}
}
