package org.alvalix.velvalin.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Key/value settings over the app's default SharedPreferences, the same file the settings
 * screen's PreferenceFragment reads and writes, so both see the same pref_key_settings_* values.
 * Writes are applied asynchronously; reads see them at once.
 */
public class SharedPreferencesService extends BaseService
{
    private final SharedPreferences mPreferences;

    public SharedPreferencesService(Context context)
    {
        super(context);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A value stored under the key with another type reads as the default.
     */
    public String getString(String key, String defValue)
    {
        try {
            return mPreferences.getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void putString(String key, String value)
    {
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        try {
            return mPreferences.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void putBoolean(String key, boolean value)
    {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue)
    {
        try {
            return mPreferences.getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void putInt(String key, int value)
    {
        mPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Stores the list in order as a JSON array string. A null list removes the key.
     */
    public void putArray(List<String> values, String key)
    {
        if (values == null) {
            mPreferences.edit().remove(key).apply();
            return;
        }
        JSONArray array = new JSONArray();
        for (String each : values) {
            array.put(each);
        }
        mPreferences.edit().putString(key, array.toString()).apply();
    }

    /**
     * The list stored by putArray, in the same order; empty when nothing or something unreadable
     * is stored under the key.
     */
    public List<String> getArray(String key)
    {
        List<String> values = new ArrayList<String>();
        String stored = getString(key, null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.isNull(i) ? null : array.getString(i));
                }
            } catch (JSONException e) {
                values.clear();
            }
        }
        return values;
    }
}
