/*
 * Checks that an ad request made before the SDK has started fails at once and also starts the SDK
 * with the key of the current segment. The adapter is given two segment keys, and the segment
 * "vip" is chosen. The first request replies with an error, and the same JSON goes out as a status
 * event. Idling the main looper then runs the start, and after it a second request loads normally.
 */
package c9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.glera.mobilesdk.MainActivity;
import com.ironsource.mediationsdk.IronSource;

import gms.nativeBridge.NativeBridge;

import host.NativeEngineShadow;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ad SDK starts once a process: here through a request made before it has started. */
@RunWith(RobolectricTestRunner.class)
public class AdvertiseAdapterRequestFirstTest {
    private static final String INTERSTITIAL = "{\"placement_type\":\"interstitial\",\"placement_name\":\"DefaultInterstitial\"}";

    @Test
    public void requestBeforeStartStartsTheSdkWithTheSegmentsOwnKey() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, String> keys = new HashMap<>();
        keys.put("regular", "key-regular");
        keys.put("vip", "key-vip");
        // The map links each segment name to its own app key, so the segment chosen next decides
        // which key the start uses.
        AdvertiseAdapter.initWithPlacements(keys, activity, false);
        NativeBridge.call("Adv_setUserSegment", "{\"segment\":\"vip\"}");
        // The IronSource fake keeps the last segment it was given, so null here shows the adapter
        // used "vip" only to pick the key.
        assertNull("a segment with its own key is not sent", IronSource.segment);

        // The reply to this request holds the error. The same object also goes to native code as
        // the first onAdvChangeStatus event, which the line after checks by comparing strings.
        JSONObject reply = new JSONObject(NativeBridge.call("Adv_request", INTERSTITIAL)).getJSONObject("result");
        assertFalse(reply.getBoolean("loaded"));
        assertEquals("IronSource SDK not started properly, init", reply.getString("error"));
        assertEquals(reply.toString(), NativeEngineShadow.events("onAdvChangeStatus").get(0).toString());

        // The start is posted to the main looper, so only after idling does the fake report a
        // started SDK and hold the "vip" key.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NativeEngineShadow.events("onAdvSDKStated").size());
        assertEquals("key-vip", IronSource.appKey);
        // With the SDK started, a request replies with an empty object at once. The load arrives
        // after the next idle, as the second status event.
        assertEquals("{}", new JSONObject(NativeBridge.call("Adv_request", INTERSTITIAL)).getJSONObject("result").toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"loaded\":true,\"placement_type\":\"interstitial\"}",
                NativeEngineShadow.events("onAdvChangeStatus").get(1).toString());
    }
}
