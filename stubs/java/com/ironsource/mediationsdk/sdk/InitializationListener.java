// Stand-in for the IronSource SDK's init listener (the SDK is not served as a jar here).
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
