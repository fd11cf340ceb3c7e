// Stand-in for AppsFlyer's deep link listener (not served as a jar here).
package com.appsflyer.deeplink;

import androidx.annotation.NonNull;

public interface DeepLinkListener {
    void onDeepLinking(@NonNull DeepLinkResult result);
}
