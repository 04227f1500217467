package org.alvalix.velvalin.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import org.velvalin.nettalktext.R;

/**
 * Animation Helper Class
 *
 */
public class AnimHelper {

    /**
     * Any visibility other than 0 (View.VISIBLE), including View.INVISIBLE, hides the view with
     * GONE once the fade animation has started.
     */
    public static void fadeIn(Context context, View view, int visibility) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        view.startAnimation(animation);
        view.setVisibility((0 == visibility) ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses the same visibility mapping as fadeIn; only the animation resource differs.
     */
    public static void fadeOut(Context context, View view, int visibility) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        view.startAnimation(animation);
        view.setVisibility((0 == visibility) ? View.VISIBLE : View.GONE);
    }

}
