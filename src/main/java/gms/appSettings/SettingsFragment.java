/*
 * Shows a settings screen built from the preferences XML resource, starting at the requested root
 * key.
 */
package gms.appSettings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.glera.mobilesdk.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A non-null rootKey shows only the nested preference screen with that key instead of the
        // whole hierarchy.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
