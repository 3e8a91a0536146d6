/*
 * Hosts a WebView that shows either a configured start page or a page bundled under the
 * Website747459 asset folder, and routes special link schemes to other apps. onCreate configures
 * the WebView, installs the two inner clients and picks the first URL. WebClient decides for each
 * navigation whether the WebView loads it or an intent handles it, and drives the refresh
 * animation and error dialog. ChromeClient answers geolocation prompts and may park the WebView's
 * callback until onRequestPermissionsResult delivers the user's choice. currentUrl, pageLoading,
 * refreshItem and resumed are shared between the lifecycle methods and the clients.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class Website747459 extends MivorioActivity
{
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Both permissions are requested together under REQUEST_CODE_LOCATION, and
	 * onRequestPermissionsResult reports a grant only if every entry in the result is granted.
	 */
	private static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
	int activityId = -1;
	WebView webView;
	private int state = -1;
	/**
	 * When true, handleUrlLoading skips the SMS branch and sends links the WebView should not load
	 * to another app.
	 */
	private boolean openExternally = false;
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView's geolocation setting in onCreate and the answer ChromeClient gives
	 * to geolocation prompts.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the zoom and viewport settings applied together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Last URL whose load started, excluding about:blank; used by refresh, by the Back key, to
	 * match connection errors to the main page and by Retry.
	 */
	private String currentUrl;
	/**
	 * Held together with geoOrigin while a location permission request is pending; both are
	 * cleared once the result is delivered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * True between onResume and onPause; the connection error dialog is shown only while this is
	 * set.
	 */
	private boolean resumed;

	private static boolean isWithinAssetFolder(String url, String basePath)
	{
		final String path = Uri.parse(url).getPath();
		// A URI without a path counts as outside, so onCreate falls back to the default page.
		if (path == null)
		{
			return false;
		}

		try
		{
			final String canonicalPath = new File(path.replace('\\', '/')).getCanonicalPath();
			return canonicalPath.startsWith(basePath);
		}
		catch (IOException e)
		{
			// A path that cannot be canonicalized is also treated as outside.
			return false;
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or a
	 * failed call is silently ignored, and nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				// Ignore
			}
			catch (IllegalAccessException e)
			{
				// Ignore
			}
			catch (InvocationTargetException e)
			{
				// Ignore
			}
		}
	}

	/**
	 * Expands the refresh item's action view as the loading indicator; onPageFinished collapses it
	 * again.
	 */
	protected final void startRefreshAnimation()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website747459_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * webView is read right after super.onCreate, so the layout with webView1 must be in place by
     * then.
     */
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The activity ID is looked up only once per instance.
		if (this.activityId == -1)
		{
			this.activityId = AppInfo.getActivityId(this);
		}

		setToolbarTitle(R.string.Website747459_activity_title);

		// Creates the cookie sync instance that onResume, onPause and onPageFinished later fetch
		// with getInstance.
		CookieSyncManager.createInstance(this);

		this.webView = findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new Website747459.ChromeClient());

		if (this.geolocationEnabled)
		{
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new Website747459.WebClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Database storage is placed in the app's own databases directory, built from the package
		// name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, mixed secure and insecure content loads in compatibility mode and
		// third-party cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		if(Build.VERSION.SDK_INT > 7)
		{
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// The same flag turns zoom, overview mode and wide viewport on or off together; the
		// on-screen zoom buttons stay hidden either way, so zooming is by gesture only.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Hand downloads to another app that can view them
        this.webView.setDownloadListener(new DownloadListener()
        {
            // Builds an ACTION_VIEW intent with the download URL and its MIME type so another app
            // can open the file.
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength)
            {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                // Do we have another app that can handle these URLs?
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe)
                {
                    // No, fall back to opening the URL itself
                    IntentUtils.openUrl(Website747459.this.webView.getContext(), url);
                }
            }
        });

		// Start page choice: a non-empty NAVIGATION_PAGE extra selects a bundled asset page;
		// otherwise saved state is restored or, on first creation, the configured content URL is
		// loaded.
		String navigationPage = "";
		final Intent currentActivityIntent = getIntent();
		if (currentActivityIntent != null)
		{
			navigationPage = currentActivityIntent.getStringExtra("com.mivorio.dev542811.app500881.NAVIGATION_PAGE");
		}

		if (navigationPage == null || navigationPage.equals(""))
		{
			if (savedInstanceState != null)
			{
				// Saved state is used only without a navigation extra, so an extra always wins
				// over the restored history.
				this.webView.restoreState(savedInstanceState);
			}
			else
			{
				this.webView.loadUrl(getString(R.string.Website747459_webview_content));
			}
		}
		else
		{
			String url = "file:///android_asset/Website747459" + navigationPage;
			// A page that resolves outside the asset folder, for example through "..", is replaced
			// by the default content URL.
			if (isWithinAssetFolder(url, "/android_asset/Website747459"))
			{
				this.webView.loadUrl(url);
			}
			else
			{
				this.webView.loadUrl(getString(R.string.Website747459_webview_content));
			}
        }

		// Fills the content ad layout with a banner.
		AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.NONE, false);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

        this.refreshItem = menu.findItem(R.id.refresh);

        // A load can start before the menu exists; in that case the animation onPageStarted tried
        // to start is started now.
        if (this.pageLoading)
        {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Loads the banner into the same layout that onCreate used.
	 */
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.NONE, false);
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The Back key steps back through WebView history first and leaves the
		// activity only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && goBackInWebView(this.webView, this.currentUrl))
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
            // Reloads currentUrl instead of calling reload() because after a connection error the
            // WebView shows about:blank, which currentUrl never holds; reload() is used only when
            // no page has started yet.
            case R.id.refresh:
            {
                if (this.webView != null)
                {
                    if (this.currentUrl != null)
                    {
                        this.webView.loadUrl(this.currentUrl);
                    }
                    else
                    {
                        this.webView.reload();
                    }
                }

                return true;
            }

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Pauses the WebView, stops cookie syncing and clears resumed so no error dialog opens while
	 * paused.
	 */
	protected void onPause()
	{
		super.onPause();

		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		this.resumed = false;
	}

	static final int REQUEST_CODE_LOCATION = 1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only a location result with a parked geolocation callback is handled here; any other
		// result goes to the superclass.
		if (requestCode == REQUEST_CODE_LOCATION && this.geoCallback != null && this.geoOrigin != null)
		{
			// An empty result counts as a denial; otherwise a single non-granted entry denies, so
			// [GRANTED, DENIED] yields false.
			boolean allPermissionsGranted = grantResults.length > 0;
			if (grantResults.length > 0)
			{
				for (int grantResult : grantResults)
				{
					if (grantResult != PackageManager.PERMISSION_GRANTED)
					{
						allPermissionsGranted = false;
						break;
					}
				}
			}

			// The answer is not retained, so the page triggers a new prompt next time it asks.
			this.geoCallback.invoke(this.geoOrigin, allPermissionsGranted, false);

			// Cleared so a later result for the same code finds no callback and goes to the
			// superclass.
			this.geoCallback = null;
			this.geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed.
	 */
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		this.resumed = true;
	}

	/**
	 * The WebView's history goes into the same bundle that onCreate passes to restoreState.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        this.webView.saveState(outState);
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
	}

	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	private final class ChromeClient extends WebChromeClient
	{
		/**
		 * Grants twice the page's estimated size; an estimate of 5 MB yields a 10 MB quota.
		 */
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Request twice the estimated database size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Answers at once when geolocation is off or both location permissions are already held;
		 * otherwise parks the callback and asks the user, with an explanation dialog first if the
		 * system says one should be shown.
		 */
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!Website747459.this.geolocationEnabled)
			{
				// Geolocation API is disabled in this app
				callback.invoke(origin, false, false);
			}
			else
			{
				// Both fine and coarse location must be granted for an immediate yes.
				if (ContextCompat.checkSelfPermission(Website747459.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website747459.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// We have the permission
					callback.invoke(origin, true, false);
				}
				else
				{
                    // We don't have the permission - save the callback and origin
                    Website747459.this.geoCallback = callback;
                    // onRequestPermissionsResult, the dialog buttons and the cancel listener
                    // answer through these fields.
                    Website747459.this.geoOrigin = origin;

                    // We don't have the permission, should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website747459.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website747459.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        // The dialog's OK button starts the system request; Cancel, Back or
                        // touching outside denies the page's request.
                        final String locationRequestMessage = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User wants to grant the permission, request it
                                        ActivityCompat.requestPermissions(Website747459.this, locationPermissions, REQUEST_CODE_LOCATION);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Website747459.this.geoCallback.invoke(Website747459.this.geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Cancelling the dialog is treated the same as the negative button.
                        final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                Website747459.this.geoCallback.invoke(Website747459.this.geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website747459.this)
                                .setMessage(locationRequestMessage)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(dialogCancelListener)
                                .create()
                                .show();
                    }
                    else
                    {
                        // No explanation needed, request the permission
                        ActivityCompat.requestPermissions(Website747459.this, locationPermissions, REQUEST_CODE_LOCATION);
                    }
				}
			}
		}

	}

	/**
	 * Routes navigations and reports progress and errors; lastUrl remembers the last URL it routed
	 * so an about:blank navigation can be sent back to it.
	 */
	private final class WebClient extends WebViewClient
	{
        /**
         * Set by every routing path before it returns, including the intent helpers.
         */
        String lastUrl = "";

        /**
         * Acts only when the error is for currentUrl, so failing subresources such as images are
         * ignored.
         */
        private void showConnectionError(final WebView view, final String errorUrl)
        {
            // Check if the connection error is for the currently displayed webpage, or perhaps just for an image or something
            if (Website747459.this.currentUrl != null && Website747459.this.currentUrl.equals(errorUrl))
            {
                // This is for the currently viewed page, load about:blank before showing the error
                view.loadUrl("about:blank");

                // The dialog is skipped while the activity is paused or finishing; the page is
                // still replaced by about:blank.
                if (Website747459.this.resumed && !Website747459.this.isFinishing())
                {
                    // Show an alert dialog asking the user if they want to retry or cancel
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website747459.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (Website747459.this.currentUrl != null)
                            {
                                // currentUrl still holds the failed URL because about:blank is
                                // never recorded there.
                                view.loadUrl(Website747459.this.currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    android.support.v7.app.AlertDialog alert = builder.create();

                    // Display the alert
                    alert.show();
                }
            }
        }

        /**
         * Records the URI before trying so an about:blank navigation can repeat it; any failure
         * shows a toast and returns false.
         */
        private boolean startSmsIntent(Uri uri, String scheme)
        {
            this.lastUrl = uri.toString();
            try
            {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(Website747459.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the navigation is consumed here and false when the WebView should load
         * it. Scheme checks run first and in order, then the openExternally handling, then the
         * about:blank case, so a tel link is dialed even when openExternally is set.
         */
        private boolean handleUrlLoading(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // Links that are opened in an external app
            if (UriUtils.isAppUri(uri))
            {
                // App URIs always return true; a failed open only shows a toast naming the URI.
                if (!IntentUtils.openAppUri(Website747459.this, uri))
                {
                    Toast.makeText(Website747459.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            }

            // Handle TEL URLs by opening the dialer
            if ("tel".equals(scheme))
            {
                // The number is normalized before the dialer intent is built; a missing dialer
                // shows a toast.
                startIntentSafely(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizeTel(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Hand SMS links to a messaging app unless all links are opened externally
            if (!Website747459.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                startSmsIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            // Handle MAILTO URLs directly instead of going through a webpage to open the default mail client
            if ("mailto".equals(scheme))
            {
                startIntentSafely(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Handle GEO URLs by opening a map app
            if ("geo".equals(scheme))
            {
                startIntentSafely(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme))
            {
                startIntentSafely(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Handle vnd.youtube URLs with the YouTube app
            if ("vnd.youtube".equals(scheme))
            {
                startIntentSafely(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With openExternally, all other links not meant for the WebView are opened in another app
            if (Website747459.this.openExternally)
            {
                String resolvedUrl = null;
                Uri resolvedUri = null;
                try
                {
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        // Let the WebView load this URL itself
                        this.lastUrl = uriString;
                        return false;
                    }

                    resolvedUri = IntentFactory.buildExternalUri(uri);
                    resolvedUrl = resolvedUri.toString();

                    try
                    {
                        // A missing handler only shows a toast; the link still counts as consumed.
                        IntentUtils.openUrl(view.getContext(), resolvedUrl);
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        Toast.makeText(Website747459.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = resolvedUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // Report the failure below
                }

                // Reached only after an exception while resolving or opening; the toast names the
                // display form of the original URI, or the resolved URI when resolution had
                // succeeded.
                if (UriUtils.shouldLoadInWebView(uri))
                {
                    Toast.makeText(Website747459.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (resolvedUri != null)
                {
                    Toast.makeText(Website747459.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolvedUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = resolvedUrl;
                    return true;
                }
                else
                {
                    Toast.makeText(Website747459.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uriString;
                return true;
            }

            // This asset URL loads in the WebView without changing lastUrl.
            if ("file:///android_asset/webkit/".equals(uriString))
            {
                return false;
            }

            // about:blank is never loaded itself; it is turned back into the last routed URL.
            // Example: with lastUrl "tel:123" the tel branch runs again and the dialer opens; with
            // an http lastUrl the WebView loads that page.
            if ("about:blank".equalsIgnoreCase(uriString))
            {
                final Uri lastUri = Uri.parse(this.lastUrl);
                boolean lastOpensInApp = false;
                if (lastUri != null)
                {
                    final String lastUriScheme = lastUri.getScheme();
                    // This scheme list mirrors the branches above, plus "mivorio". A scheme
                    // handled above but missing here would be reloaded in the WebView instead of
                    // being sent back to its handler.
                    if ("mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme))
                    {
                        lastOpensInApp = true;
                    }
                }

                if (lastOpensInApp)
                {
                    handleUrlLoading(view, lastUri);
                    return true;
                }

                view.loadUrl(this.lastUrl);
                return true;
            }

            // Ordinary URLs are recorded and left to the WebView.
            this.lastUrl = uriString;
            return false;
        }

        /**
         * Records the URI, then starts the intent; any exception shows the given toast unless the
         * id is 0. Callers ignore the boolean and consume the link either way.
         */
        private boolean startIntentSafely(String action, Uri data, int exceptionStringId)
        {
            this.lastUrl = data.toString();
            try
            {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (exceptionStringId != 0)
                {
                    Toast.makeText(Website747459.this.getApplicationContext(), exceptionStringId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

		public final void onLoadResource(WebView view, String url)
		{
			// No action
		}

		/**
		 * Ends the loading state started in onPageStarted and flushes cookies to storage.
		 */
		public final void onPageFinished(WebView view, String url)
		{
            Website747459.this.pageLoading = false;

            if (Website747459.this.refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website747459.this.refreshItem);
            }

			CookieSyncManager.getInstance().sync();
		}

		/**
		 * about:blank is kept out of currentUrl so refresh, Retry and error matching still target
		 * the real page.
		 */
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (!url.equals("about:blank"))
			{
                Website747459.this.currentUrl = url;
			}

            Website747459.this.pageLoading = true;
            startRefreshAnimation();
		}

		/**
		 * Older error callback; both overloads funnel into showConnectionError.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		    showConnectionError(view, failingUrl);
        }

        /**
         * Request-based error callback; the request URL is compared with currentUrl so only main
         * page failures show the dialog.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
		    showConnectionError(view, request.getUrl().toString());
        }

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Handle various types of special URLs
            final Uri requestUri = request.getUrl();
            return handleUrlLoading(view, requestUri);
        }

		/**
		 * Null or empty URLs are consumed so the WebView loads nothing; anything else is parsed
		 * and routed.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Validate input
			if (url == null || url.equals(""))
			{
				this.lastUrl = url;
				return true;
			}

            // Handle various types of special URLs
            return handleUrlLoading(view, Uri.parse(url));
		}
	}
}
