/*
 * Stores string values under keys in one private SharedPreferences file, so they outlive the
 * process. The preferences are held statically after init, and reads and writes go to them.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's SharedPreferences, so they outlive the process.
 */
public class KeyValueStore {
    private static final String PREFS_NAME = "key_value_store";
    private static SharedPreferences preferences;

    /**
     * init must run before get or put; until then preferences is null and both throw
     * NullPointerException.
     */
    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An absent key gives "".
     */
    public static String get(String key) {
        return preferences.getString(key, "");
    }

    public static void put(String key, String value) {
        // apply writes to disk in the background, but a get that follows at once already sees the
        // new value.
        preferences.edit().putString(key, value).apply();
    }
}
