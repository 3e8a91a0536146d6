/*
 * Shows a WebView screen that loads either a bundled asset page named by an intent extra or a
 * default URL, and restores saved WebView history when recreated. An inner WebViewClient decides
 * for each navigation whether the WebView loads it or it goes to another app through intents (tel,
 * sms, mailto, geo, market, vnd.youtube and app URIs). It records the last handled URL so that a
 * later about:blank navigation can re-dispatch or reload it. Page start and finish callbacks share
 * pageLoading and currentUrl with the options menu, which animates the refresh item and reloads
 * currentUrl. A WebChromeClient grows storage quotas and turns WebView geolocation prompts into
 * runtime permission requests, whose result comes back through onRequestPermissionsResult and the
 * stored callback and origin.
 */
package com.mivorio.dev542811.app500881;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Website325528 extends MivorioActivity
{
    
    /**
     * Requested together with request code 1, the same code onRequestPermissionsResult checks
     * before answering a pending geolocation prompt.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    WebView webView;

    MenuItem refreshMenuItem;

    /**
     * URL of the page most recently started, excluding about:blank, so refresh and the retry
     * dialog can return to the real page after an error has blanked the view.
     */
    private String currentUrl;
	/**
	 * True only between onResume and onPause; the load-error dialog is shown only while it is set.
	 */
	private boolean resumed;
    int activityId = -1;
    private int savedIndex = -1;
    /**
     * Chooses the routing in handleUrl: when true, sms links skip the messaging hand-off and every
     * URL not matched earlier goes through the external-open branch.
     */
    private boolean openExternally = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation prompt, held while the runtime permission request or rationale dialog is
     * open; both are cleared once the permission result has answered it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing method or a
     * failing call is swallowed, so the lifecycle callbacks that use it carry on either way.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try
            {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            }
            catch (NoSuchMethodException ignored) {}
            catch (IllegalAccessException ignored) {}
            catch (InvocationTargetException ignored) {}
        }
    }

    /**
     * Accepts a URL only if its path exists and has no ".." segment; backslashes are turned into
     * slashes first, so "/a/..\\b.html" splits into "", "a", "..", "b.html" and is rejected.
     */
    private static boolean isAssetPageUrl(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            // Segments are trimmed, so " .. " also counts as a parent reference.
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Expands the refresh item's action view as the loading indicator; before the menu is created
	 * the item is null and nothing happens, and onCreateOptionsMenu starts it later.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website325528_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Computed only while still at its initial -1, so a value already set is kept.
        if (activityId == -1) {
            activityId = AppInfo.getActivityId(this);
        }
        setToolbarTitle(R.string.Website325528_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished, which need an existing instance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
        // Geolocation in the WebView follows this field; the prompt handler checks it again before
        // granting.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points WebView databases at the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Enable third-party cookies for Android Lollipop+.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives built-in zoom, zoom support, overview mode and wide viewport together;
        // on-screen zoom buttons stay hidden, so zooming is by gesture.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL and MIME type go to a VIEW intent, and
        // if no activity accepts it the URL is opened through IntentUtils.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition,
                                        final String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    // Cannot handle download in app.
                    IntentUtils.openUrl(webView.getContext(), url);
                    return;
                }
            }
        } );

		String page = "";
        Intent i = getIntent();
        if (i != null) {
            // The extra is a path appended to the bundled asset folder; a null intent or missing
            // extra leaves page null or empty and falls to the else branch.
            page = i.getStringExtra("com.mivorio.dev542811.app500881.NAVIGATION_PAGE");
        }
		// The extra is used only if the combined asset URL passes the ".." check; otherwise the
		// saved state or the default URL is loaded instead.
		if (page != null && !page.equals("") && isAssetPageUrl("file:///android_asset/Website325528" + page))
		{
			page = "file:///android_asset/Website325528" + page;
			webView.loadUrl(page);
		}
		else
		{
            // Saved history is restored only when no page extra was used, so an explicit page wins
            // over a recreated back stack.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website325528_webview_content));
            }
		}

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBannerAd(this, adLayout, AdSettings.AdPosition.NONE, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshMenuItem = menu.findItem(R.id.refresh);
		// The page may have started before the menu exists; pageLoading carries that state so the
		// indicator still starts.
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBannerAd(this, adLayout, AdSettings.AdPosition.NONE, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && goBackInWebView(webView, currentUrl)) {
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.refresh:
                if (webView != null)
                {
					// currentUrl is loaded rather than calling reload, because after an error the
					// view holds about:blank, and reload would reload that blank page.
					if(currentUrl != null) {
						webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
				}
				break;
            default:
                return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; resumed is cleared so no error dialog opens
        // while paused.
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only code 1 with a stored prompt is handled here; any other result goes to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // Starts false for an empty result array, as when the request is cancelled, then any
            // entry not granted also denies; e.g. {GRANTED, DENIED} gives false.
            boolean allowed = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
            // The third argument false means the decision is not retained by the WebView, so a
            // later page asks again.
            geoCallback.invoke(geoOrigin, allowed, false);
            // Clearing the pair stops a later permission result from answering the same prompt
            // twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // Stores the WebView back/forward state so onCreate can restore it when the activity is
        // recreated without a page extra.
        webView.saveState(saveState);
    }

    @Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Routes every navigation through handleUrl and turns load errors for the current page into a
	 * blank page and a retry dialog.
	 */
	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL handed off or let through; the about:blank branch of handleUrl uses it to
		 * re-dispatch or reload.
		 */
		String lastUrl = "";

		/**
		 * Records the URI before trying, starts an activity for the action, and on any exception
		 * shows the given message unless the id is 0; returns whether an activity was started.
		 */
		private boolean launchIntentWithFallback(final String action, final Uri uri, int errorMessageId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		private void handleLoadError(WebView view, String url) {

			// Only a failure of the page itself counts; errors for other resources, such as a
			// failing image, have a different URL and are ignored.
			if (currentUrl != null && currentUrl.equals(url)) {

				// Load a blank page in the WebView to reset the current URL.
				view.loadUrl("about:blank");

				// Display error in dialog, only while this activity is resumed.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website325528.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// The dialog may outlive several loads, so the retry reads currentUrl
							// when clicked rather than when built.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					android.support.v7.app.AlertDialog alert = dialogBuilder.create();
					alert.show();
				}
			}
		}

		private boolean handleUrl(WebView view, final Uri uri)
		{

			// Returns true when the URI has been dealt with here and the WebView must not load it,
			// false when the WebView should load it itself.
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();

			// Order matters. App URIs and tel are always handed off, sms and smsto only while
			// openExternally is false, and mailto, geo, market and vnd.youtube always, before the
			// openExternally branch is reached.
			if (UriUtils.isAppUri(uri)) {
				// Success or failure, the app URI is recorded as lastUrl; only a failure shows a
				// toast with its display form.
				boolean failed = !IntentUtils.openAppUri(Website325528.this, uri);
				if (failed) {
					String uriStr = UriUtils.toDisplayString(uri);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriStr), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// Open device dialler to make phone call.
				Uri telUri = IntentFactory.buildUri(UriUtils.normalizeTel(uri), 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Open Messaging app to send SMS.
				Uri smsUri = IntentFactory.buildUri(uri, 5432);
				startIntentForUri(smsUri, scheme);
			} else if ("mailto".equals(scheme)) {
				// Open email compose view.
				Uri mailUri = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				// Open map location.
				Uri geoUri = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				// Open Play Store app.
				Uri marketUri = IntentFactory.buildUri(uri, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				// Play video stream in YouTube app.
				Uri ytUri = IntentFactory.buildUri(uri, 5383);
				launchIntentWithFallback(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
			} else if (openExternally) {

                // Kept null until the external URI is built, so the catch block can tell whether
                // it failed before or after building it.
                Uri finalUri = null;
				try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Let the WebView load this link.
                        lastUrl = urlString;
                        return false;
                    }

                    // Open all other links externally
                    finalUri = IntentFactory.buildExternalUri(uri);
                    // A missing handler for the external URI only shows a toast; it still counts
                    // as handled and becomes lastUrl.
                    String finalStr = finalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), finalStr);
                    } catch (final ActivityNotFoundException e) {
                        // Cannot handle URI intent in app.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).
                                show();
                    }
                    lastUrl = finalStr;
                } catch (Exception e) {
                    // Failure handling depends on where the exception came from: a URI meant for
                    // the WebView gets a formatted toast, a built external URI is recorded and
                    // reported, anything else reports the input URI.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (finalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(finalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = finalUri.toString();
                        return true;
                    } else {
                        String uriStr = UriUtils.toDisplayString(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriStr), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = urlString;
                }
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				// Let the WebView load this asset page.
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Handle the last URL again: re-dispatch it if it used a non-web scheme, else reload it.
				Uri lastUri = Uri.parse(lastUrl);
				// Only the schemes listed here are re-dispatched through handleUrl, which hands
				// them off again; any other last URL is simply loaded into the WebView.
				boolean lastOpensInApp = false;
				if (lastUri != null) {
					final String last = lastUri.getScheme();
					lastOpensInApp =
							"mivorio".equals(last) || "tel".equals(last) || "mailto".equals(last) ||
									"geo".equals(last) || "market".equals(last) || "vnd.youtube".equals(last) || "sms".equals(last) ||
                                    "smsto".equals(last);
                }
                if (lastOpensInApp) {
					handleUrl(view, lastUri);
					return true;
				}
				view.loadUrl(lastUrl);
			} else {
				// Ordinary web URLs fall through to here when openExternally is false and are
				// loaded by the WebView itself.
				lastUrl = urlString;
				return false;
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clears the loading state, stops the refresh indicator and flushes cookies to storage
			// after each finished page.
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // about:blank is not kept as currentUrl, so the error page never replaces the real
            // page that refresh and retry use.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
		}

		/**
		 * The older error callback, given only a URL string, feeds the same handler as the
		 * request-based one below.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String url)
		{
			handleLoadError(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            final Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is recorded and blocked rather than parsed.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUrl(view, Uri.parse(url));
			}
		}

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Same flow as launchIntentWithFallback but with the intent built by
         * IntentUtils.createSmsIntent for the sms or smsto scheme, and a fixed message on failure.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // There is no app to handle URI.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

    }

	private final class ChromeClient extends WebChromeClient
	{

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the requested size, e.g. an estimated 5 MB database receives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off every prompt is denied at once without asking the user.
            if (geolocationEnabled) {
                int fineLocationState = android.support.v4.content.ContextCompat.checkSelfPermission(Website325528.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationState = android.support.v4.content.ContextCompat.checkSelfPermission(Website325528.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Both fine and coarse location must already be granted to allow immediately;
                // otherwise the prompt is stored and answered after the request.
                if (fineLocationState == PackageManager.PERMISSION_GRANTED && coarseLocationState == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // With no rationale needed the system request is shown straight away;
                    // otherwise an explanation dialog comes first and its OK button makes the same
                    // request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website325528.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website325528.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Request the permission. The result will be received in onRequestPermissionsResult();
                        ActivityCompat.requestPermissions(Website325528.this, locationPermissions,1);
                    } else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website325528.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or cancelling the rationale dialog denies the
                                        // stored prompt without asking the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website325528.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }
}
