/*
 * Reports network status to native code as JSON with the keys hasInternet, serverReachable, type
 * and VPN. register stores the activity class and exposes getStatus on the NativeBridge, and the
 * dispatch methods push the same JSON as an event. start launches ConnectivityLifecycle and a
 * background poller that probes a status URL every 20 seconds. The poller's result is kept in the
 * shared serverReachable flag, which every status JSON reports. The system ConnectivityManager is
 * reached through the activity returned by the registered class's static getContext.
 */
package connectivity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import network.ConnectivityLifecycle;

import gms.nativeBridge.NativeBridge;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class InternetReachability {

    /**
     * Set by register; until then it is null, so every lookup through findContextActivity fails
     * and returns null.
     */
    private static Class<?> activityClass;
    /**
     * Volatile because the poller thread writes it while bridge calls read it; it starts true, so
     * status built before the first probe reports the server reachable.
     */
    private static volatile boolean serverReachable = true;
    private static ReachabilityPoller poller;

    // Calls the registered activity class's static getContext() by reflection.
    private static Activity findContextActivity() {
        try {
            // getMethod only finds public methods. Invoking with a null receiver works only for a
            // static method; an instance method throws NullPointerException, which is caught like
            // a missing class or method.
            Method m = activityClass.getMethod("getContext");
            return (Activity) m.invoke(null);
        } catch (
            InvocationTargetException
            | IllegalAccessException
            | NoSuchMethodException
            | NullPointerException e
        ) {
            SentryLogcatAdapter.e("InternetReachability", "stop", e);
            e.printStackTrace();
        }
        return null;
    }

    private static ConnectivityManager getConnectivityManager() {
        Activity activity = findContextActivity();
        if (activity != null) {
            // Without an activity there is no manager, and callers fall back to defaults or an
            // empty object.
            return (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE
            );
        }
        return null;
    }

    private static JSONObject buildNetworkStatus(Network network) {
        ConnectivityManager connectivityManager = getConnectivityManager();
        boolean isNetworkAvailable = false;
        boolean isWifiConnected = false;
        boolean isMobileConnected = false;
        boolean isVpnActive = false;

        try {
            if (connectivityManager != null && network != null) {
                // For an unknown network this can be null; the NullPointerException is caught, and
                // the result then reports no internet and type none.
                NetworkCapabilities nc =
                    connectivityManager.getNetworkCapabilities(network);
                // A VPN transport also counts as wifi, so a cellular link carrying a VPN yields
                // type isWifi and VPN true.
                isWifiConnected =
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                isMobileConnected =
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                isNetworkAvailable = nc.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                );
                isVpnActive = nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
        } catch (Exception e) {
            SentryLogcatAdapter.d("InternetReachability", e.getMessage());
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("hasInternet", isNetworkAvailable);
            obj.put("serverReachable", serverReachable);
            // Wifi is tested before mobile, so a network with both transports reports isWifi; with
            // neither it reports none.
            obj.put(
                "type",
                isWifiConnected
                    ? "isWifi"
                    : (isMobileConnected ? "isMobile" : "none")
            );
            obj.put("VPN", isVpnActive);
        } catch (JSONException e) {
            SentryLogcatAdapter.d("NetState", e.getMessage());
        }
        return obj;
    }

    private static JSONObject buildStatusJson(
        boolean isNetworkAvailable,
        boolean isWifiConnected,
        boolean isMobileConnected,
        boolean isVpnActive
    ) {
        // Must keep the same keys and type rules as buildNetworkStatus, since both feed the same
        // bridge event.
        JSONObject obj = new JSONObject();
        try {
            obj.put("hasInternet", isNetworkAvailable);
            obj.put("serverReachable", serverReachable);
            obj.put(
                "type",
                isWifiConnected
                    ? "isWifi"
                    : (isMobileConnected ? "isMobile" : "none")
            );
            obj.put("VPN", isVpnActive);

        } catch (JSONException e) {
            SentryLogcatAdapter.d("InternetReachability", e.getMessage());
        }
        return obj;
    }

    private static JSONObject buildActiveStatus() {
        ConnectivityManager connectivityManager = getConnectivityManager();
        if (connectivityManager == null) {
            // No keys at all are returned here, unlike the all-false object used when a manager
            // exists but no network is active.
            return new JSONObject();
        }

        boolean isNetworkAvailable = false;
        boolean isWifiConnected = false;
        boolean isMobileConnected = false;
        boolean isVpnActive = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getActiveNetwork may return null when nothing is connected; buildNetworkStatus then
            // reports every flag false.
            Network activeNetwork = connectivityManager.getActiveNetwork();
            return buildNetworkStatus(activeNetwork);
        } else {
            // Before API 23 the legacy NetworkInfo type constants are used, with the same mapping:
            // a VPN type counts as wifi and as VPN.
            NetworkInfo activeNetworkInfo =
                connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                isNetworkAvailable = activeNetworkInfo.isConnected();
                isWifiConnected =
                    activeNetworkInfo.getType() ==
                        ConnectivityManager.TYPE_WIFI ||
                    activeNetworkInfo.getType() ==
                    ConnectivityManager.TYPE_VPN;
                isMobileConnected =
                    activeNetworkInfo.getType() ==
                    ConnectivityManager.TYPE_MOBILE;
                isVpnActive =
                    activeNetworkInfo.getType() ==
                    ConnectivityManager.TYPE_VPN;
            }
            return buildStatusJson(
                isNetworkAvailable,
                isWifiConnected,
                isMobileConnected,
                isVpnActive
            );
        }
    }

    public static void register(Activity activity) {
        // Only the class is kept, not the instance; later lookups go through its static
        // getContext.
        activityClass = activity.getClass();

        // Native callers get the live active-network status on demand under this name.
        NativeBridge.registerFunction(
            "InternetReachability_getStatus",
            InternetReachability::getStatus
        );
    }

    private static JSONObject getStatus(JSONObject data) {
        // The request payload is ignored.
        return buildActiveStatus();
    }

    public static void dispatchNetworkStatus(Network network) {
        // Uses the same event name as dispatchStatus, so native code receives one shape from
        // either source.
        NativeBridge.dispatchEvent(
            "InternetReachability_setNetworkStatus",
            buildNetworkStatus(network)
        );
    }

    public static void dispatchStatus(
        boolean isNetworkAvailable,
        boolean isWifiConnected,
        boolean isMobileConnected,
        boolean isVpnActive
    ) {
        NativeBridge.dispatchEvent(
            "InternetReachability_setNetworkStatus",
            buildStatusJson(
                isNetworkAvailable,
                isWifiConnected,
                isMobileConnected,
                isVpnActive
            )
        );
    }

    public static void start(Context context) {
        // Connectivity callbacks are started before polling, and stop shuts them down in the same
        // order.
        ConnectivityLifecycle.start(context);
        startPolling();
    }

    private static void startPolling() {
        if (poller == null) {
            // A start while a poller runs keeps it; stop() discards it.
            poller = new ReachabilityPoller(reachable -> {
                serverReachable = reachable;
            });
            // The first probe runs immediately; later probes follow every 20 seconds.
            poller.schedule(20, TimeUnit.SECONDS);
        }
    }

    public static void stop(Context context) {
        ConnectivityLifecycle.stop(context);
        if (poller != null) {
            poller.shutdown();
            // Clearing the field lets the next start build a fresh executor, since a shut-down
            // executor cannot be reused. serverReachable keeps its last value.
            poller = null;
        }
    }

    /**
     * Receives each probe outcome, once per run, whether or not it differs from the previous one.
     */
    public interface ReachabilityListener {
        void onReachabilityChanged(boolean newStatus);
    }

    // Periodically sends a HEAD request to the status endpoint and reports whether it answered 200.
    private static class ReachabilityPoller {

        private ReachabilityListener listener;
        /**
         * A single thread, so probes run one after another.
         */
        private ScheduledExecutorService executor = Executors.newScheduledThreadPool(
            1
        );

        public ReachabilityPoller(ReachabilityListener listener) {
            this.listener = listener;
        }

        public void shutdown() {
            if (executor != null) {
                // Graceful shutdown lets a running probe finish, and by default no further
                // periodic runs start.
                executor.shutdown();
            }
        }

        public void schedule(long interval, TimeUnit unit) {
            executor.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL("https://reachability.example/public/status");
                            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                            conn.setRequestMethod("HEAD");
                            // With 5000 ms each for connect and read, one probe takes at most
                            // about 10 seconds, inside the 20-second period.
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(5000);
                            // Only HTTP 200 counts as reachable; any other code, such as a
                            // redirect or 503, reports false.
                            boolean status =
                                conn.getResponseCode() ==
                                HttpURLConnection.HTTP_OK;
                            listener.onReachabilityChanged(status);
                        } catch (IOException e) {
                            // Timeouts and connection failures report the server unreachable.
                            listener.onReachabilityChanged(false);
                        }
                    }
                },
                0,
                interval,
                unit
            );
        }
    }
}
