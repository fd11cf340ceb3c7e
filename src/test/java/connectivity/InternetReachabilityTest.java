/*
 * Checks how InternetReachability turns the state of Robolectric's connectivity shadow into status
 * JSON, both from getStatus and from network-callback events sent to native code. Each test gets a
 * new resumed activity from the field initializers, and that activity registers one network
 * callback. describe() gives a network fresh capabilities, and assertStatus() checks hasInternet,
 * type and VPN, and that serverReachable is present.
 */
package connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.glera.mobilesdk.MainActivity;

import gms.nativeBridge.NativeBridge;

import host.NativeEngineShadow;

import java.util.List;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

// The poller and serverReachable are static and outlive a test: the poll test runs first (by name),
// while serverReachable still holds its starting value.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class InternetReachabilityTest {
    /**
     * The event name under which network changes reach native code.
     */
    private static final String EVENT = "InternetReachability_setNetworkStatus";

    /**
     * Field initializers run per test instance, so every test gets its own resumed activity and
     * the callback it registers.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final ConnectivityManager manager =
            (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    private final ShadowConnectivityManager shadow = shadowOf(manager);

    /** Gives the network these transports, with the INTERNET capability when internet is true. */
    private void describe(Network network, boolean internet, int... transports) {
        // New capabilities each time, so transports from an earlier describe never carry over.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadow.setNetworkCapabilities(network, capabilities);
    }

    private static JSONObject status() throws Exception {
        return new JSONObject(NativeBridge.call("InternetReachability_getStatus", "{}")).getJSONObject("result");
    }

    private static void assertStatus(JSONObject status, boolean internet, String type, boolean vpn) throws Exception {
        assertEquals(status.toString(), internet, status.getBoolean("hasInternet"));
        assertEquals(status.toString(), type, status.getString("type"));
        assertEquals(status.toString(), vpn, status.getBoolean("VPN"));
        // Only its presence is checked, since the value depends on the background poller.
        assertTrue(status.has("serverReachable"));
    }

    @Test
    public void getStatusDescribesTheActiveNetwork() throws Exception {
        describe(manager.getActiveNetwork(), true, NetworkCapabilities.TRANSPORT_WIFI);
        assertStatus(status(), true, "isWifi", false);
    }

    @Test
    public void typeAndVpnRules() throws Exception {
        Network active = manager.getActiveNetwork();
        describe(active, true, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertStatus(status(), true, "isMobile", false);
        describe(active, true, NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_CELLULAR);
        // A VPN transport together with cellular is reported as "isWifi" with VPN true, not as
        // "isMobile".
        assertStatus(status(), true, "isWifi", true);
        describe(active, false, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR);
        // Without the INTERNET capability, hasInternet is false even though the Wi-Fi transport
        // still gives type "isWifi".
        assertStatus(status(), false, "isWifi", false);
        describe(active, true, NetworkCapabilities.TRANSPORT_ETHERNET);
        // Ethernet maps to no type, so the type is "none" even with internet.
        assertStatus(status(), true, "none", false);
        shadow.setDefaultNetworkActive(false);
        // With the default network inactive, the answer is no internet and type "none".
        assertStatus(status(), false, "none", false);
    }

    @Test
    public void networkEventsFollowTheResumedActivity() throws Exception {
        assertEquals(1, shadow.getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadow.getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(42);
        describe(network, true, NetworkCapabilities.TRANSPORT_CELLULAR);
        callback.onAvailable(network);
        describe(network, true, NetworkCapabilities.TRANSPORT_WIFI);
        callback.onCapabilitiesChanged(network, manager.getNetworkCapabilities(network));
        callback.onLost(network);
        // The three callbacks each send one event, but only through the main looper, so the events
        // show up only after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        List<JSONObject> events = NativeEngineShadow.events(EVENT);
        assertEquals(3, events.size());
        assertStatus(events.get(0), true, "isMobile", false);
        assertStatus(events.get(1), true, "isWifi", false);
        assertStatus(events.get(2), false, "none", false);

        // Pausing unregisters the callback, and resuming registers exactly one again.
        controller.pause();
        assertTrue(shadow.getNetworkCallbacks().isEmpty());
        // A stop with nothing started does nothing; a resume registers one callback again.
        InternetReachability.stop(controller.get());
        controller.resume();
        assertEquals(1, shadow.getNetworkCallbacks().size());
    }

    @Test
    public void aPollThatCannotReachTheServerMakesItUnreachable() throws Exception {
        // The poller runs on its own thread, so this waits up to 30 seconds, checking every 50 ms,
        // for serverReachable to turn false.
        long end = System.currentTimeMillis() + 30_000;
        while (status().getBoolean("serverReachable") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(status().getBoolean("serverReachable"));
    }
}
