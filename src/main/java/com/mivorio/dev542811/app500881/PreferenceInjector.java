/*
 * Static holder for inject; the private constructor keeps the class from being instantiated.
 */
package com.mivorio.dev542811.app500881;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Run on the preference fragment once its XML is inflated: writes the XML's default values into the
 * shared preferences the first time, so that their readers (PodcastPreferences.getDefaultPlayMode) see them.
 */
final class PreferenceInjector {

    private PreferenceInjector() {
    }

    static void inject(PreferenceFragmentCompat fragment) {
        // With readAgain false, later calls do nothing once the defaults have been applied, and
        // values already stored are not replaced.
        PreferenceManager.setDefaultValues(fragment.getContext(), R.xml.podcast_prefs, false);
    }
}
