package com.mivorio.dev542811.app500881;

import android.app.Activity;

/**
 * Every check returns false and loadAd does nothing, so this helper never loads or shows an
 * interstitial.
 */
public final class NoOpInterstitialHelper extends InterstitialHelperBase {

    /**
     * Overrides the implementation in {@link InterstitialHelperBase} to perform no operation.
     *
     * @see InterstitialHelperBase#isEnabled()
     */
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    /**
     * Overrides the implementation in {@link InterstitialHelperBase} to perform no operation.
     *
     * @see InterstitialHelperBase#canShow(Activity)
     */
    @Override
    protected final boolean canShow(Activity activity) {
        return false;
    }

    /**
     * Overrides the implementation in {@link InterstitialHelperBase} to perform no operation.
     *
     * @see InterstitialHelperBase#getType()
     */
    @Override
    protected final ActivityHandling getType() {
        // The only member that returns a real value: it reports HANDLED_BY_SUBCLASS.
        return ActivityHandling.HANDLED_BY_SUBCLASS;
    }

    /**
     * Overrides the implementation in {@link InterstitialHelperBase} to perform no operation.
     *
     * @see InterstitialHelperBase#showInterstitial(Activity)
     */
    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    /**
     * Overrides the implementation in {@link InterstitialHelperBase} to perform no operation.
     *
     * @see InterstitialHelperBase#isLoading()
     */
    @Override
    protected final boolean isLoading() {
        return false;
    }

    /**
     * Overrides the implementation in {@link InterstitialHelperBase} to perform no operation.
     *
     * @see InterstitialHelperBase#loadAd()
     */
    @Override
    protected final void loadAd() { }
}
