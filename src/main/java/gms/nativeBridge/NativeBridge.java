package gms.nativeBridge;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static name-to-function registry for native code, with all arguments and replies passed as JSON
 * strings.
 */
public class NativeBridge {
    private static final String TAG = "NativeBridge";

    @FunctionalInterface
    public interface NativeFunction {
        JSONObject call(JSONObject params);
    }
    @FunctionalInterface
    public  interface NativeFunctionCallback {
        void call(JSONObject result);
    }
    @FunctionalInterface
    public interface  AsyncNativeFunction {
        void call(JSONObject params, NativeFunctionCallback callback);
    }

    /**
     * Registering an existing name replaces the earlier function.
     */
    static Map<String, NativeFunction> nameToFunction = new HashMap<>();
    static Map<String, AsyncNativeFunction> nameToAsyncFunction = new HashMap<>();

    private static Class<?> activityClass;
    private static boolean initialized = false;

    /**
     * Reply is {"result": ...} or {"error": ...}. Unknown names, invalid params JSON and thrown
     * exceptions all become "error". A null return gives "{}", because put with a null value
     * stores nothing.
     */
    public static String call(String name, String params) throws Error {
        // create the result that will be returned to the caller
        JSONObject result = new JSONObject();

        try {
            // check if the function is registered
            if (nameToFunction.containsKey(name)) {
                // get the function from the map
                NativeFunction function = nameToFunction.get(name);
                // call the function
                try {
                    // get the result of the function
                    result.put("result", (function.call(new JSONObject(params))));
                } catch (Exception e) {
                    System.out.println(name);
                    System.out.println(e.getMessage());

                    // if the function throws an error, return the error
                    result.put("error", "NativeBridge " + name + " call error: " + e.getMessage());
                }
            } else {
                // if the function is not registered, return an error
                result.put("error", "NativeBridge " + name + " not found");
            }
        } catch (Exception e) {
            System.out.println(name);
            System.out.println(e.getMessage());
        }


        return result.toString();
    }

    /**
     * Only "{}" comes back when the call starts. The real reply later reaches callback with the
     * same callbackId on the GL thread. "error" covers unknown names and exceptions thrown before
     * the function returns.
     */
    public static String callAsync(String name, String params, int callbackId) {
        // create the result that will be returned to the caller
        JSONObject result = new JSONObject();

        try {
            // check if the function is registered
            if (nameToAsyncFunction.containsKey(name)) {
                // get the function from the map
                AsyncNativeFunction function = nameToAsyncFunction.get(name);
                // call the function
                try {
                    function.call(new JSONObject(params), functionResult -> {
                        // Serialized on the calling thread before the hop, so later changes to
                        // functionResult don't affect what native receives.
                        String functionResultJsonString = functionResult.toString();
                        runOnGLThread(() -> callback(callbackId, functionResultJsonString));
                    });

                } catch (Exception e) {
                    System.out.println(name);
                    System.out.println(e.getMessage());

                    // if the function throws an error, return the error
                    result.put("error", "NativeBridge " + name + " call error: " + e.getMessage());
                }
            } else {
                // if the function is not registered, return an error
                result.put("error", "NativeBridge " + name + " not found");
            }
        } catch (Exception e) {
            System.out.println(name);
            System.out.println(e.getMessage());
        }


        return result.toString();
    }

    /**
     * Native implementation; its library must be loaded first or the call throws
     * UnsatisfiedLinkError.
     */
    public static native void callback(int callbackId, String json);

    /**
     * Malformed UTF-8 turns into replacement characters rather than throwing. A null array gives
     * "".
     */
    public static String convertCStringToJniSafeString(byte[] data) {
        String output = "";
        try {
            output = new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Dispatches an event to native code on the GL thread.
     *
     * @param eventName name of the event
     * @param message   event payload
     */
    public static void dispatchEvent(String eventName, JSONObject message) {
        // The message is serialized when the runnable runs, not when the event is dispatched.
        // Native failures are recorded, not rethrown.
        runOnGLThread(() -> {
            try {
                nativeDispatchEvent(eventName, message.toString());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });
    }

    /**
     * The null target works only because getContext must be public and static. Throws
     * NullPointerException before init.
     */
    private static Activity getActivity() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, NullPointerException {
        // static use null as argument
        return (Activity) activityClass.getMethod("getContext").invoke(null);
    }

    /**
     * Remembers the activity's class; later calls are ignored.
     *
     * @param activity activity whose class provides getContext and runOnGLThread
     */
    public static void init(Activity activity) {
        // The first activity's class is kept even across recreation or a different activity.
        if (initialized) {
            return;
        }

        activityClass = activity.getClass();
        initialized = true;
    }

    /**
     * Register a function that can be called from native cpp code
     *
     * @param name     function name
     * @param function function to call
     */
    public static void registerAsyncFunction(String name, AsyncNativeFunction function) {
        nameToAsyncFunction.put(name, function);
    }

    /**
     * Register a function that can be called from native cpp code
     *
     * @param name     function name
     * @param function function to call
     */
    public static void registerFunction(String name, NativeFunction function) {
        nameToFunction.put(name, function);
    }

    public static native void nativeDispatchEvent(String eventName, String message);

    /**
     * Run the given runnable on the gl thread, or directly if that is not possible.
     *
     * @param runnable runnable to run
     */
    public static void runOnGLThread(Runnable runnable) {
        // Before init, the runnable runs synchronously on the caller's thread.
        if (!initialized) {
            SentryLogcatAdapter.d(TAG, "runOnGLThread not initialized");
            runnable.run();
            return;
        }

        try {
            Activity activity = getActivity();
            // The activity class must expose a public runOnGLThread(Runnable), looked up by
            // reflection.
            activityClass.getMethod("runOnGLThread", Runnable.class).invoke(activity, runnable);
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "runOnGLThread", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            // Any reflection failure still runs the work, only inline on the caller's thread.
            runnable.run();
        }
    }

    /**
     * Run the given runnable on the main thread, directly if already there.
     *
     * @param runnable runnable to run
     */
    public static void runOnUiThread(Runnable runnable) {
        boolean mainThread;
        // Looper.isCurrentThread exists only from API 23. Older versions compare threads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mainThread = Looper.getMainLooper().isCurrentThread();
        } else {
            mainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        }

        // Already on the main thread, so it runs now, keeping order with the caller's code.
        if (mainThread) {
            runnable.run();
            return;
        }

        if (!initialized) {
            SentryLogcatAdapter.d(TAG, "runOnUiThread not initialized");
            runnable.run();
            return;
        }

        try {
            Activity activity = getActivity();
            activity.runOnUiThread(runnable);
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "runOnUiThread", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            runnable.run();
        }
    }

    public static void unregisterAsyncFunction(String name) {
        nameToAsyncFunction.remove(name);
    }
}
