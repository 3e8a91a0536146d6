/*
 * Fixes the order every screen's onCreate follows: the theme from the intent before
 * super.onCreate, then Analytics, the subclass's setContentView, and the Up arrow only when a
 * toolbar is enabled. Subclasses answer the abstract questions about title, type, parents and
 * toolbar, while onStart and onStop report the screen's visibility to Analytics and AdLoader. Up
 * from a section returns to Activity000, while a detail screen simply finishes. Static and
 * overridable helpers cover web Back, shuffle and the toolbar title.
 */
package com.mivorio.dev542811.app500881;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Base of every section and detail screen: sets the content view, the action bar title and Up
 * arrow, the theme passed as "ThemeResourceId", and reports the screen to Analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether Up leads somewhere: a detail screen goes back to its list; a section goes to
	 * the home screen, Activity000, when it is one of the classes the home screen lists
	 * (getParentClassNamesArray()). Stateless, so screens share instances.
	 */
	public static class ParentChecker {
		public boolean isParentReachable(MivorioActivity activity, String navigationStyle) {
			// A detail screen is reachable without looking at the class list.
			return activity.isDetailActivity()
					|| Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	/** Calls setContentView(int) with the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	/** A detail screen goes Up by closing; a section goes Up to its parent screen. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called when the banner slot should be filled again. */
	public void onDelayedAdLoad() {
	}

	/** Colours found for the toolbar; -1 when none was found. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 0 means no theme extra; setTheme must come before super.onCreate and setContentView to
		// style the inflated views.
		int theme = getIntent().getIntExtra("ThemeResourceId", 0);
		if (theme != 0) {
			setTheme(theme);
		}
		super.onCreate(savedInstanceState);
		Analytics.activityCreated(this);
		setContentView();
		// getSupportActionBar is only touched when the subclass reports a toolbar, since it is
		// null without one.
		if (isToolbarEnabled()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** A list screen's shuffle: the mode goes to its playlist, the one the service plays; a given message is shown. */
	protected void setShuffleMode(Playlist playlist, Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A web screen's Back: steps back in the WebView's history and tells whether there was a page to go to. From the
	 * blank page that replaced a failed load, it skips that page and the failed one before it.
	 */
	protected static boolean goBackInWebView(WebView webView, String failedUrl) {
		WebBackForwardList history = webView.copyBackForwardList();
		// The index one step back; -1 when the current page is the first.
		int back = history.getCurrentIndex() - 1;
		// History [A, failed, about:blank] at index 2: back starts at 1, the failed page is
		// skipped to 0, so goBackOrForward(0 - 2) lands on A.
		if ("about:blank".equals(webView.getUrl()) && back >= 0 && history.getItemAtIndex(back).getUrl().equals(failedUrl)) {
			back--;
		}
		// Nothing to go back to; the WebView is left as it is.
		if (back < 0) {
			return false;
		}
		// goBackOrForward takes a relative step, negative here.
		webView.goBackOrForward(back - history.getCurrentIndex());
		return true;
	}

	protected void setToolbarTitle(int resId) {
		setToolbarTitle(getString(resId));
	}

	protected void setToolbarTitle(String title) {
		setTitle(title);
	}

	/** Last step of a screen's menu creation, after it inflated its items; showMenu shows them. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// CLEAR_TOP with SINGLE_TOP brings an existing Activity000 forward and removes the
			// screens above it, instead of stacking a new one.
			if (!isDetailActivity()) {
				Intent upIntent = new Intent(this, Activity000.class);
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(upIntent);
			}
			// finish runs in both cases, so this screen closes whether or not Activity000 was
			// below it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStarted(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdLoader.activityStopped(this);
		Analytics.activityStopped(this);
	}
}
