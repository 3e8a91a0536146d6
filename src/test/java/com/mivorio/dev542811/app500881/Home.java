/*
 * Reproduces a home-screen tap for tests. A fresh home activity is set up, the row whose item
 * equals the section's title string is clicked, and the intent that click started is returned for
 * the caller to open.
 */
package com.mivorio.dev542811.app500881;

import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Opens a section the way the home screen does: taps its row and returns the intent it started. */
final class Home {

    private Home() {
    }

    static Intent sectionIntent(String section) {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = findList(home);
        // The title is looked up by resource name: section Website630796 reads string
        // Website630796_activity_title. An unknown name gives identifier 0, and getString then
        // throws.
        String title = home.getString(home.getResources().getIdentifier(section + "_activity_title", "string", home.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row for " + section);
    }

    static ListView findList(Activity000 home) {
        // The first child of the content view is cast to ListView, so the home screen's content
        // view must be the list itself.
        return (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }
}
