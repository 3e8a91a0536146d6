/*
 * Two independent checks: a HEAD request that tells whether a host answers at all, and a look at
 * the active network that ConnectivityManager reports. Neither method reads the two static flags.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network checks. permissionChecked and hasPermission hold the network-state permission check,
 * made once per process by the caller.
 */
public final class NetworkStatus {
	public static boolean permissionChecked = false;
	public static boolean hasPermission = false;

	private NetworkStatus() {
	}

	/** Whether the host answers a HEAD request within a few seconds. Call it off the main thread. */
	public static boolean isHostReachable(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			connection.setRequestMethod("HEAD");
			// Any status code, even 404 or 500, counts as reachable. Only an exception gives
			// false, such as a bad URL, a timeout, a refused connection, or a non-HTTP scheme
			// failing the cast.
			connection.getResponseCode();
			connection.disconnect();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether a network connection is up; needs ACCESS_NETWORK_STATE. */
	public static boolean hasNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and a missing active network both give false.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
