/*
 * Classifies link URIs by their scheme and turns them into text for display. Each method is
 * stateless and works only on the URI or string it is given.
 */
package com.mivorio.dev542811.app500881;

import android.net.Uri;

/**
 * Tests and display forms of the links a web page follows.
 */
public final class UriUtils {
	/** Longest display text for a failed URL, in characters. */
	private static final int MAX_DISPLAY_LENGTH = 60;

	private UriUtils() {
	}

	/** Whether the link is one of this app's own (scheme "mivorio"). */
	public static boolean isAppUri(Uri uri) {
		// The scheme is compared case-sensitively, unlike the web schemes below.
		return "mivorio".equals(uri.getScheme());
	}

	/** Whether the link is a web page the WebView loads itself (http or https). */
	public static boolean shouldLoadInWebView(Uri uri) {
		String scheme = uri.getScheme();
		// A null scheme, as a relative link has, matches neither and gives false.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** The link as readable, decoded text. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** Display text without the web scheme, shortened to MAX_DISPLAY_LENGTH with an ellipsis. */
	public static String formatDisplayString(String text) {
		String result = text.replaceFirst("^(?i)https?://", "");
		if (result.length() > MAX_DISPLAY_LENGTH) {
			result = result.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
		}
		return result;
	}

	/** A tel: link as the dialer takes it: "tel://1 23" becomes "tel:123". */
	public static Uri normalizeTel(Uri uri) {
		// Only one leading "//" is dropped, every whitespace character is removed, and no fragment
		// is carried over.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceFirst("^//", "").replaceAll("\\s", ""), null);
	}
}
