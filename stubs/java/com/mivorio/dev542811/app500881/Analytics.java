/*
 * STAND-IN for an analytics service, which this build does not have: it only writes the
 * screens and events to the log (tag "Analytics").
 */
package com.mivorio.dev542811.app500881;

import android.app.Activity;
import android.util.Log;

public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void activityCreated(Activity activity) {
		Log.i(TAG, "created " + activity.getClass().getSimpleName());
	}

	public static void activityStarted(Activity activity, String screenName) {
		Log.i(TAG, "screen " + screenName);
	}

	public static void activityStopped(Activity activity) {
		Log.i(TAG, "stopped " + activity.getClass().getSimpleName());
	}

	/** A labelled event (play, refresh, show track). */
	public static void trackEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}

	/** The custom event sent beside trackEvent (show track info, refresh). */
	public static void logCustomEvent(String category, String action, String label) {
		Log.i(TAG, "custom event " + category + " / " + action + " / " + label);
	}
}
