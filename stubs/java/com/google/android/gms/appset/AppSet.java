// Stand-in for Play services' AppSet (not served as a jar here): the app set id is a random UUID,
// made once and kept in the app's SharedPreferences.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AppSet {
    private static final String PREFS = "com.google.android.gms.appset";
    private static final String KEY_ID = "app_set_id";

    private AppSet() {}

    public static AppSetIdClient getClient(Context context) {
        Context app = context.getApplicationContext();
        // The task is already complete, so its listeners run at once on the calling thread, unlike
        // Play services, which completes it later.
        return () -> Tasks.forResult(new AppSetIdInfo(storedId(app)));
    }

    private static synchronized String storedId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
