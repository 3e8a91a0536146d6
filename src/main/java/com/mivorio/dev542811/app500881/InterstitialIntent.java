/*
 * Holds the Intent of the screen to open after an interstitial; only that intent is kept.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.content.Intent;

/**
 * The Intent to start once an interstitial has been shown (or at once, when none is).
 */
public class InterstitialIntent {
	private final Intent intent;

	public InterstitialIntent(Context context, Intent intent) {
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
