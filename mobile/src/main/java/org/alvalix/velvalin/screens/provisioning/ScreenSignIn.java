/*
 * Hosts sign-in as two pages in a ViewPager filled by SignInPageAdapter: a greeting page and a
 * fields page. While the user swipes off the greeting page, the action bar and pager backgrounds
 * grow darker with the scroll offset. The action bar is hidden on the greeting page and titled on
 * the other page. Pressing back on the fields page returns to the greeting page instead of
 * closing. The pager is kept in a public static field, where code outside this class can reach it.
 */
package org.alvalix.velvalin.screens.provisioning;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.utils.adapters.SignInPageAdapter;
import org.velvalin.nettalktext.R;

public class ScreenSignIn extends BaseProvisioningActivity {
	private static final String TAG = ScreenSignIn.class.getCanonicalName();
	public static ViewPager viewPager;
	private SignInPageAdapter mPagerAdapter;
	private int mScreenWidth;
	private String mBaseHeaderColor;
	
	@Override
	protected void init() {
		mPagerAdapter = new SignInPageAdapter(getSupportFragmentManager());
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen width in pixels is the scale used to turn scroll offsets into alpha values.
		mScreenWidth = dm.widthPixels;
		mBaseHeaderColor = "003A6F";

		// init
		viewPager = (ViewPager) findViewById(R.id.screen_sign_in_pager);

		// add the adapter
		viewPager.setAdapter(mPagerAdapter);
		// Keeps up to two pages on each side of the current one alive, so swiping does not rebuild
		// them.
		viewPager.setOffscreenPageLimit(2);

		/** change the background according current page **/
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				
				// show the up button only on the sign in fields page
				getSupportActionBar().setDisplayHomeAsUpEnabled(position == SignInPageAdapter.PAGE_FIELDS);
				
				if (position == SignInPageAdapter.PAGE_GREETING) {
					getSupportActionBar().hide();
					getSupportActionBar().setTitle("");
				} else {
					getSupportActionBar().show();
					getSupportActionBar().setTitle(
							getResources().getString(R.string.title_screen_sign_in_fields));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Only scrolling off the greeting page changes the colours; a two-digit alpha is
				// placed before the RGB hex to build an #AARRGGBB colour string.
				if (position == SignInPageAdapter.PAGE_GREETING) {
					getSupportActionBar().setBackgroundDrawable(
							new ColorDrawable(Color.parseColor("#"
									+ getTransparencyLevel(
											positionOffsetPixels, 256)
									+ mBaseHeaderColor)));
					viewPager
							.setBackgroundDrawable(new ColorDrawable(Color
									.parseColor("#"
											+ getTransparencyLevel(
													positionOffsetPixels, 200)
											+ "003A6F")));
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
	}


	/** returns the scroll offset scaled to colorLevel as a two-digit hex alpha value **/
	private String getTransparencyLevel(float offset, int colorLevel) {
		// Example: with a width of 1080, an offset of 540 and a colorLevel of 256, this gives 128,
		// which is hex 80; an offset of 0 gives "0", which is padded to "00".
		int levelNumber = (int) (colorLevel * offset / mScreenWidth);
		String level = Integer.toHexString(levelNumber);
		if (level.length() == 1) {
			level = "0" + level;
		}
		return level;
	}
	
	public static void showActivationCodeMessage(Context context, String title, String message) {
		// The dialog's only button dismisses it and does nothing else.
		CustomDialog.show(true, context, title, message, 
				context.getResources().getString(R.string.dialog_ok_label), 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CustomDialog.dismiss();
					}
				}, null, null);
	}

	/*****************************************************************************
	 * START LIFE CYCLE METHODS 
	 ****************************************************************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Hides the bar again when the screen resumes on the greeting page, matching what
		// onPageSelected does for that page.
		if (viewPager.getCurrentItem() == SignInPageAdapter.PAGE_GREETING)
			getSupportActionBar().hide();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the overlay feature lets the
		// pager draw beneath the action bar, whose background is set per scroll offset.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.screen_sign_in);
		init();
	}
	/*****************************************************************************
	 * END LIFE CYCLE METHODS 
	 ****************************************************************************/
	
	@Override
	public void onBackPressed() {
		// On the fields page, back scrolls to the greeting page; on the greeting page it closes
		// the activity.
		if(viewPager.getCurrentItem() == SignInPageAdapter.PAGE_FIELDS) {
			viewPager.setCurrentItem(SignInPageAdapter.PAGE_GREETING, true);
		}
		else {
			this.finish();
		}
	}
	
}
