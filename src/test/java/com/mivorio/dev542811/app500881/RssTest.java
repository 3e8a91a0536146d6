package com.mivorio.dev542811.app500881;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssTest {

    private static final String FEED = "http://127.0.0.1:8089/files/rss/feed.xml";

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    /** Opens the section from the home screen and lets its first load finish. */
    private static Rss72899 openList() throws Exception {
        Rss72899 list = Robolectric.buildActivity(Rss72899.class, Home.sectionIntent("Rss72899")).setup().get();
        Feeds.runServices();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        Feeds.waitFor(() -> Feeds.count(recycler) == 3 && recycler.getChildCount() == 3);
        return list;
    }

    private static TextView text(RecyclerView recycler, int row, int id) {
        return (TextView) recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    @Test
    public void listLoadsTheFeedOnFirstOpenNewestFirst() throws Exception {
        RecyclerView recycler = (RecyclerView) openList().findViewById(R.id.recycler);
        assertEquals("Third note", text(recycler, 0, R.id.feed_item_title).getText().toString());
        assertEquals("The third note, in short.", text(recycler, 0, R.id.feed_item_summary).getText().toString());
        assertNotEquals("", text(recycler, 0, R.id.feed_item_date).getText().toString());
        assertEquals("First note", text(recycler, 2, R.id.feed_item_title).getText().toString());
    }

    @Test
    public void refreshLoadsAgainAndFailuresAreReported() throws Exception {
        Rss72899 list = openList();
        // Within five minutes of a load, only Refresh loads again
        shadowOf(list).clickMenuItem(R.id.refresh);
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FEED, refresh.getStringExtra("URL"));
        Feeds.runService(refresh);
        Cursor feed = list.getContentResolver().query(RssContract.FeedsTable.CONTENT_URI, null, "link=?", new String[] { FEED }, null);
        assertTrue(feed.moveToFirst());
        assertNotEquals("", feed.getString(feed.getColumnIndexOrThrow("last_update")));

        Intent missing = new Intent(list, RssService.class).putExtra("URL", "http://127.0.0.1:8089/files/rss/missing.xml");
        Feeds.runService(missing);
        assertEquals("The feed could not be loaded", ShadowToast.getTextOfLatestToast());
        Feeds.runService(missing.putExtra("URL", "http://127.0.0.1:8089/files/youtube/thumb.png"));
        assertEquals("The feed could not be read", ShadowToast.getTextOfLatestToast());
        shadowOf((ConnectivityManager) list.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Feeds.runService(missing.putExtra("URL", FEED));
        assertEquals("No data connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensTheItemsContentInTheDetailScreen() throws Exception {
        Rss72899 list = openList();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("POSITION", -1));
        assertEquals(false, detail.getBooleanExtra("OPEN_LINK_IN_APP", true));
        assertEquals("News feed", detail.getStringExtra("FEED_LIST_ACTIVITY_TITLE"));
    }

    @Test
    public void shareSendsTitleAndLinkOfTheItem() throws Exception {
        Rss72899 list = openList();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feed_item_share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Second note: http://127.0.0.1:8089/files/rss/second.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void detailShowsPagesSharesAndGoesUp() throws Exception {
        Rss72899 list = openList();
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        final WebViewPager pager = (WebViewPager) detail.findViewById(R.id.pager);
        Feeds.waitFor(() -> pager.getAdapter().getCount() == 3 && pager.getChildCount() > 0);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("News feed", detail.getSupportActionBar().getTitle());
        String page = shadowOf((WebView) ((RSSContentFragment) ((ContentFragmentAdapter) pager.getAdapter())
                .instantiateItem(pager, 1)).getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Second note") && page.contains("The second note, in short."));

        pager.setCurrentItem(2);
        shadowOf(detail).clickMenuItem(R.id.share);
        assertEquals("First note: http://127.0.0.1:8089/files/rss/first.html",
                shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        pager.setCurrentItem(0);
        shadowOf(detail).clickMenuItem(R.id.share);
        assertEquals("Third note: http://127.0.0.1:8089/files/rss/third.html",
                shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(Rss72899.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
