// Stand-in for the game's native engine: a Robolectric shadow of NativeBridge's two native methods.
// It prints each callback and event it receives and keeps them, in order, for GameHost and tests.
package host;

import gms.nativeBridge.NativeBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class NativeEngineShadow {
    /** Each received call as {"callback", id, json} or {"event", name, json}. */
    public static final List<String[]> received = new ArrayList<>();

    @Implementation
    protected static void callback(int callbackId, String json) {
        receive("callback", String.valueOf(callbackId), json);
    }

    @Implementation
    protected static void nativeDispatchEvent(String eventName, String message) {
        receive("event", eventName, message);
    }

    private static synchronized void receive(String kind, String key, String json) {
        System.out.println(kind + " " + key + " " + json);
        received.add(new String[] {kind, key, json});
    }

    /** The JSON of each event of that name, oldest first. */
    public static synchronized List<JSONObject> events(String name) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String[] entry : received) {
            if (entry[0].equals("event") && entry[1].equals(name)) {
                found.add(new JSONObject(entry[2]));
            }
        }
        return found;
    }

    /** The JSON of the last callback with that id, or null. */
    public static synchronized JSONObject callback(String id) throws JSONException {
        JSONObject found = null;
        for (String[] entry : received) {
            if (entry[0].equals("callback") && entry[1].equals(id)) {
                found = new JSONObject(entry[2]);
            }
        }
        return found;
    }

    /** Robolectric runs no resetter of a shadow named in robolectric.properties: tests call this. */
    public static synchronized void reset() {
        received.clear();
    }
}
