/*
 * Turns links into URIs other apps can handle, unwrapping intent: links through Intent.parseUri.
 */
package com.mivorio.dev542811.app500881;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the data of the intents that hand a page's links to other apps.
 */
public final class IntentFactory {

	private IntentFactory() {
	}

	/**
	 * The data for the intent that opens the link. The code the screens pass with each scheme
	 * does not change it.
	 */
	public static Uri buildUri(Uri uri, int code) {
		return uri;
	}

	/**
	 * A link another app can open: an "intent:" link becomes its browser_fallback_url, else its
	 * data; other links stay as they are.
	 *
	 * @throws URISyntaxException if an "intent:" link does not parse
	 */
	public static Uri buildExternalUri(Uri uri) throws URISyntaxException {
		// The scheme comparison is exact, so an upper-case INTENT: link is returned unchanged.
		if (!"intent".equals(uri.getScheme())) {
			return uri;
		}
		Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		String fallback = intent.getStringExtra("browser_fallback_url");
		// The fallback wins over the intent's data, so its web address opens even when the intent
		// also names a data URI.
		if (fallback != null) {
			return Uri.parse(fallback);
		}
		// An intent: link with neither a fallback nor data has nothing to open and is reported
		// like a parse failure.
		if (intent.getData() == null) {
			throw new URISyntaxException(uri.toString(), "no data");
		}
		return intent.getData();
	}
}
