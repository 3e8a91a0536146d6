package com.mivorio.dev542811.app500881;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Hook run on a preference fragment once its XML is inflated. No caller shows what it must add,
 * so it does nothing.
 */
final class PreferenceInjector {

    private PreferenceInjector() {
    }

    static void inject(PreferenceFragmentCompat fragment) {
    }
}
