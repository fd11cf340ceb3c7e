/*
 * Keeps at most one default-network callback registered with ConnectivityManager and forwards each
 * change to InternetReachability. start registers the callback and stop removes it. Both share the
 * static callback field, so the same Context type, or any Context, can be used for each call.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import connectivity.InternetReachability;

/**
 * Registers the default-network callback that pushes network changes to InternetReachability.
 */
public class ConnectivityLifecycle {
    /**
     * Non-null exactly while a callback is registered; stop uses it to unregister.
     */
    private static ConnectivityManager.NetworkCallback callback;

    /**
     * A second start replaces the earlier callback, so only one is ever registered.
     */
    public static void start(Context context) {
        // Removing any earlier callback first keeps a repeated start from leaving two callbacks
        // that would report the same change twice.
        stop(context);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                InternetReachability.dispatchNetworkStatus(network);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                InternetReachability.dispatchNetworkStatus(network);
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                InternetReachability.dispatchNetworkStatus(network);
            }

            @Override
            public void onLost(Network network) {
                // When the default network is lost, no Network is left to inspect, so all four
                // status flags are sent as false.
                InternetReachability.dispatchStatus(false, false, false, false);
            }
        };
        // This tracks only the system's default network, so a switch from Wi-Fi to mobile shows up
        // here as lost and then available.
        manager.registerDefaultNetworkCallback(callback);
    }

    /**
     * Does nothing when no callback is registered.
     */
    public static void stop(Context context) {
        if (callback == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.unregisterNetworkCallback(callback);
        // Clearing the field lets a later stop return early and a later start register again.
        callback = null;
    }
}
