package org.alvalix.velvalin;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the process's part for the app's in-process broadcasts: on a device each start of the app
 * is a new process with its own LocalBroadcastManager, while here every test starts a new
 * application in the same JVM. So each application gets its own manager, and screens left by an
 * earlier test hear nothing of the next one.
 */
@Implements(LocalBroadcastManager.class)
public class HostLocalBroadcasts {

    private static Context sApplication;
    private static LocalBroadcastManager sManager;

    @Implementation
    protected static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (application != RuntimeEnvironment.getApplication()) {
            // An application of a test that has ended
            return create(application);
        }
        if (sApplication != application) {
            sApplication = application;
            sManager = create(application);
        }
        return sManager;
    }

    private static LocalBroadcastManager create(Context application) {
        return ReflectionHelpers.callConstructor(LocalBroadcastManager.class,
                ReflectionHelpers.ClassParameter.from(Context.class, application));
    }
}
