// Stand-in for Firebase Performance's URL connection wrapper (not served as a jar here): no
// tracing, the connection is handed back as it is.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {}

    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
