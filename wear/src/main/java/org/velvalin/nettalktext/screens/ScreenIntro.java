package org.velvalin.nettalktext.screens;

import android.app.Activity;
import android.os.Bundle;

import org.velvalin.nettalktext.R;

/**
 * Shown when the phone has no account: asks the user to sign in on the phone.
 */
public class ScreenIntro extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_intro);
    }
}
