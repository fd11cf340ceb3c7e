/*
 * Gathers CPU max frequency, core count and total RAM once in init and stores them in static
 * fields. It also starts background lookups that fill advertID and appSetID later, and registers
 * named handlers with NativeBridge. Each handler builds a fresh JSONObject, mostly under the key
 * "result", at the moment native code calls it. The handlers read the static fields at call time,
 * so the ID handlers return "" until their lookups finish. The getters and the tier handler see 0
 * until init has run.
 */
package gms.deviceInfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import gms.nativeBridge.NativeBridge;

import io.sentry.instrumentation.file.SentryFileReader;

import java.io.BufferedReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects device information and exposes it to native code through NativeBridge.
 */
public class DeviceInfo {
    /**
     * Written by requestIDFA on a background thread and read by the DeviceInfo_getIDFA handler. It
     * stays "" if neither lookup path yields an ID.
     */
    private static String advertID = "";
    /**
     * Set only by the App Set success listener in init. It stays "" before that listener runs or
     * when the task fails.
     */
    private static String appSetID = "";
    private static final Runtime gRuntime = Runtime.getRuntime();
    /**
     * In MHz, filled by init. It is -1 when the sysfs file cannot be read or parsed.
     */
    private static int gProcessorFreqMHz;
    private static int gTotalProcessorCore;
    /**
     * Total device RAM in MB, from initTotalDeviceMemory.
     */
    private static int gTotalDeviceMemory;

    public static int getDeviceProcessorCores() {
        return gTotalProcessorCore;
    }
    public static int getDeviceProcessorFreq() { return gProcessorFreqMHz; }
    public static int getDeviceRam() {
        return gTotalDeviceMemory;
    }

