/*
 * One constant: the subclass starts the screen that follows.
 */
package com.mivorio.dev542811.app500881;

/**
 * Who starts the screen that follows an interstitial.
 */
public enum ActivityHandling {
	HANDLED_BY_SUBCLASS
}
