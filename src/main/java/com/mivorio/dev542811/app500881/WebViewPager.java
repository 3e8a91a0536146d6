/*
 * Adds nothing to ViewPager except the (Context, AttributeSet) constructor, which is the one
 * layout inflation calls, so the pager can be declared in a layout file.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The detail screen's pager of web views (ViewPager lets a page that can still scroll sideways
 * take the swipe first).
 */
public class WebViewPager extends ViewPager
{
	public WebViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
