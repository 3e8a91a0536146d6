/*
 * One-method contract for filling a list row's view from the cursor row it stands on.
 */
package com.mivorio.dev542811.app500881;

import android.database.Cursor;
import android.view.View;

/**
 * Binds one feed item (the cursor's current row) to its view of layout feed_item.
 */
public interface ItemBindingUtils
{
	void bindItem(View itemView, Cursor cursor, String aspectRatio);
}
