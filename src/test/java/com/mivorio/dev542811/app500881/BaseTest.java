/*
 * Checks Up navigation under Robolectric. A section opened from the home screen goes back by
 * starting the home activity and finishing. An episode's detail screen only finishes and starts
 * nothing.
 */
package com.mivorio.dev542811.app500881;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {

    @Test
    public void upFromASectionReturnsToTheHomeScreen() {
        Website630796 section = Robolectric.buildActivity(Website630796.class, Home.sectionIntent("Website630796")).setup().get();
        // DISPLAY_HOME_AS_UP is one bit of the display options, so the masked value is nonzero
        // only when the Up arrow is enabled.
        assertNotEquals(0, section.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(section.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(section).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(section.isFinishing());
    }

    @Test
    public void upFromADetailScreenClosesIt() {
        // A tap on an episode row, as the list screen opens its detail screen.
        Podcast15331 list = Robolectric.buildActivity(Podcast15331.class, Home.sectionIntent("Podcast15331")).create().get();
        // Only create() has run on the list, yet the click must already have started the detail
        // screen's intent, which is then built into the detail activity.
        list.onEpisodeClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast15331_Episode episode = Robolectric.buildActivity(Podcast15331_Episode.class, intent).create().get();
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // With no next started intent, Up here can only have returned by finishing, not by
        // launching the list again.
        assertNull(shadowOf(episode).getNextStartedActivity());
        assertTrue(episode.isFinishing());
    }
}
