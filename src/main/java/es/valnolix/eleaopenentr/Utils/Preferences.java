/*
 * Static helpers over one private SharedPreferences file for strings and booleans. Every method
 * reads the static field that register sets, so any call made before register finds it null and
 * throws. Writes use apply, which changes the in-memory values at once and writes the file in the
 * background.
 */
package es.valnolix.eleaopenentr.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store, kept in one SharedPreferences file. register must run first
 * (EleaApp.onCreate does it). Saving null removes the key.
 */
public class Preferences {
    private static final String NAME = "elea_preferences";
    private static SharedPreferences preferences;

    public static void register(Context context) {
        // Taking the application context keeps the static field from holding on to an Activity
        // that was passed in.
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    public static String loadString(String key) {
        return preferences.getString(key, null);
    }

    public static void saveBoolean(String key, Boolean value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * An absent key reads false, the same as a stored false; hasKey is the way to tell the two
     * apart.
     */
    public static boolean loadBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public static boolean hasKey(String key) {
        return preferences.contains(key);
    }
}
