// Stand-in for Firebase Installations (not served as a jar here): hands out a random auth token.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Returns an already completed Task holding a random UUID, where Firebase fetches a server-issued
 * token.
 */
public final class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();
    private String token = null;

    private FirebaseInstallations() {}

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    /** The token is made once and kept for this process; forceRefresh makes a new one. */
    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (token == null || forceRefresh) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(new InstallationTokenResult(token));
    }
}
