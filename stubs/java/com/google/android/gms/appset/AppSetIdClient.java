// Stand-in for Play services' AppSetIdClient (not served as a jar here): hands out the app set id.
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient {
    Task<AppSetIdInfo> getAppSetIdInfo();
}
