/*
 * Checks that the home list has one row per entry of the class array and shows the website
 * section's title at its set position. Tapping that row must start the section's activity by its
 * full class name.
 */
package com.mivorio.dev542811.app500881;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void listsEverySectionAndStartsTheOneTapped() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = Home.findList(home);
        assertEquals(classes.length, list.getCount());
        assertEquals(home.getString(R.string.Website630796_activity_title), list.getItemAtPosition(7));
        // sectionIntent sets up a second home screen of its own, so this tap does not rely on the
        // list checked above.
        Intent started = Home.sectionIntent("Website630796");
        assertEquals("com.mivorio.dev542811.app500881.Website630796", started.getComponent().getClassName());
    }
}
