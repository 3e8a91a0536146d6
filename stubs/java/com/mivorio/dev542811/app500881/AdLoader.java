/*
 * STAND-IN for an ad network, which this build does not have: it shows no banner and no
 * interstitial; an interstitial request starts its wrapped intent at once.
 */
package com.mivorio.dev542811.app500881;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

	private AdLoader() {
	}

	/** Would put a banner into the slot; shows none. */
	public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
	}

	/** Would put a banner into the slot at the given position; shows none. */
	public static void loadBannerAd(Activity activity, LinearLayout adLayout, AdSettings.AdPosition position, boolean suppressAdmob) {
	}

	/** Shows no interstitial: starts the screen that would follow it at once. */
	public static void showInterstitial(Activity activity, InterstitialIntent interstitialIntent) {
		activity.startActivity(interstitialIntent.getIntent());
	}

	public static void onActivityRestart() {
	}

	public static void activityStopped(Activity activity) {
	}
}
