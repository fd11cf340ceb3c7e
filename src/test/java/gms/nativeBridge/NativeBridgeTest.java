/*
 * Checks NativeBridge's contract with native code, with NativeEngineShadow standing in for the
 * native side. Functions registered by name answer call with {"result":...}, or with {"error":...}
 * when the name is missing or the function throws. callAsync answers "{}" at once and delivers the
 * reply to the native callback, under the call's id, only after the main looper runs. Events and
 * runOnUiThread work likewise reach native code or run on the main thread.
 */
package gms.nativeBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.glera.mobilesdk.MainActivity;

import host.NativeEngineShadow;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

    @Before
    public void start() {
        // Each test starts with a set-up activity and an idled looper, so the bridge functions the
        // start registers exist.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs work on a thread of its own, as native code or an SDK would, and waits for it. */
    private static void offMainThread(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    @Test
    public void callAnswersTheResultOrTheErrorTextThatNativeBridgeBuilds() throws Exception {
        NativeBridge.registerFunction("Test_echo", params -> new JSONObject(Map.of("got", params.optInt("n"))));
        NativeBridge.registerFunction("Test_throws", params -> {
            throw new IllegalStateException("broken");
        });

        assertEquals("{\"result\":{\"got\":7}}", NativeBridge.call("Test_echo", "{\"n\":7}"));
        // The error text names the function and says it was not found.
        assertEquals("{\"error\":\"NativeBridge Test_missing not found\"}", NativeBridge.call("Test_missing", "{}"));
        // A params string that is not a JSON object fails before the function runs. The org.json
        // message is appended after "call error:".
        assertEquals("NativeBridge Test_echo call error: Value [1] of type org.json.JSONArray cannot be converted to JSONObject",
                new JSONObject(NativeBridge.call("Test_echo", "[1]")).getString("error"));
        assertEquals("{\"error\":\"NativeBridge Test_throws call error: broken\"}", NativeBridge.call("Test_throws", "{}"));
    }

    @Test
    public void callAsyncAnswersAtOnceAndTheReplyReachesTheCallbackWithItsIdOnTheMainThread() throws Exception {
        // Each call replies from another thread; the reply is serialized before the hop.
        NativeBridge.registerAsyncFunction("Test_async", (params, callback) -> {
            JSONObject reply = new JSONObject(Map.of("n", params.optInt("n")));
            callback.call(reply);
            // Changing the reply after callback.call does not reach the delivered reply: n
            // survives.
            reply.remove("n");
        });
        NativeBridge.registerAsyncFunction("Test_asyncThrows", (params, callback) -> {
            throw new IllegalStateException("broken");
        });

        String[] replies = new String[2];
        offMainThread(() -> {
            replies[0] = NativeBridge.callAsync("Test_async", "{\"n\":1}", 11);
            replies[1] = NativeBridge.callAsync("Test_async", "{\"n\":2}", 12);
        });
        assertEquals("{}", replies[0]);
        assertEquals("{}", replies[1]);
        // Nothing is delivered before the idle, because the reply is posted to the main looper.
        assertNull(NativeEngineShadow.callback("11"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NativeEngineShadow.callback("11").getInt("n"));
        assertEquals(2, NativeEngineShadow.callback("12").getInt("n"));

        // A missing or throwing async function answers with the error at once, and no callback is
        // ever made for its id.
        assertEquals("{\"error\":\"NativeBridge Test_missing not found\"}", NativeBridge.callAsync("Test_missing", "{}", 13));
        assertEquals("{\"error\":\"NativeBridge Test_asyncThrows call error: broken\"}",
                NativeBridge.callAsync("Test_asyncThrows", "{}", 14));
        assertNull(NativeEngineShadow.callback("13"));
    }

    @Test
    public void dispatchEventReachesNativeAndRunOnUiThreadRunsOnTheMainThread() throws Exception {
        Thread[] ranOn = new Thread[1];
        offMainThread(() -> {
            NativeBridge.dispatchEvent("Test_event", new JSONObject(Map.of("a", 1)));
            NativeBridge.runOnUiThread(() -> ranOn[0] = Thread.currentThread());
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("{\"a\":1}", NativeEngineShadow.events("Test_event").get(0).toString());
        // Work given to runOnUiThread from another thread runs on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
    }

    @Test
    public void convertCStringToJniSafeStringDecodesUtf8() {
        assertEquals("Grüße", NativeBridge.convertCStringToJniSafeString("Grüße".getBytes(StandardCharsets.UTF_8)));
        // A lead byte without its continuation becomes U+FFFD, and the byte after it is kept as it
        // is.
        assertEquals("a\uFFFD(", NativeBridge.convertCStringToJniSafeString(new byte[] {'a', (byte) 0xC3, '('}));
        // A null byte array gives an empty string, not an exception.
        assertEquals("", NativeBridge.convertCStringToJniSafeString(null));
    }
}
