/*
 * Fragment built through newInstance, which stores the item's fields in its argument bundle;
 * onCreateView reads them back and returns a WebView that either loads the link or renders the
 * title, date and content.
 */
package com.mivorio.dev542811.app500881;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One page of the RSS detail screen: the item's link loaded in a web view, or its title, date and
 * HTML content (a web view with no client opens the content's links outside the app).
 */
public class RSSContentFragment extends Fragment
{
	public static RSSContentFragment newInstance(String title, String link, String content, String pubDate,
			boolean openLinkInApp)
	{
		RSSContentFragment fragment = new RSSContentFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("link", link);
		args.putString("content", content);
		args.putString("pubDate", pubDate);
		// Arguments survive the fragment being re-created, so the fragment keeps no fields of its
		// own.
		args.putBoolean("openLinkInApp", openLinkInApp);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		WebView webView = new WebView(getActivity());
		if (args.getBoolean("openLinkInApp"))
		{
			// Pages the link leads to stay in the app
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(args.getString("link"));
		}
		else
		{
			// Title and date are escaped so they show as plain text, while the content goes in
			// unchanged as HTML; a missing title becomes an empty heading.
			String html = "<h2>" + TextUtils.htmlEncode(args.getString("title", "")) + "</h2><p><small>"
					+ TextUtils.htmlEncode(args.getString("pubDate")) + "</small></p>" + args.getString("content");
			// Using the link as the base URL lets relative links and images in the content resolve
			// against the item's page.
			webView.loadDataWithBaseURL(args.getString("link"), html, "text/html", "UTF-8", null);
		}
		return webView;
	}
}