    /**
     * The sysfs value is in kHz, so dividing by 1000 gives MHz, e.g. 2841600 → 2841. Only cpu0 is
     * read. A missing file, or an empty or non-numeric line, throws inside the try and leaves the
     * -1 default.
     */
    private static int getProcessorFreqMHz()
    {
        int freqMHz = -1;
        try (BufferedReader byFreq = new BufferedReader(new SentryFileReader(
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            freqMHz = Integer.parseInt(byFreq.readLine()) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freqMHz;
    }

    public static int getUsedRam() {
        // Java heap in use (total minus free) plus allocated native heap, in MB. Each part is
        // divided separately with integer division, so each rounds down, e.g. 30.7 MB + 0.9 MB →
        // 30.
        return (int) ((gRuntime.totalMemory() - gRuntime.freeMemory()) / 1024L / 1024L + Debug.getNativeHeapAllocatedSize() / 1024L / 1024L);
    }

    /**
     * Runs its work on the caller's thread, apart from the advertising ID lookup. That includes
     * the sysfs read and the ActivityManager query.
     */
    public static void init(Activity activity) {

        //Get ADVERT ID
        new Thread(() -> {
            // The Play services branch of requestIDFA calls
            // AdvertisingIdClient.getAdvertisingIdInfo, which blocks and may not run on the main
            // thread, hence the separate thread.
            requestIDFA(activity);
        }).start();

        // get info about processor
        final Context context = activity.getApplicationContext();

        Runtime runtime = Runtime.getRuntime();

        // The DeviceInfo_getDeviceTier handler reads these three fields when called, so they must
        // be set here before native code asks for a tier.
        gProcessorFreqMHz = getProcessorFreqMHz();
        gTotalProcessorCore = runtime.availableProcessors();
        gTotalDeviceMemory = initTotalDeviceMemory(activity);

        // Получение AppSet ID
        try {
            // The ID arrives asynchronously and only a success listener is attached, so a failed
            // task leaves appSetID as "". Exceptions thrown while starting the request are only
            // logged.
            AppSetIdClient appSetIdClient = AppSet.getClient(context);
            Task<AppSetIdInfo> task = appSetIdClient.getAppSetIdInfo();
            task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(AppSetIdInfo appSetIdInfo) {
                    appSetID = appSetIdInfo.getId();
                }
            });
        } catch (Exception e) {
            Log.i("DeviceInfo AppSetId", e.toString());
        }

        NativeBridge.registerFunction("DeviceInfo_getFreeSpace", (JSONObject data) -> {
            JSONObject result = new JSONObject();

            try {
                final String externalBaseDirString = Environment.getExternalStorageDirectory().getPath();
                final StatFs externalBaseDir = new StatFs(externalBaseDirString);
                // Block size times available blocks is computed in long before converting to MB,
                // e.g. 4096 × 2,621,440 bytes → 10240.
                final long freeSpace = externalBaseDir.getBlockSizeLong() * externalBaseDir.getAvailableBlocksLong() / 1024L / 1024L;
                result.put("result", (int)freeSpace);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        NativeBridge.registerFunction("DeviceInfo_getModel", (JSONObject data) -> {
            JSONObject result = new JSONObject();

            try {
                // Manufacturer and model joined by one space.
                result.put("result", Build.MANUFACTURER + " " + Build.MODEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        NativeBridge.registerFunction("DeviceInfo_getSystemVersion", (JSONObject data) -> {
            JSONObject result = new JSONObject();

            try {
                result.put("result", Build.VERSION.RELEASE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        NativeBridge.registerFunction("DeviceInfo_getLocale", (JSONObject data) -> {
            JSONObject result = new JSONObject();

            try {
                // Locale.toString gives a form such as "en_US". The two handlers below return just
                // its country ("US") and language ("en") parts.
                result.put("result", Locale.getDefault().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        NativeBridge.registerFunction("DeviceInfo_getCountryCode", (JSONObject data) -> {
            JSONObject result = new JSONObject();

            try {
                result.put("result", Locale.getDefault().getCountry());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        NativeBridge.registerFunction("DeviceInfo_getLanguageCode", (JSONObject data) -> {
            JSONObject result = new JSONObject();

            try {
                result.put("result", Locale.getDefault().getLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        NativeBridge.registerFunction("DeviceInfo_getCarrierName", (JSONObject data) -> {
            JSONObject result = new JSONObject();

            try {
                TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
                // Returns "" when no telephony service is available. The operator name itself can
                // also be empty, e.g. with no network.
                result.put("result", (manager != null) ? manager.getNetworkOperatorName() : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        NativeBridge.registerFunction("DeviceInfo_getTimeZone", (JSONObject data) -> {
            JSONObject result = new JSONObject();

            try {
                TimeZone tz = TimeZone.getTimeZone("GMT");
                Calendar c = Calendar.getInstance(tz, Locale.getDefault());
                Date dtDate = c.getTime();
                // A SimpleDateFormat built without a zone formats in the device's default time
                // zone, so "Z" yields the device's current UTC offset, e.g. "+0300" or "-0500".
                SimpleDateFormat sdfUtil = new SimpleDateFormat("Z");

                result.put("result", sdfUtil.format(dtDate));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        NativeBridge.registerFunction("DeviceInfo_getIDFA", (JSONObject data) -> {
            JSONObject result = new JSONObject();

            try {
                // Holds "" until the background requestIDFA thread has stored an ID.
                result.put("result", advertID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        NativeBridge.registerFunction("DeviceInfo_getAppSetId", (JSONObject data) -> {
            JSONObject result = new JSONObject();

            try {
                result.put("result", appSetID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });


        NativeBridge.registerFunction("DeviceInfo_getAppsFlyerUID", (JSONObject data) -> {
            JSONObject result = new JSONObject();

            try {
                // Fetched from AppsFlyerLib on every call rather than cached.
                result.put("result", AppsFlyerLib.getInstance().getAppsFlyerUID(activity));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        // The masked screenLayout bits give a size class. LARGE and XLARGE pass the >= test, so
        // those devices report true.
        NativeBridge.registerFunction("DeviceInfo_isTablet", (JSONObject data) -> {
            JSONObject result = new JSONObject();
            // Determine device size
            boolean isTablet = (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                    Configuration.SCREENLAYOUT_SIZE_LARGE;
            try {
                result.put("result", isTablet);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        // Reports true only in landscape with ROTATION_90, where the device's natural top edge
        // sits on the left. Portrait always gives false.
        NativeBridge.registerFunction("DeviceInfo_isNotchLeft", (JSONObject data) -> {
            JSONObject result = new JSONObject();
            boolean isNotchLeft = false;
            int orientation = context.getResources().getConfiguration().orientation;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int rotation = wm.getDefaultDisplay().getRotation();
            // The other landscape rotation reports false.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isNotchLeft = rotation == Surface.ROTATION_90;
            }
            try {
                result.put("result", isNotchLeft);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        // Returns the first nonzero safe inset among left, right and top, in pixels, e.g. a
        // landscape cutout on the left of 80 px gives 80. The bottom inset is never checked. The
        // result is 0 below API 28, or when the window, root insets or cutout is missing.
        NativeBridge.registerFunction("DeviceInfo_notchSize", (JSONObject data) -> {
            int notchSize = 0;

            // DisplayCutout and its safe insets exist only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets windowInsets = null;
                if (activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
                    // getRootWindowInsets returns null while the decor view is not attached, which
                    // then leaves all results at 0.
                    windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
                }

                if (windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        if (displayCutout.getSafeInsetLeft() != 0) {
                            // Its left
                            notchSize = displayCutout.getSafeInsetLeft();
                        } else if (displayCutout.getSafeInsetRight() != 0) {
                            // Its right
                            notchSize = displayCutout.getSafeInsetRight();
                        } else if (displayCutout.getSafeInsetTop() != 0) {
                            // Its top
                            notchSize = displayCutout.getSafeInsetTop();
                        } else {
                            notchSize = 0;
                        }
                    }
                }
            }

            JSONObject result = new JSONObject();

            try {
                result.put("result", notchSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        // Reports all four cutout safe insets with hasInsets true only when the cutout has at
        // least one bounding rect. Otherwise it reports hasInsets false and zeros. System bar
        // insets are not included.
        NativeBridge.registerFunction("DeviceInfo_getSafeInsets", (JSONObject data) -> {
            int bottom = 0;
            int left = 0;
            int right = 0;
            int top = 0;
            boolean hasInsets = false;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets windowInsets = null;
                if (activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
                    windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
                }

                if (windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        List<Rect> boundingRects = displayCutout.getBoundingRects();
                        if (boundingRects != null && boundingRects.size() != 0) {
                            bottom = displayCutout.getSafeInsetBottom();
                            left = displayCutout.getSafeInsetLeft();
                            right = displayCutout.getSafeInsetRight();
                            top = displayCutout.getSafeInsetTop();
                            hasInsets = true;
                        }
                    }
                }
            }

            JSONObject result = new JSONObject();

            try {
                result.put("hasInsets", hasInsets);
                result.put("bottom", bottom);
                result.put("left", left);
                result.put("right", right);
                result.put("top", top);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });

        // Both upper tiers need at least 8 cores. For example, 8 cores, 2400 MHz and 8000 MB fails
        // the 2500 MHz bar but passes the medium one. A frequency of -1 from a failed read always
        // gives "low". RAM thresholds are in MB.
        NativeBridge.registerFunction("DeviceInfo_getDeviceTier", (JSONObject data) -> {

            JSONObject result = new JSONObject();
            String tier = "low";
            if (gTotalProcessorCore >= 8 && gProcessorFreqMHz >= 2500 && gTotalDeviceMemory >= 6000)
            {
                tier = "high";
            }
            else if (gTotalProcessorCore >= 8 && gProcessorFreqMHz >= 2000 && gTotalDeviceMemory >= 4000)
            {
                tier = "medium";
            }
            try {
                result.put("result", tier);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        });
    }
    public static int initTotalDeviceMemory(Activity activity)
    {
        ActivityManager actManager  = (ActivityManager)activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

        actManager.getMemoryInfo(memInfo);

        // totalMem is in bytes, so two divisions give MB, e.g. 5,905,580,032 → 5632.
        long totalMemoryInMB = memInfo.totalMem / 1024 / 1024;

        return (int)totalMemoryInMB;
    }

    /**
     * True only when Play services reports SUCCESS. Any exception from the check counts as
     * unavailable.
     */
    private static boolean isGoogleServiceAvailable(Activity activity) {
        boolean isAvailable = true;
        try {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int code = api.isGooglePlayServicesAvailable(activity);
            isAvailable = code == ConnectionResult.SUCCESS;
        } catch (Exception ignore) {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Tries the secure settings first and falls back to Play services when the setting is missing,
     * tracking is limited there, or the stored ID is rejected. If both paths fail, advertID keeps
     * its previous value.
     */
    private static void requestIDFA(Activity activity)
    {

        try {
            ContentResolver cr = activity.getContentResolver();

            // getInt throws SettingNotFoundException when the key is absent. The empty catch below
            // then moves on to the Play services path.
            boolean isLimitAdTrackingEnabled = Settings.Secure.getInt(cr, "limit_ad_tracking") != 0;

            if (!isLimitAdTrackingEnabled) {
                String advertId = Settings.Secure.getString(cr, "advertising_id");

                // A missing id, or one containing "000000", is not kept, and the Play services
                // path is tried instead.
                if (advertId != null && !advertId.contains("000000"))
                {
                    advertID = advertId;
                    return;
                }
            }
        } catch (Settings.SettingNotFoundException localSettingNotFoundException) {}

        // Play services must be available before asking AdvertisingIdClient for an ID.
        boolean isGoogleServiceAvailable = isGoogleServiceAvailable(activity);

        if (isGoogleServiceAvailable)
        {
            AdvertisingIdClient.Info adInfo = null;
            try {
                // Blocking call that needs the background thread. Any failure is logged and leaves
                // adInfo null.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
            } catch (Exception e) {
                Log.i("DeviceInfo", e.toString());
            }

            // The ID is stored only when Play services reports tracking as not limited.
            if ((adInfo != null) && (!adInfo.isLimitAdTrackingEnabled())) {
                advertID = adInfo.getId();
                return;
            }
        }

    }
}
