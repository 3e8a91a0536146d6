package com.mivorio.dev542811.app500881;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One page of the RSS detail screen: the item's link loaded in a web view, or its title, date and
 * HTML content, whose links open outside the app. Refresh reloads the page shown.
 */
public class RSSContentFragment extends Fragment
{
	private WebView webView;

	public static RSSContentFragment newInstance(String title, String link, String content, String pubDate,
			boolean openLinkInApp)
	{
		RSSContentFragment fragment = new RSSContentFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("link", link);
		args.putString("content", content);
		args.putString("pubDate", pubDate);
		args.putBoolean("openLinkInApp", openLinkInApp);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		webView = new WebView(getActivity());
		if (args.getBoolean("openLinkInApp"))
		{
			// Pages the link leads to stay in the app
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(args.getString("link"));
		}
		else
		{
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					try
					{
						IntentUtils.openUrl(view.getContext(), url);
					}
					catch (android.content.ActivityNotFoundException e)
					{
						// No app opens it
					}
					return true;
				}
			});
			String html = "<h2>" + TextUtils.htmlEncode(args.getString("title", "")) + "</h2><p><small>"
					+ TextUtils.htmlEncode(args.getString("pubDate")) + "</small></p>" + args.getString("content");
			webView.loadDataWithBaseURL(args.getString("link"), html, "text/html", "UTF-8", null);
		}
		return webView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every page in memory gets the item; the one shown handles it
		if (item.getItemId() == R.id.refresh && getUserVisibleHint() && webView != null)
		{
			webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
