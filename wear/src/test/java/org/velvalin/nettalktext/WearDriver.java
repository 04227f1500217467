package org.velvalin.nettalktext;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's and the phone's part for the watch tests and the start launcher: resolves
 * intents against the manifest, starts the activities they name, goes back to the one below when
 * the front one finishes, and hands what the phone puts to the watch's listener service.
 */
public final class WearDriver {

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's MAIN/LAUNCHER intent. */
    public static Intent launcherIntent() {
        return resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName()));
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

    /** Starts the activity the intent names, then follows. */
    public Activity start(Intent intent) {
        startOne(resolve(intent));
        return follow();
    }

    /**
     * Starts what the front activity (or the application) asked for, and returns to the activity
     * below when the front one finished; returns the new front activity.
     */
    public Activity follow() {
        idle();
        while (true) {
            Activity front = foreground();
            Intent next = front == null ? null : shadowOf(front).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                startOne(resolve(next));
            } else if (front != null && front.isFinishing()) {
                mStack.remove(mStack.size() - 1).pause().stop().destroy();
                if (foreground() == null) {
                    return null;
                }
                mStack.get(mStack.size() - 1).resume();
            } else {
                return front;
            }
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void startOne(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity front = foreground();
            if (front != null && !front.isFinishing()) {
                mStack.get(mStack.size() - 1).pause();
            }
            mStack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity foreground() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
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

    /** The phone puts map at path: the watch's listener service (as the manifest names it) gets it. */
    public static void phonePuts(String path, DataMap map) {
        listener(path).onDataChanged(Wearable.dataEvents(path, map));
        idle();
    }

    @SuppressWarnings("unchecked")
    private static WearableListenerService listener(String path) {
        Intent intent = new Intent("com.google.android.gms.wearable.DATA_CHANGED", Uri.parse("wear://" + Wearable.PEER_NODE_ID + path))
                .setPackage(context().getPackageName());
        List<ResolveInfo> found = context().getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no listener service for " + intent);
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(found.get(0).serviceInfo.name);
            return (WearableListenerService) Robolectric.buildService(cls).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's home answer: one entry per name, address, last text (the text may be null). */
    public static DataMap homeAnswer(String... entries) {
        ArrayList<DataMap> list = new ArrayList<>();
        for (int i = 0; i < entries.length; i += 3) {
            DataMap each = new DataMap();
            if (entries[i + 2] != null) {
                each.putString("key_message_text", entries[i + 2]);
            }
            each.putString("key_message_address", entries[i + 1]);
            each.putString("key_message_name", entries[i]);
            list.add(each);
        }
        DataMap map = new DataMap();
        map.putDataMapArrayList("key_home_activity_list_data", list);
        return map;
    }

    /** The phone's answer with one thread: a type and a text per message, as the phone's messageToDataMap puts them. */
    public static DataMap threadAnswer(String name, String address, Object... typesAndTexts) {
        ArrayList<DataMap> list = new ArrayList<>();
        for (int i = 0; i < typesAndTexts.length; i += 2) {
            DataMap each = new DataMap();
            each.putString("key_message_address", address);
            each.putString("key_message_name", name);
            each.putString("key_message_text", (String) typesAndTexts[i + 1]);
            each.putInt("key_message_type", (Integer) typesAndTexts[i]);
            each.putDouble("key_message_longitude", 0);
            each.putDouble("key_message_latitude", 0);
            each.putString("key_message_folder_name", null);
            list.add(each);
        }
        DataMap map = new DataMap();
        map.putDataMapArrayList("key_chats_messages_data", list);
        return map;
    }

    /** Waits for the count-th message the watch sent to the phone (1 = first) and returns it. */
    public static MessageEvent sent(int count) throws InterruptedException {
        List<MessageEvent> sent = Wearable.awaitSentMessages(count, 5000);
        if (sent.size() < count) {
            throw new AssertionError("the watch sent " + sent.size() + " messages, expected " + count + ": " + sent);
        }
        return sent.get(count - 1);
    }

    public static String text(MessageEvent event) {
        return new String(event.getData(), StandardCharsets.UTF_8);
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
            root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 320, 320);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
