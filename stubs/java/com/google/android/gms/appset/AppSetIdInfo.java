// Stand-in for Play services' AppSetIdInfo (not served as a jar here): holds the app set id.
package com.google.android.gms.appset;

/**
 * No scope here, unlike Play services' AppSetIdInfo, which also has getScope.
 */
public class AppSetIdInfo {
    private final String id;

    public AppSetIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
