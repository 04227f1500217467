package org.alvalix.velvalin.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view for list rows and the drawer. It behaves as a plain TextView: the font is
 * the system one.
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
