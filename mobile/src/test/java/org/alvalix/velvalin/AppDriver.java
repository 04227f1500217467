package org.alvalix.velvalin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the start launchers: resolves intents against the
 * manifest, starts the activities they name and follows each screen to the next one.
 */
public final class AppDriver {

    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();
    private Activity mForeground;

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's MAIN/LAUNCHER intent. */
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        return resolve(intent);
    }

    /** Sets the component of an implicit intent the way the system would. */
    public static Intent resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent;
        }
        List<ResolveInfo> found = context().getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no activity for " + intent);
        }
        ResolveInfo info = found.get(0);
        return new Intent(intent).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** Starts the activity the intent names, then every activity started after it. */
    public Activity start(Intent intent) {
        startOne(resolve(intent));
        return follow();
    }

    /** Starts what the foreground activity asked for since the last call; returns the new foreground. */
    @SuppressWarnings("unchecked")
    public Activity follow() {
        idle();
        Intent next;
        while (mForeground != null && (next = shadowOf(mForeground).getNextStartedActivity()) != null) {
            startOne(resolve(next));
            idle();
        }
        return mForeground;
    }

    @SuppressWarnings("unchecked")
    private void startOne(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            if (mForeground != null && !mForeground.isFinishing()) {
                for (ActivityController<? extends Activity> c : mControllers) {
                    if (c.get() == mForeground) {
                        c.pause();
                    }
                }
            }
            controller.setup();
            mControllers.add(controller);
            mForeground = controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity foreground() {
        return mForeground;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or the time is up. */
    public static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.holds()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        idle();
        return condition.holds();
    }

    public interface Condition {
        boolean holds();
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * What Android does after the foreground finished: drops finished activities from the top and
     * resumes the one left there (which may finish in its turn); returns the new foreground.
     */
    public Activity back() {
        idle();
        while (!mControllers.isEmpty() && mControllers.get(mControllers.size() - 1).get().isFinishing()) {
            mControllers.remove(mControllers.size() - 1);
            mForeground = null;
            if (!mControllers.isEmpty()) {
                ActivityController<? extends Activity> top = mControllers.get(mControllers.size() - 1);
                if (!top.get().isFinishing()) {
                    top.resume();
                }
                mForeground = top.get();
                follow();
            }
        }
        return mForeground;
    }
}
