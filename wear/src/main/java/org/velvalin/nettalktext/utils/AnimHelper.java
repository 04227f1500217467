/*
 * Plays a slide-up or slide-down animation from resources on a view, and sets the view's
 * visibility right away instead of waiting for the animation to end.
 */
package org.velvalin.nettalktext.utils;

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

    private static Animation animation;

    public static void slideUp(Context context, View view, int visibility) {
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        view.startAnimation(animation);
        // View.VISIBLE is 0, so only that value shows the view; any other value, including
        // View.INVISIBLE, gives GONE.
        view.setVisibility((0 == visibility) ? View.VISIBLE : View.GONE);
    }

    public static void slideDown(Context context, View view, int visibility) {
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        view.startAnimation(animation);
        view.setVisibility((0 == visibility) ? View.VISIBLE : View.GONE);
    }

}
