package org.alvalix.velvalin.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.alvalix.velvalin.utils.DeviceHelper;
import org.alvalix.velvalin.utils.notifications.EmailNotification;
import org.velvalin.nettalktext.R;

/**
 * This Screen displays the information about the application.
 */
public class ScreenAbout extends BaseActivity {
	
	private TextView mSupport;
	private TextView mVersion;
	private TextView mCopyright;

	@Override
	protected void init() {
		
		mSupport = (TextView) findViewById(R.id.screen_about_customer_support);
		mVersion = (TextView) findViewById(R.id.screen_about_version);
		mCopyright = (TextView) findViewById(R.id.screen_about_copyright);
		
		// The version number from DeviceHelper fills the placeholder in string_version.
		mVersion.setText(getResources().getString(R.string.string_version, DeviceHelper.getViesionNumber(this)));
		mCopyright.setText(getResources().getString(R.string.string_copyright,
				Calendar.getInstance().get(Calendar.YEAR)));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_about);
		// init must follow setContentView, since its findViewById calls return null before the
		// layout exists.
		init();
		
		// This must follow init, because mSupport stays null until init assigns it.
		mSupport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new EmailNotification(ScreenAbout.this).contactUs();
			}
		});
	}
}
