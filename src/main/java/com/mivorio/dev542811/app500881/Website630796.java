/*
 * Runs a screen that hosts a WebView, loading either a bundled asset page named by an intent
 * extra, a restored saved state, or a configured default URL. Each navigation passes through
 * PageWebViewClient.shouldHandleUrl, which hands special schemes to other apps with intents and
 * lets ordinary pages load in place; it records lastUrl so a later about:blank can replay the
 * previous target. ChromeWebClient answers geolocation prompts and parks the pending callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult settles it. The fields currentUrl,
 * pageLoading, refreshItem and resumed link page loads to the refresh menu animation, the offline
 * dialog and the retry and refresh actions.
 */
package com.mivorio.dev542811.app500881;

import android.Manifest;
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

import java.lang.reflect.InvocationTargetException;

public class Website630796 extends MivorioActivity {

	/**
	 * Assigned in onCreate; invokeNoArgWebViewMethod and the refresh action check it for null,
	 * while onSaveInstanceState uses it directly.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
	 */
	MenuItem refreshItem;
    /**
     * -1 means the id has not been looked up, so onCreate queries AppInfo only when the value is
     * still -1.
     */
    int activityId = -1;
    
	/**
	 * The last URL passed to onPageStarted other than about:blank. Refresh, Retry and back
	 * navigation use it, and showOfflineDialog compares against it to tell main-page failures from
	 * subresource failures.
	 */
	private String currentUrl;
    /**
     * True from onResume until onPause, and the offline dialog is shown only while it is true.
     */
    private boolean resumed;
    private int lastKnownId = -1; 

    /**
     * Changes routing in shouldHandleUrl: when false, sms and smsto links are handled in-app and
     * other URLs load in the WebView; when true, URLs the WebView should not load are handed to
     * external apps.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can still start the
     * refresh animation.
     */
    private boolean pageLoading = false;
    
    /**
     * Controls both the WebView geolocation setting in onCreate and whether prompts can be
     * granted; when false, every prompt is denied immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Both permissions go out as one request with code 1, and onRequestPermissionsResult grants
     * only if every result is granted.
     */
    private final static String[] locationPermissions = {
    	Manifest.permission.ACCESS_FINE_LOCATION,
    	Manifest.permission.ACCESS_COARSE_LOCATION	
    };
   
