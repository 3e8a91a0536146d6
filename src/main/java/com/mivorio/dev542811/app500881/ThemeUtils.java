/*
 * Resolves a theme attribute to a resource id, reads textColorPrimary from a theme resource, and
 * forces a colour opaque. The id returned by the first method can be passed to the second.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the toolbar theme that a screen's theme names, for tinting its icons.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource the current theme gives the attribute, 0 if it gives none. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so resourceId is the final resource rather than another
		// attribute.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The text colour (textColorPrimary) of the given theme. */
	public static int getThemeColor(Context context, int themeResId) {
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
		// Black is used when the theme defines no such colour, and the array is recycled before
		// the colour is returned.
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/** The colour made opaque, so icons tinted with it read as well as the toolbar's text. */
	public static int getContrastingColor(int color) {
		// Only the alpha byte changes: 0x80FFFFFF becomes 0xFFFFFFFF.
		return color | 0xFF000000;
	}
}
