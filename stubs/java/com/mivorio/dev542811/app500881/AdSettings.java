/*
 * STAND-IN for an ad network's settings, which this build does not have: the banner position
 * that AdLoader takes. AdLoader shows no ad.
 */
package com.mivorio.dev542811.app500881;

public final class AdSettings {

	private AdSettings() {
	}

	public enum AdPosition {
		NONE
	}
}
