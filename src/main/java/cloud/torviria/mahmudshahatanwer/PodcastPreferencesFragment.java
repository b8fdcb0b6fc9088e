package cloud.torviria.mahmudshahatanwer;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preference screen and keeps each list preference's summary equal to its current entry
 * while the fragment is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a.a(d_3, b());
        PreferenceManager a = this.a;
        boolean z = false;
        if (preferenceScreen != a.c) {
            if (a.c != null) {
                a.c.l();
            }
            a.c = preferenceScreen;
            z = true;
        }
        if (z && preferenceScreen != null) {
            b = true;
            if (c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }
        // The play mode list is looked up once the screen is set. onResume dereferences it, so the
        // screen must contain DEFAULT_PLAY_MODE.
        playModePreference = (ListPreference) b().c(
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
        // The summary is refreshed on resume because changes made while paused were not heard.
        playModePreference.a(playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // The listener is registered only between onResume and onPause.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        Preference pref = a(key);

        // Only list preferences get their summary updated. Other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference list_pref = (ListPreference) pref;
            pref.a(list_pref.f());
        }
    }
}
