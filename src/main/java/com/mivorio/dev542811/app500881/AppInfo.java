/*
 * Static lookups over the class-name string array, which serves as the screen table. An id is an
 * array index found by exact, case-sensitive comparison of full class names. A title comes from
 * the string resource built from the simple name.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;

/**
 * The app's table of screens: a screen's id is its index in R.array.activity_000_classes.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** Id of the calling screen, -1 if it is not in the table. */
	public static int getActivityId(Context context) {
		return getActivityId(context, context.getClass().getName());
	}

	/** Id of the screen of the given class name, -1 if it is not in the table. */
	public static int getActivityId(Context context, String className) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].equals(className)) {
				return i;
			}
		}
		return -1;
	}

	/** Title of the screen with the given id: its <SimpleName>_activity_title string. */
	public static String getActivityTitle(Context context, int id) {
		// An id outside 0..length-1, such as the -1 of an unknown screen, throws
		// ArrayIndexOutOfBoundsException here.
		String className = context.getResources().getStringArray(R.array.activity_000_classes)[id];
		String simpleName = className.substring(className.lastIndexOf('.') + 1);
		return context.getString(context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName()));
	}
}
