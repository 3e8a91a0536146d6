/*
 * Builds the settings list from podcast_prefs and keeps each list preference's summary showing its
 * chosen entry. The change listener is registered in onResume and removed in onPause, so summaries
 * update only while the screen is visible. onResume also sets the play mode summary once, which
 * covers changes made while the screen was paused.
 */
package com.mivorio.dev542811.app500881;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener{

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceInjector.inject(this);

        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Depends on playModePreference having been assigned in onCreatePreferences; a null value would throw
        // here.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not on this screen or that belong to a preference other than a list get no
        // summary change.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}
