/*
 * Shows the preference screen from a resource and keeps each list preference's summary set to the
 * label of its chosen entry. The change listener is registered on the default shared preferences
 * in onResume and removed in onPause, so summaries only follow changes while the fragment is in
 * the foreground. onResume also sets the play-mode summary, because changes made while paused are
 * not heard.
 */
package cloud.torviria.mahmudshahatanwer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference(
                "DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // findPreference gives null for keys that are not on this screen, and the instanceof check
        // below then skips them, as it does for preferences that are not lists.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference list_pref = (ListPreference) pref;
            pref.setSummary(list_pref.getEntry());
        }
    }
}
