/*
 * Hosts one WebView screen that loads, in order of preference, a bundled asset page named in the
 * launching intent, a saved WebView state, or a default URL from resources. A nested WebViewClient
 * decides for each navigation whether the WebView loads it or an intent hands it to another
 * activity, remembering the last handled URL so an about:blank navigation can return to it. A
 * nested WebChromeClient answers geolocation prompts, parking the callback and origin in fields
 * until onRequestPermissionsResult completes the request-code-1 flow. Page start and finish toggle
 * pageLoading and the refresh item's action view, and failed loads of the current page swap in
 * about:blank and offer a retry dialog.
 */
package com.mivorio.dev542811.app500881;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website310684 extends MivorioActivity {
	/**
	 * Static, so every instance of this activity shares it; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means not yet computed; onCreate fills it from AppInfo only while it still holds -1.
	 */
	int activityId = -1;
	private int lastErrorCode = -1;
	/**
	 * When true, sms links skip openInExternalApp and, like ordinary links, go through the
	 * external-opening branch of handleUrl.
	 */
	private boolean openExternally = false;
	/**
	 * Lets onCreateOptionsMenu restart the loading animation when the menu is built after a page
	 * load has already started.
	 */
	private boolean pageLoading = false;
	/**
	 * Read once in onCreate to switch on WebView geolocation and again for each prompt; when false
	 * every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * A pending geolocation prompt waiting for the permission result; together with geoOrigin it
	 * is set before asking and cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and invokes it; nothing happens when
	 * webView is null, and lookup, access and invocation exceptions are swallowed so lifecycle
	 * callbacks carry on.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			}
			catch (NoSuchMethodException e) {
				// Method not supported
			} catch (IllegalAccessException e) {
				// Can not happen
			} catch (InvocationTargetException e) {
				// Should not happen
			}
		}
	}

	/**
	 * The expanded action view serves as the loading indicator; before the menu exists this does
	 * nothing, and onCreateOptionsMenu catches up through pageLoading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website310684_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

	/**
	 * Always requested together with request code 1, the code onRequestPermissionsResult checks
	 * for.
	 */
	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Compute activity ID if needed
		if (activityId == -1) {
			activityId = AppInfo.getActivityId(this);
		}

		// Set the toolbar title
		setToolbarTitle(R.string.Website310684_activity_title);

		// Must run before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// Only the value at creation matters; changing the field later does not update the WebView
		// settings.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// For a package named com.example the path becomes /data/data/com.example/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets a secure page still load some insecure subresources.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			// Accept third-party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Keeps pinch zoom while hiding the on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to an ACTION_VIEW intent carrying the URL and MIME type; if no activity
		// handles that pair, IntentUtils.openUrl retries with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
                    // Not handled, try a more generic way
					IntentUtils.openUrl(webView.getContext(), url);
				}
            }
		});

        // An asset page from the intent wins over saved state, which wins over the default URL;
        // getStringExtra yields null when the extra is absent, and both null and empty skip the
        // first branch.
        String page = "";
		Intent i = getIntent();
		if (i != null) {
			page = i.getStringExtra("com.mivorio.dev542811.app500881.NAVIGATION_PAGE");
		}

        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Website310684" + page;
		    webView.loadUrl(url);
        }
		else if (savedInstanceState != null) {
			// Restores the back/forward list written by onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Website310684_webview_content));
		}

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, layout, AdSettings.AdPosition.NONE, false);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private String currentUrl;
	private boolean resumed;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can expand and collapse it.
        refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBannerAd(this, layout, AdSettings.AdPosition.NONE, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first tries to step back inside the WebView; the default handling runs only
		// when goBackInWebView returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && goBackInWebView(webView, currentUrl)) {
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loads currentUrl instead of calling reload because after a failed load the view
				// shows about:blank, while currentUrl never holds about:blank and so points at the
				// real page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// With resumed false, showOfflineDialog suppresses its dialog while the activity is in the
		// background.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only request code 1 with a pending prompt; other results go to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean granted = true;
			// Empty results count as denied, and any single denial denies the whole request; for
			// example GRANTED then DENIED gives false.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			else {
				granted = false;
			}

			// The last argument false tells the WebView not to remember the answer, so the next
			// prompt from this origin asks again.
			geoCallback.invoke(geoOrigin, granted, false);
			// Clearing both fields keeps a later result from answering an already settled prompt.
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
	    return getResources().getStringArray(R.array.activity_000_classes);
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Permission counts as held only when both location permissions are granted;
				// otherwise the request path below runs.
				boolean granted = true;
				// Both fine and coarse location must be granted.
				if (ContextCompat.checkSelfPermission(Website310684.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(Website310684.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}

				if (granted) {
					callback.invoke(origin, true, false);
				}
				else {
					// Stored before asking because the dialog listeners and
					// onRequestPermissionsResult read the fields rather than the parameters.
					geoCallback = callback;
					geoOrigin = origin;
					boolean requestGranted = false;
					// When the system wants a rationale for either permission, a dialog explains
					// first; OK requests the permissions, while Cancel or dismissing denies the
					// prompt.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website310684.this, "android.permission.ACCESS_FINE_LOCATION")
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website310684.this, "android.permission.ACCESS_COARSE_LOCATION")) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website310684.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Website310684.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, buttonListener)
							.setNegativeButton(android.R.string.cancel, buttonListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
						requestGranted = true;
					}
					// requestGranted is set only once the rationale dialog is shown, so without a
					// dialog the permissions are requested at once.
					if (!requestGranted) {
						ActivityCompat.requestPermissions(Website310684.this, locationPermissions, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}

	}

	private final class WebClient extends WebViewClient {
		/**
		 * Last URL handled, launched or loaded; the about:blank branch of handleUrl uses it to
		 * return to the previous destination.
		 */
		String lastUrl = "";

		/**
		 * Records the URI, starts the intent from IntentUtils.createSmsIntent, and on any
		 * exception shows a toast and returns false.
		 */
		private boolean openInExternalApp(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentUtils.createSmsIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the navigation is consumed here and false to let the WebView load it;
		 * the order of checks matters, since app URIs and special schemes are caught before the
		 * openExternally branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// App URIs are consumed even when opening fails, with a toast naming the URI.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Website310684.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The number is normalized first, and ACTION_DIAL only fills in the dialer without
				// placing a call.
				Uri telUri = IntentFactory.buildUri(UriUtils.normalizeTel(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
			}
			else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.buildUri(uri, 5432);
				openInExternalApp(smsUri, scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				Uri mailUri = IntentFactory.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				Uri mapUri = IntentFactory.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.buildUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternally) {
                Uri intentUri = null;
				String intentUrl = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					else {
						intentUri = IntentFactory.buildExternalUri(uri);
                        intentUrl = intentUri.toString();
					}
					try {
						IntentUtils.openUrl(view.getContext(), intentUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;
					return true;
				}
				catch (Exception e) {
				}
                // Reached only when building or opening threw; each case toasts a failure and
                // consumes the link, for example a throwing buildExternalUri leaves intentUri null
                // and reports the original URI.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
				lastUrl = url;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				// Ignore this one
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
                // Replaces a blank page with the previous destination: if lastUrl has one of the
                // listed schemes it is dispatched again through handleUrl, otherwise the view
                // loads it directly.
                Uri last = Uri.parse(lastUrl);
                boolean lastOpensInApp = false;
                if (last != null) {
                    String lastScheme = last.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        lastOpensInApp = true;
                    }
                }
				if (lastOpensInApp) {
					handleUrl(view, last);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Ordinary URLs are recorded and left for the WebView to load.
			lastUrl = url;
			return false;
		}

		/**
		 * Records the URI before trying; any exception when starting the intent shows errorMessage
		 * as a toast unless it is 0, and returns false.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the indicator and flushes cookies to storage.
			pageLoading = false;
            if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page for the refresh item and
			// the retry dialog.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback, reached only for main-page failures.
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			// This variant also fires for subresources; showOfflineDialog compares against
			// currentUrl, so a failing image on a page is ignored.
			showOfflineDialog(view, request.getUrl().toString());
		}

		private void showOfflineDialog(final WebView view, String url) {
			// Only a failure of the page currently shown reacts; the blank page hides the
			// WebView's own error page.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				// The dialog is shown only while the activity is resumed and not finishing.
				if (resumed && !isFinishing()) {
					new AlertDialog.Builder(Website310684.this)
					.setTitle("No Internet connection")
					.setMessage("Please check your connection and try again.")
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry reloads the remembered page, not the blank one now shown.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
				}
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed, so nothing loads.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads share handleUrl, so navigation rules stay the same on every API
			// level.
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}
	}
}
