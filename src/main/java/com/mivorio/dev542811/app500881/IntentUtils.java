/*
 * Starts activities for links: plain viewing, writing an SMS, or opening one of this app's screens
 * by matching the link's host against the class names in activity_000_classes.
 */
package com.mivorio.dev542811.app500881;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in other apps and in this app's own screens.
 */
public final class IntentUtils {

	private IntentUtils() {
	}

	/**
	 * Opens the URL in an app that views it.
	 *
	 * @throws ActivityNotFoundException if no app does
	 */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * The intent that writes a message for an sms: or smsto: link, "sms:123?body=Hi", under the
	 * given scheme; the body goes into the "sms_body" extra.
	 */
	public static Intent createSmsIntent(Uri uri, String scheme) {
		// The number and query are split by hand from the scheme-specific part, which keeps
		// everything after the scheme.
		String part = uri.getSchemeSpecificPart();
		String number = part;
		String body = null;
		int query = part.indexOf('?');
		if (query >= 0) {
			number = part.substring(0, query);
			for (String param : part.substring(query + 1).split("&")) {
				if (param.startsWith("body=")) {
					// The body is taken as written, not percent-decoded, and a later body= wins:
					// "sms:123?body=a&body=b" gives "b".
					body = param.substring(5);
				}
			}
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, number.replaceFirst("^//", ""), null));
		if (body != null) {
			intent.putExtra("sms_body", body);
		}
		return intent;
	}

	/**
	 * Opens a link to a screen of this app, "mivorio://Website310684/page.html": the host names
	 * the section, the path is its NAVIGATION_PAGE. False if no section has that name or it
	 * cannot start.
	 */
	public static boolean openAppUri(Activity activity, Uri uri) {
		String section = uri.getHost();
		for (String className : activity.getResources().getStringArray(R.array.activity_000_classes)) {
			// The dot keeps section "Feed" from matching a class ending in "MyFeed"; the first
			// matching class is used.
			if (section != null && className.endsWith("." + section)) {
				Intent intent = new Intent();
				intent.setClassName(activity, className);
				String page = uri.getPath();
				// A bare host or a "/" path opens the section at its start, with no
				// NAVIGATION_PAGE extra; other paths are passed with their leading slash.
				if (page != null && !page.equals("") && !page.equals("/")) {
					intent.putExtra("com.mivorio.dev542811.app500881.NAVIGATION_PAGE", page);
				}
				try {
					activity.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
		}
		return false;
	}
}
