/*
 * Sets device values in Robolectric shadows, starts MainActivity and checks what each DeviceInfo
 * bridge function answers. Most answers are read when the function is called, so locale and time
 * zone set after the start still show. The advertising id is looked up on a separate thread on
 * each start, so its checks poll until it arrives.
 */
package gms.deviceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Surface;

import com.appsflyer.AppsFlyerLib;
import com.glera.mobilesdk.MainActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;

import gms.nativeBridge.NativeBridge;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** What DeviceInfo answers under "result", as native code reads it. */
    private static Object result(String name) throws Exception {
        return new JSONObject(NativeBridge.call(name, "{}")).getJSONObject("result").get("result");
    }

    /** The advertising id is looked up on a thread of its own: waits until it is the expected one. */
    private static void assertIdfa(String expected) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), before the final check.
        for (int i = 0; i < 100 && !expected.equals(result("DeviceInfo_getIDFA")); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, result("DeviceInfo_getIDFA"));
    }

    @Test
    public void eachFunctionAnswersFromTheDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 9");
        ShadowBuild.setVersionRelease("14");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3072 MB given in bytes. getDeviceRam reports it back as 3072, in megabytes.
        memory.totalMem = 3072L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        // The arguments are total, free and available blocks. The free-space answer comes from the
        // available blocks: 262144 blocks of 4096 bytes each are 1024 MB, the value checked below.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 300000, 262144);
        start();
        Locale.setDefault(new Locale("fr", "CA"));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));

        assertEquals("Acme Phone 9", result("DeviceInfo_getModel"));
        assertEquals("14", result("DeviceInfo_getSystemVersion"));
        assertEquals("fr_CA", result("DeviceInfo_getLocale"));
        assertEquals("CA", result("DeviceInfo_getCountryCode"));
        assertEquals("fr", result("DeviceInfo_getLanguageCode"));
        assertEquals("Carrier", result("DeviceInfo_getCarrierName"));
        // The GMT+03:00 default zone is answered as the offset "+0300".
        assertEquals("+0300", result("DeviceInfo_getTimeZone"));
        assertEquals(1024, result("DeviceInfo_getFreeSpace"));
        assertIdfa(AdvertisingIdClient.getAdvertisingIdInfo(app).getId());
        assertEquals(AppSet.getClient(app).getAppSetIdInfo().getResult().getId(), result("DeviceInfo_getAppSetId"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), result("DeviceInfo_getAppsFlyerUID"));
        assertEquals(false, result("DeviceInfo_isTablet"));
        assertEquals(false, result("DeviceInfo_isNotchLeft"));
        assertEquals(0, result("DeviceInfo_notchSize"));
        assertEquals("{\"hasInsets\":false,\"bottom\":0,\"left\":0,\"right\":0,\"top\":0}",
                new JSONObject(NativeBridge.call("DeviceInfo_getSafeInsets", "{}")).getString("result"));
        // Under 4000 MB of memory the tier is low, whatever the processor.
        assertEquals("low", result("DeviceInfo_getDeviceTier"));

        // The core count is the JVM's available processor count.
        assertEquals(Runtime.getRuntime().availableProcessors(), DeviceInfo.getDeviceProcessorCores());
        assertNotEquals(0, DeviceInfo.getDeviceProcessorFreq());
        assertEquals(3072, DeviceInfo.getDeviceRam());
        assertTrue(DeviceInfo.getUsedRam() > 0);
    }

    @Test
    public void screenSizeClassGivesIsTabletAndLandscapeAt90DegreesGivesNotchLeft() throws Exception {
        start();
        // Each pair is a screen size class and the expected isTablet answer: large and xlarge
        // count as tablets, small and normal do not.
        String[][] sizes = {{"small", "false"}, {"normal", "false"}, {"large", "true"}, {"xlarge", "true"}};
        for (String[] size : sizes) {
            RuntimeEnvironment.setQualifiers("+" + size[0]);
            assertEquals(size[0], Boolean.valueOf(size[1]), result("DeviceInfo_isTablet"));
        }

        // The notch is on the left only in landscape at 90 degrees. At 270 degrees, or in portrait
        // at 90, the answer is false.
        RuntimeEnvironment.setQualifiers("+land");
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        assertEquals(true, result("DeviceInfo_isNotchLeft"));
        display.setRotation(Surface.ROTATION_270);
        assertEquals(false, result("DeviceInfo_isNotchLeft"));
        RuntimeEnvironment.setQualifiers("+port");
        display.setRotation(Surface.ROTATION_90);
        assertEquals(false, result("DeviceInfo_isNotchLeft"));
    }

    @Test
    public void idfaComesFromTheSecureSettingUnlessLimitedOrZeroedThenFromPlayServices() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        String playId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0);
        Settings.Secure.putString(resolver, "advertising_id", "00000000-0000-0000-0000-000000000000");
        // Each start runs a new id lookup, so a setting changed between starts is picked up.
        start();
        assertIdfa(playId);

        // A non-zero id under the secure setting is answered as it stands.
        Settings.Secure.putString(resolver, "advertising_id", "settings-id");
        start();
        assertIdfa("settings-id");

        // No id under the secure setting: Play services gives it, and the lookup doesn't crash.
        Settings.Secure.putString(resolver, "advertising_id", null);
        start();
        assertIdfa(playId);

        // With tracking limited, the answer is the Play services id.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        start();
        assertIdfa(playId);
    }
}
