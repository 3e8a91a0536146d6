/*
 * Runs the RSS section end to end against the stub server. The list screen loads a feed through
 * RssService into the content provider and shows its items newest first. The tests share items,
 * open the paging detail screen, and check that load failures are reported as toasts. They read
 * the stored feed row back through FeedsTable, using last_update to tell whether a load has
 * finished. Each test starts the server first and resets Host afterwards; screens are driven with
 * activity controllers and Host.runUntil polling.
 */
package com.mivorio.dev542811.app500881;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssTest {

    /**
     * Base of every feed and page URL the tests use; the stub server serves them.
     */
    private static final String FILES = "http://127.0.0.1:8089/files/";

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /** Opens the section from the home screen and lets its first load finish. */
    private static Rss72899 openList() throws Exception {
        // setup runs create, start and resume; the wait ends once row 2 exists (all three items)
        // and the loading view is gone.
        final Rss72899 list = Robolectric.buildActivity(Rss72899.class, Home.sectionIntent("Rss72899")).setup().get();
        Host.runUntil(() -> row(list, 2) != null && list.findViewById(R.id.rss_loading).getVisibility() == View.GONE);
        return list;
    }

    private static View row(Rss72899 list, int position) {
        // Null while the row is not laid out, which the runUntil conditions treat as "keep
        // waiting".
        RecyclerView.ViewHolder holder = ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The feed's row, as the list stored it. */
    private static Cursor feed(Rss72899 list) {
        // Selects by link; callers read columns at once, so the feed must already be stored.
        Cursor feed = list.getContentResolver().query(RssContract.FeedsTable.CONTENT_URI, null, "link=?",
                new String[] { FILES + "rss/feed.xml" }, null);
        feed.moveToFirst();
        return feed;
    }

    private static String lastUpdate(Rss72899 list) {
        Cursor feed = feed(list);
        return feed.getString(feed.getColumnIndexOrThrow("last_update"));
    }

    /** A second feed's list screen, as a second RSS section would be. */
    public static class OtherFeed extends Rss72899 {
        @Override
        protected String getFeedUrl() {
            return FILES + "rss/other.xml";
        }
    }

    @Test
    public void aListShownAgainAfterAnotherFeedsListKeepsItsOwnFeed() throws Exception {
        ActivityController<Rss72899> first = Robolectric.buildActivity(Rss72899.class, Home.sectionIntent("Rss72899")).setup();
        Host.runUntil(() -> row(first.get(), 1) != null);
        row(first.get(), 1).performClick();
        // The channel id from the first tap is the reference for the tap made after the other
        // feed's screen has run.
        long channel = shadowOf(first.get()).getNextStartedActivity().getLongExtra("CHANNELID", -1);

        first.pause();
        // The other feed's screen runs its whole life while the first is paused; after resume, the
        // first list must still open its own channel.
        Robolectric.buildActivity(OtherFeed.class).setup().pause().stop().destroy();
        first.resume();
        row(first.get(), 1).performClick();
        assertEquals(channel, shadowOf(first.get()).getNextStartedActivity().getLongExtra("CHANNELID", -1));
        first.pause().stop().destroy();
    }

    @Test
    public void listLoadsTheFeedOnFirstOpenNewestFirst() throws Exception {
        Rss72899 list = openList();
        assertEquals("Third note", text(row(list, 0), R.id.feed_item_title));
        assertEquals("The third note, in short.", text(row(list, 0), R.id.feed_item_summary));
        // The date is only checked to be non-empty, since its text depends on how it is formatted.
        assertNotEquals("", text(row(list, 0), R.id.feed_item_date));
        assertEquals("First note", text(row(list, 2), R.id.feed_item_title));
    }

    @Test
    public void refreshLoadsAgainAndFailuresAreReported() throws Exception {
        final Rss72899 list = openList();
        // Within five minutes of a load, only Refresh loads again; its end stamps the feed
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertEquals("", lastUpdate(list));
        // Polled, since the stamp appears only when the refresh load ends.
        Host.runUntil(() -> !lastUpdate(list).equals(""));

        // Each failure ends in its own toast: a missing file cannot be loaded, and an image cannot
        // be read as a feed.
        list.startService(new Intent(list, RssService.class).putExtra("URL", FILES + "rss/missing.xml"));
        Host.runUntil(() -> "The feed could not be loaded".equals(ShadowToast.getTextOfLatestToast()));
        list.startService(new Intent(list, RssService.class).putExtra("URL", FILES + "youtube/thumb.png"));
        Host.runUntil(() -> "The feed could not be read".equals(ShadowToast.getTextOfLatestToast()));
        // The network is cleared only after the first two failures, so those requests still reach
        // the server.
        shadowOf(list.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.startService(new Intent(list, RssService.class).putExtra("URL", FILES + "rss/feed.xml"));
        Host.runUntil(() -> "No data connection".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareSendsTitleAndLinkOfTheItem() throws Exception {
        Rss72899 list = openList();
        row(list, 1).findViewById(R.id.feed_item_share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Title and link joined by a colon and a space.
        assertEquals("Second note: " + FILES + "rss/second.html", send.getStringExtra(Intent.EXTRA_TEXT));

        // An item without a title, which RSS allows, shares its link alone
        Cursor feed = feed(list);
        ContentValues untitled = new ContentValues();
        // Linked to the stored feed's _id so it belongs to this channel; no title column is set.
        untitled.put("channel_id", feed.getLong(feed.getColumnIndexOrThrow("_id")));
        untitled.put("link", FILES + "rss/fourth.html");
        untitled.put("pubdate", "Fri, 12 Dec 2025 08:00:00 +0000");
        untitled.put("last_update", DateParser.getCurrentDateString());
        list.getContentResolver().insert(RssContract.FeedItemsTable.CONTENT_URI, untitled);
        // Waits for four items with a row at position 0, where the untitled item shows because the
        // list is newest first.
        Host.runUntil(() -> ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount() == 4 && row(list, 0) != null);
        row(list, 0).findViewById(R.id.feed_item_share).performClick();
        send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FILES + "rss/fourth.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tapShowsTheItemInTheDetailScreenWhichPagesSharesAndGoesUp() throws Exception {
        Rss72899 list = openList();
        row(list, 1).performClick();
        Intent tapped = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), tapped.getComponent().getClassName());
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, tapped).setup().get();
        final WebViewPager pager = (WebViewPager) detail.findViewById(R.id.pager);
        // The pager holds all three items, and its current page matches the tapped row, 1.
        Host.runUntil(() -> pager.getAdapter().getCount() == 3 && pager.getChildCount() > 0);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("News feed", detail.getSupportActionBar().getTitle());
        WebView page = (WebView) ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        // The page's HTML is the data last loaded into the WebView with a base URL.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Second note") && html.contains("The second note, in short."));

        pager.setCurrentItem(2);
        // Share follows the current page, now item 2, which is the first note.
        shadowOf(detail).clickMenuItem(R.id.share);
        assertEquals("First note: " + FILES + "rss/first.html",
                shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Up from the detail screen starts the list screen.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(Rss72899.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDetailScreenStaysOnThePagedItemWhenTheFeedReloads() throws Exception {
        Rss72899 list = openList();
        row(list, 0).performClick();
        Intent tapped = shadowOf(list).getNextStartedActivity();
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, tapped).setup().get();
        final WebViewPager pager = (WebViewPager) detail.findViewById(R.id.pager);
        Host.runUntil(() -> pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(2);
        // Kept so the wait below can tell when the adapter has received a new cursor after the
        // reload.
        final Cursor shown = ((ContentFragmentAdapter) pager.getAdapter()).getCursor();
        // Reloading the same channel replaces the adapter's cursor; the pager must stay on page 2
        // rather than jump back.
        detail.startService(new Intent(detail, RssService.class).putExtra("URL", FILES + "rss/feed.xml")
                .putExtra("CHANNEL_ID", tapped.getLongExtra("CHANNELID", -1)));
        Host.runUntil(() -> ((ContentFragmentAdapter) pager.getAdapter()).getCursor() != shown);
        assertEquals(2, pager.getCurrentItem());
    }
}
