// Stand-in for Firebase Installations' token result (not served as a jar here).
package com.google.firebase.installations;

/**
 * Carries only the token, with no expiry time.
 */
public class InstallationTokenResult {
    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
