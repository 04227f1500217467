/*
 * Activity that inflates screen_test_stuff, looks up its button and text view and turns on
 * up-navigation in the action bar.
 */
package org.alvalix.velvalin.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.velvalin.nettalktext.R;

public class ScreenTestStuff extends BaseActivity {
	private Button mButton1;
	private TextView mTextView;

	@Override
	protected void init() {
		mButton1 = (Button) findViewById(R.id.screen_test_stuff_button);
		mTextView = (TextView) findViewById(R.id.screen_test_stuff_textview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_test_stuff);
		init();
		// Attached only after init, because mButton1 is null until init has looked it up.
		mButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}
}