    /**
     * Holds the prompt that is waiting for the user while a permission request or rationale dialog
     * is open; it is cleared after it has been answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    private final static ParentChecker parentChecker = new ParentChecker();  
    
    //#region android methods
    
    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website630796_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
  
    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared static checker with the fixed key
        // "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
  
    
    /**
     * Chrome client that settles WebView geolocation prompts against the runtime permissions and
     * grows web database quotas on demand.
     */
    private final class ChromeWebClient extends WebChromeClient {
    	
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                GeolocationPermissions.Callback callback) {        	
        	// With the feature on, a prompt is granted at once only when both location permissions
        	// are already held; otherwise the user is asked.
        	if (geolocationEnabled) {
	        	if (android.support.v4.content.ContextCompat.checkSelfPermission(Website630796.this, Manifest.permission.ACCESS_FINE_LOCATION)
	        			== PackageManager.PERMISSION_GRANTED && 
	        		android.support.v4.content.ContextCompat.checkSelfPermission(Website630796.this, Manifest.permission.ACCESS_COARSE_LOCATION)
	        			== PackageManager.PERMISSION_GRANTED) {
	        		// The third argument false tells the WebView not to retain the decision, so
	        		// the origin is asked again on its next request.
	        		callback.invoke(origin, true, false);
	        	} else { 
	        		
	        		// Stored before asking, because the answer arrives later in
	        		// onRequestPermissionsResult or in a dialog listener, not in this call.
	        		geoCallback = callback;
	        		geoOrigin = origin;
	        		
	        		// When neither permission needs a rationale, the system request is shown
	        		// directly; otherwise an explanation dialog comes first and its OK button
	        		// triggers the same request.
	        		if (!ActivityCompat.shouldShowRequestPermissionRationale(Website630796.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
	        			!ActivityCompat.shouldShowRequestPermissionRationale(Website630796.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            			ActivityCompat.requestPermissions(Website630796.this, locationPermissions, 1); 
	        		} else {
	        			
	        			String message = getString(R.string.location_permission_request);
	        			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int which) {
	        					// OK requests the permissions and Cancel denies the pending
	        					// prompt; other button values do nothing.
	        					switch (which) {
	        					case DialogInterface.BUTTON_POSITIVE:
	                    			ActivityCompat.requestPermissions(Website630796.this, locationPermissions, 1);  
	                    			break;
	                    	    case DialogInterface.BUTTON_NEGATIVE:
	                    	    	geoCallback.invoke(geoOrigin, false, false);
	                    			break;
	        					}
	        				}
	        			};
	        			// Dismissing the dialog with back or by tapping outside also denies, so
	        			// the WebView is not left waiting for an answer.
	        			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {		
	        				@Override
    	                    public void onCancel(DialogInterface dialog) {
    	                    	geoCallback.invoke(geoOrigin, false, false);
    	                    }
	        			};
	        			new android.support.v7.app.AlertDialog.Builder(Website630796.this)
	        					.setMessage(message)      
	        				    .setPositiveButton(android.R.string.ok, dialogListener)
	        				    .setNegativeButton(android.R.string.cancel, dialogListener)
	        				    .setOnCancelListener(cancelListener)
	        				    .create()
	        				    .show();
	        		}
	        	}
        	} else {
        		callback.invoke(origin, false, false);
        	}
        }
        
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
        		long currentQuota, long estimatedSize, long totalUsedQuota, 
        		WebStorage.QuotaUpdater quotaUpdater) {
          // Grants twice the estimated size: for example, an estimate of 5 MB raises the quota to
          // 10 MB regardless of the current quota.
          quotaUpdater.updateQuota(estimatedSize * 2);
        }

    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	
    	// Only request code 1 with a pending prompt is handled here; any other result goes to the
    	// superclass.
    	if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
    		
    		// granted only if there are results and every one of them is granted
    		boolean permissionGranted = grantResults.length > 0;
    		
    		// Example: results [GRANTED, DENIED] give false at the second entry, and an empty
    		// array, as from an interrupted request, stays false.
    		for (int grantResult : grantResults) {
    			if (grantResult != PackageManager.PERMISSION_GRANTED) {
    				permissionGranted = false;
    				break;
    			}
    		}
    		
    		geoCallback.invoke(geoOrigin, permissionGranted, false);
    		// Cleared so a later result cannot answer a prompt that has already been settled.
    		geoCallback = null;
    		geoOrigin = null;
    	} else {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }
    
    /**
     * HTML5 WebView client
     *
     */
    private final class PageWebViewClient extends WebViewClient {

        //Last URL handled, reused when the WebView lands on about:blank
        String lastUrl = ""; 
    	
    	//#region functions for opening intents 
       
        /**
         * Attempt to start intent specified by the url
         *
         * @param uri the uri to start
         * @param scheme the scheme of the URI
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
        	
            // Recorded before the attempt so an about:blank replay targets this URI even if
            // launching fails.
            lastUrl = uri.toString();
            try {
                // Any exception, whether from building the intent or from a missing app, shows a
                // toast and returns false.
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
        		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            	return false;
            }
            return true;
        }
    	
    	/* #endregion */
    	
    	//#region other functions
    	
    	@SuppressWarnings("deprecation")
	    private boolean shouldHandleUrl(WebView view, Uri uri) {
	        // Returns true when the URL is handled here and the WebView must not load it, and
	        // false to let the WebView load it. Checks run in order: app URIs, tel, sms or smsto
	        // only when openExternally is false, mailto, geo, market, vnd.youtube, then the
	        // external branch, then in-WebView handling.
	        String scheme = uri.getScheme();
	        String url = uri.toString();
	        
	        // handle custom schemes
	        if (UriUtils.isAppUri(uri)) {
	        	if (!IntentUtils.openAppUri(Website630796.this, uri))
	        		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
	        
	            lastUrl = uri.toString();
	        	return true;
	        }
	        
	        else if ("tel".equals(scheme)) {
	        	
	        	// ACTION_DIAL opens the dialer with the normalized number filled in but does not
	        	// place the call.
	        	launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizeTel(uri), 5432), R.string.dialer_not_available);
	        	return true;
	        
	        } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
	        	
	        	// The rebuilt URI goes to startIntentForUri, which also records it as lastUrl; its
	        	// boolean result is ignored and the WebView never loads the link.
	        	Uri smsUri = IntentFactory.buildUri(uri, 5432);
	        	startIntentForUri(smsUri, scheme);
	        	return true;
	        	
	        } else if ("mailto".equals(scheme)) {
	        	 
	        	launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
	        	return true;
	        
	        } else if ("geo".equals(scheme)) {
	        	        		
	        	launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
	        	return true;
	        
	        } else if ("market".equals(scheme)) {
	        	
	        	launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
	        	return true;
	        		        
	        } else if ("vnd.youtube".equals(scheme)) {
	        
	        	launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
	        	return true;
	        	
	        } else if (openExternally) {
	        	
	        	// URLs that UriUtils says belong in the WebView still load in place; all others
	        	// are converted with buildExternalUri and opened by IntentUtils.openUrl. A missing
	        	// handler app gives a toast but the URL still counts as handled.
	        	Uri fallbackUri = null;
	        	String fallbackUrl = null;
	        	
	        	//open links in the default browser unless it's explicitly an http/https url
	        	try {
		        	if (UriUtils.shouldLoadInWebView(uri)) {
		        		lastUrl = url;
		        		return false;
		        	}
		        		
		        	fallbackUri = IntentFactory.buildExternalUri(uri);
		        	fallbackUrl = fallbackUri.toString();
			        	
		        	try {
		        		IntentUtils.openUrl(view.getContext(), fallbackUrl);
				    } catch (ActivityNotFoundException e2) {
				    	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				    }
		        		
			        lastUrl = fallbackUrl;
					return true;
	        	} catch (Exception ex) {
	        		
	        		// When the external path throws, a WebView-loadable URI shows a failure toast
	        		// with the formatted display string. Otherwise the toast names the rebuilt URI
	        		// if one was made, or the original URI if not, and every case returns true.
	        		if (UriUtils.shouldLoadInWebView(uri)) {
	        			
		        		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
		        		
	        		} else {
	        			        			
		                if (fallbackUri != null) {
		                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
		                	lastUrl = fallbackUrl;
		                	return true; 
		                    
		                } else {
		                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
		                }
	        		}
	        		
		        	lastUrl = url;
				    return true;
	        	}
	        } else {

	        	// The bundled webkit asset folder URL is always left for the WebView to load.
	        	if ("file:///android_asset/webkit/".equals(url))
	              return false;

	            //on about:blank, handle the last url again instead
	            if ("about:blank".equalsIgnoreCase(url)) {
	            	
	            	Uri lastUri = Uri.parse(lastUrl);
	            	boolean lastOpensInApp = false;
	            	if (lastUri != null) {
	            	
		            	String lastScheme = lastUri.getScheme();
		            	
		            	//schemes that are handed to other apps instead of being loaded in the webview
		            	lastOpensInApp = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
		            						"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
		            						"sms".equals(lastScheme) || "smsto".equals(lastScheme);
	            	}
		            	
		            // The recursive call receives lastUri rather than about:blank, so it goes down
		            // one of the scheme branches instead of re-entering this about:blank branch.
		            if (lastOpensInApp) {
		            	shouldHandleUrl(view, lastUri); 
		            }
		            else
		            	view.loadUrl(lastUrl);
		            	
		            return true;
	            }
	        }
	        
	        // allow the webview to load the page
	        lastUrl = url;
	        // lastUrl was set just above, so a later about:blank replays this page.
	        return false;
	    }
    	
    	/**
    	 * Records the data URI as lastUrl, then starts an activity for the action. An errorMessage
    	 * of 0 suppresses the toast; the boolean result tells whether an activity started, and the
    	 * callers in shouldHandleUrl ignore it.
    	 */
    	private boolean launchIntent(String action, Uri data, int errorMessage) {

            lastUrl = data.toString();
            try {
	        	
            	Intent intent = new Intent(action, data);
                startActivity(intent);
            } catch (Exception e) {
            	if (errorMessage != 0)
            		Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            	return false;
            }
            return true;
        }
    	
    	/* 
    	 * Show offline dialog and allow reload
    	 */
    	private void showOfflineDialog(final WebView view, String url) {
    		
    		// Errors for other URLs, such as images or scripts on the page, are ignored; only a
    		// failure of the page in currentUrl blanks the view.
    		if (currentUrl != null && currentUrl.equals(url)) {    			
    			view.loadUrl("about:blank");
    			
                // The dialog is skipped while the activity is paused or finishing, though the page
                // has already been replaced with about:blank.
                if (resumed && !isFinishing()) {
                	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website630796.this);

                	builder.setTitle("No Internet connection");
                	builder.setMessage("Please check your connection and try again.");
                	builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                		@Override
                		public void onClick(DialogInterface dialog, int which) {	  
                			// Retry works because onPageStarted never stores about:blank, so
                			// currentUrl still holds the failed page.
                			if (currentUrl != null)
                				view.loadUrl(currentUrl);
                		}
                	});
                    
                	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                		@Override
                		public void onClick(DialogInterface dialog, int which) {	                    		
                			dialog.dismiss();
                		}
                	});

                	builder.create().show();
                }
    		}
    	}
    	
    	//#endregion 
    	
    	//#region overrides
    	
    	//If you are loading an html containing multiple urls (other html files, js, etc), these will handle what happens with them
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	// Request-based overload used on newer API levels; both overloads route through
        	// shouldHandleUrl.
        	return shouldHandleUrl(view, request.getUrl());
        }

        //If you are loading an html containing multiple urls (other html files, js, etc), these will handle what happens with them
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String  url) {
        	
        	// A null or empty URL is blocked by returning true and is recorded as lastUrl without
        	// being parsed.
        	if (url != null && !url.equals(""))
                return shouldHandleUrl(view, Uri.parse(url));
            
            
            lastUrl = url;
        	return true;
        }      

        //called right before url is loaded (http,about:blank,file:///)
        @Override
        public void onLoadResource(WebView view, java.lang.String url) {
        }
        
        //called when webview goes to page
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	
            // about:blank is skipped so that blanking the view in showOfflineDialog keeps the real
            // page for Retry and refresh.
            if (!url.equals("about:blank"))
            	currentUrl = url;
            
            pageLoading = true;

        	// Expands the refresh action view; onPageFinished collapses it again.
        	startRefreshAnimation();
        }
        
        //called when error occurs
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        	// Both error overloads pass only the failing URL, so showOfflineDialog decides from
        	// the URL alone whether the main page failed.
        	showOfflineDialog(view, request.getUrl().toString());
        }
        
        //Deprecated, but included for SDK < 23
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
        	showOfflineDialog(view, failingUrl);
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        } 
        
        @Override
        public void  onPageFinished(WebView view, String url) {
   		                	
        	// Clearing the flag here, together with collapsing the action view, ends the loading
        	// state that onPageStarted began.
        	pageLoading = false;
        	if (refreshItem != null)
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem); 
        		        	
        	// Pushes cookies from this page to storage right away rather than waiting for the
        	// periodic sync.
        	CookieSyncManager.getInstance().sync();   	
        }
    
        //#endregion 
       
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 means the activity ID has not been looked up yet.
		if (activityId == -1)
            activityId = AppInfo.getActivityId(this); 

		setToolbarTitle(R.string.Website630796_activity_title);

    	// Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
    	// onResume.
    	CookieSyncManager.createInstance(this);
    	
        webView = findViewById(R.id.webView1);

		// Both clients are installed before any loadUrl below, so the first navigation already
		// passes through them.
		webView.setWebChromeClient(new ChromeWebClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        
        //enable Java scripts
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);     

        webView.getSettings().setLightTouchEnabled(true);

        //database support
    	webView.getSettings().setDatabaseEnabled(true);         
        // Web SQL databases are placed under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      
        //sessionStorage and localStorage
        webView.getSettings().setDomStorageEnabled(true);      

        // On Lollipop and later, mixed-content compatibility mode is set and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView,  true);
        }       
        
        // Plugin state is switched on only when the SDK level is above 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        
        webView.getSettings().setSupportZoom(zoomEnabled);        
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        //this lets downloads be opened externally
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are handed to an app that views the URL with the server's MIME type;
                // if none exists, IntentUtils.openUrl opens the bare URL instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                	startActivity(i);
                } catch (ActivityNotFoundException e) {
                	
                	IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

    	String pageName = "";
		
        //Loads the NAVIGATION_PAGE asset if it's set, otherwise restores the saved state or loads the default url
        Intent intent = getIntent();
        if (intent != null) {
        	pageName = intent.getStringExtra("com.mivorio.dev542811.app500881.NAVIGATION_PAGE");
        }
        
        if (pageName != null && !pageName.equals("")) {
        	String url = "file:///android_asset/Website630796" + pageName; 
        	webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String url = getString(R.string.Website630796_webview_content);
            webView.loadUrl(url);
        }
                        	        
        // onDelayedAdLoad repeats this call with the same arguments.
        AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.NONE, false);
	
	}
	
	//#region web commands

	private void invokeNoArgWebViewMethod(String methodName) {
        // Looks up a public no-argument WebView method by name and calls it; a missing method or a
        // failed call is ignored, and nothing happens before webView is set.
        if (webView == null)
            return;
        try {
			WebView.class.getMethod(methodName).invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
    }

	//#endregion
	
	//#region lifecycle events

	@Override
	public void onSaveInstanceState(Bundle outState) {
	     super.onSaveInstanceState(outState);
	     // WebView history goes into the same bundle that onCreate restores, but only when no
	     // navigation page extra is present.
	     webView.saveState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();

	    // Pauses the WebView and cookie syncing; resumed turns false so the offline dialog is held
	    // back while in the background.
	    invokeNoArgWebViewMethod("onPause");

	    CookieSyncManager.getInstance().stopSync();        
        resumed = false;
	}

	 @Override
	 protected void onResume() {
	 	super.onResume();

	 	// Mirrors onPause in reverse order: the WebView and cookie syncing resume before resumed
	 	// turns true again.
	 	invokeNoArgWebViewMethod("onResume"); 
	 	
	 	CookieSyncManager.getInstance().startSync();
        
        resumed = true;
	 }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}   

    @Override
	protected void onStart() {
		super.onStart();
	}

    @Override
	protected void onStop() {        
		super.onStop();
	}

	//#endregion

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	 //#region User Interface elements

    @Override
    protected void setContentView() {		
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {   
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // Covers a load that started before the menu existed, when startRefreshAnimation found
        // refreshItem null.
        if (pageLoading)
        	startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }
    
    protected final void startRefreshAnimation() {
    	if (refreshItem != null)
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	switch(item.getItemId()) {
    	case R.id.refresh:
            // Loading currentUrl rather than reloading brings the view back from the about:blank
            // offline page; reload is used only when no page has started yet.
            if (webView != null) {
            	if (currentUrl != null)
            		webView.loadUrl(currentUrl);
            	else
            		webView.reload();
            }
    		return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The back key is consumed when goBackInWebView returns true for the current URL; otherwise
     * default key handling runs.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	//let the webview navigate back in the webpage
        if ((keyCode == KeyEvent.KEYCODE_BACK) && goBackInWebView(webView, currentUrl)) {
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }   
    
    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same container with the same settings as in onCreate.
        super.onDelayedAdLoad();
        AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.NONE, false);
    }

    //#endregion
}
