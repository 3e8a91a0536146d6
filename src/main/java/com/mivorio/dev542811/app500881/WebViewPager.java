package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * A ViewPager whose pages are web views: a page that can still scroll sideways takes the swipe
 * before the pager turns the page.
 */
public class WebViewPager extends ViewPager
{
	public WebViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
	{
		if (v instanceof WebView)
			return v.canScrollHorizontally(-dx);
		return super.canScroll(v, checkV, dx, x, y);
	}
}
