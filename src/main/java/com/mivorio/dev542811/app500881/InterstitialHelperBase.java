/*
 * Declares, with no behaviour of its own, what an interstitial ad provider supplies: state checks,
 * showing and loading an ad, and the ActivityHandling that says who starts the next screen.
 */
package com.mivorio.dev542811.app500881;

import android.app.Activity;

/**
 * An interstitial ad provider: whether it is on, can show now, shows, and who starts the screen
 * that follows the ad.
 */
public abstract class InterstitialHelperBase {

	protected abstract boolean isEnabled();

	protected abstract boolean canShow(Activity activity);

	protected abstract ActivityHandling getType();

	protected abstract boolean showInterstitial(Activity activity);

	protected abstract boolean isLoading();

	protected abstract void loadAd();
}
