// Stand-in for Google Play services' GoogleCloudMessaging (the GCM servers are not rebuilt):
// register() hands out this install's registration id, a random id made on first use and kept in
// the app's own preferences, so it stays the same until the app's data is cleared.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFERENCES = "stub_google_cloud_messaging";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        for (String sender : senderIds) {
            if (sender == null || sender.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
        }
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString(KEY_REGISTRATION_ID, null);
            if (id == null) {
                id = "gcm-" + UUID.randomUUID();
                preferences.edit().putString(KEY_REGISTRATION_ID, id).commit();
            }
            return id;
        }
    }

    /** For a host or test: the id register() hands out on this install, or null before the first call. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, null);
    }
}
