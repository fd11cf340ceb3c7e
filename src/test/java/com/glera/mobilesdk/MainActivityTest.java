/*
 * Checks that starting MainActivity registers at least one bridge function of each module and
 * makes the activity the shared context. It also checks that the settings fragment builds its
 * preference screen.
 */
package com.glera.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gms.appSettings.SettingsFragment;
import gms.nativeBridge.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersAFunctionOfEachModule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, MainActivity.getContext());

        String[] names = {"DeviceInfo_getModel", "notifications_is_enabled", "InternetReachability_getStatus",
                "Market_open", "PurchasesService.isProductsReady", "AnalyticsSender_getInstallID", "Adv_isInitialized"};
        for (String name : names) {
            String reply = NativeBridge.call(name, "{}");
            // A reply containing "not found" means the name was never registered, and one
            // containing "error" means the call failed. Either one fails the test and names the
            // function.
            assertFalse(name + ": " + reply, reply.contains("not found") || reply.contains("\"error\""));
        }
        // An async call replies with an empty object at once, whatever the callback later gets.
        assertEquals("{}", NativeBridge.callAsync("Market_asyncAskForReview", "{}", 1));
    }

    @Test
    public void settingsFragmentShowsThePreferencesScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment fragment = new SettingsFragment();
        // commitNow adds the fragment at once, so its preference screen and view exist when
        // checked.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertNotNull(fragment.getPreferenceScreen());
        assertNotNull(fragment.getView());
    }
}
