// Stand-in for androidx.preference's PreferenceFragmentCompat (served only as an AAR): built on the framework's PreferenceFragment.
package androidx.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * Extends the framework PreferenceFragment, unlike androidx, whose class is an androidx Fragment
 * that lists preferences in a RecyclerView.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    public static final String ARG_PREFERENCE_ROOT = "androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        onCreatePreferences(savedInstanceState, args != null ? args.getString(ARG_PREFERENCE_ROOT) : null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** Inflates res; a non-null rootKey makes the nested PreferenceScreen with that key the root. */
    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        addPreferencesFromResource(preferencesResId);
        if (rootKey != null) {
            Preference root = getPreferenceScreen().findPreference(rootKey);
            if (!(root instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + rootKey + " is not a PreferenceScreen");
            }
            setPreferenceScreen((PreferenceScreen) root);
        }
    }
}
