/*
 * Tests the Youtube140641 video grid against the YouTube Data API paths on StubServer.
 * YouTubeService loads videos into the RssContract provider, and the grid follows the provider's
 * rows. setUp starts the server and installs Host before each test, and tearDown resets Host so no
 * test sees another's Host state. open() builds the screen from Home's section intent and waits
 * for the first page. Tests then act by touch, menu or a started service, and wait with
 * Host.runUntil for a grid count or a toast.
 */
package com.mivorio.dev542811.app500881;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

    /**
     * Must match StubServer.PORT and the /youtube/v3/ context it serves.
     */
    private static final String API = "http://127.0.0.1:8089/youtube/v3/";

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Host.install();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /** Opens the section from the home screen and lets its first page load. */
    private static Youtube140641 open() throws Exception {
        Youtube140641 videos = Robolectric.buildActivity(Youtube140641.class, Home.sectionIntent("Youtube140641")).setup().get();
        RecyclerView recycler = (RecyclerView) videos.findViewById(R.id.recycler);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) videos.findViewById(R.id.swipe_container);
        // A bound position 4 means all five videos of the first API page are in the grid. Also
        // waiting for the spinner to stop ensures the first load has ended before a test acts.
        Host.runUntil(() -> recycler.findViewHolderForAdapterPosition(4) != null && !swipe.isRefreshing());
        return videos;
    }

    private static int count(Youtube140641 videos) {
        // Counts adapter items, including any not laid out on screen.
        return ((RecyclerView) videos.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /**
     * Sends a down, ten evenly spaced moves 10 ms apart and an up, all at x=100. For example,
     * drag(swipe, 50, 600) moves through y=105, 160 and so on up to 600.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void openingTheSectionLoadsTheFirstPageIntoTheGrid() throws Exception {
        RecyclerView recycler = (RecyclerView) open().findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
        // The grid must have four columns. Position 0 holds the newest video, since the API
        // answers newest first.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        View newest = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Settings tour", ((TextView) newest.findViewById(R.id.feed_item_title)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.feed_item_thumb).getVisibility());
    }

    @Test
    public void aTappedVideoOpensItsLink() throws Exception {
        Youtube140641 videos = open();
        ((RecyclerView) videos.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent watch = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://www.youtube.com/watch?v=vid0007", watch.getDataString());
    }

    @Test
    public void aRefreshWithoutNetworkKeepsTheVideos() throws Exception {
        Youtube140641 videos = open();
        // A null active network makes the screen see no connection. The refresh must then give the
        // toast and keep the five stored videos.
        shadowOf(videos.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(videos).clickMenuItem(R.id.refresh);
        Host.runUntil(() -> "No data connection".equals(ShadowToast.getTextOfLatestToast()));
        // Running on after the toast lets work that follows it finish before the count is read, so
        // a late removal would still be caught.
        Host.run(200);
        assertEquals(5, count(videos));

        // A full reload that drops the videos no longer in the feed, failing the same way
        ShadowToast.reset();
        Cursor feed = videos.getContentResolver().query(RssContract.FeedsTable.CONTENT_URI, null, "link=?",
                new String[] { videos.getString(R.string.Youtube140641_youtube_feed_url) }, null);
        assertTrue(feed.moveToFirst());
        // Carries the extras of a full reload: the feed URL, the feed row's _id as CHANNEL_ID and
        // REMOVE_ITEMS_NOT_IN_FEED. Without network, no item may be removed.
        videos.startService(new Intent(videos, YouTubeService.class).putExtra("URL", videos.getString(R.string.Youtube140641_youtube_feed_url))
                .putExtra("CHANNEL_ID", feed.getLong(feed.getColumnIndexOrThrow("_id"))).putExtra("REMOVE_ITEMS_NOT_IN_FEED", true));
        Host.runUntil(() -> "No data connection".equals(ShadowToast.getTextOfLatestToast()));
        Host.run(200);
        assertEquals(5, count(videos));
    }

    @Test
    public void pullDownReloadsAndVideosNoLongerInTheFeedGo() throws Exception {
        Youtube140641 videos = open();
        // A video the last load stored that has left the feed since
        Cursor feed = videos.getContentResolver().query(RssContract.FeedsTable.CONTENT_URI, null, "link=?",
                new String[] { videos.getString(R.string.Youtube140641_youtube_feed_url) }, null);
        assertTrue(feed.moveToFirst());
        ContentValues gone = new ContentValues();
        gone.put("channel_id", feed.getLong(feed.getColumnIndexOrThrow("_id")));
        gone.put("link", "https://www.youtube.com/watch?v=removed");
        gone.put("last_update", "2025-01-01 00:00:00.000");
        // The inserted row belongs to the feed found by its link. The grid reaching 6 shows that
        // provider changes reach the adapter.
        videos.getContentResolver().insert(RssContract.FeedItemsTable.CONTENT_URI, gone);
        Host.runUntil(() -> count(videos) == 6);

        // The pull starts the spinner; its listener runs when the spinner's animation ends, which
        // Robolectric does not draw, so the test calls the listener the screen set.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) videos.findViewById(R.id.swipe_container);
        drag(swipe, 50, 600);
        assertTrue(swipe.isRefreshing());
        // mListener is SwipeRefreshLayout's private field holding the listener from
        // setOnRefreshListener. Reading it by reflection ties the test to that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // peek leaves the intent queued, unlike getNextStartedService.
        Intent reload = shadowOf(videos.getApplication()).peekNextStartedService();
        assertTrue(reload.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        // The default of true makes this fail when the extra is absent, so the reload must send
        // NEXT_PAGE explicitly as false.
        assertFalse(reload.getBooleanExtra("NEXT_PAGE", true));
        // The reload must drop the inserted video, bringing the count back to the five the API
        // returns.
        Host.runUntil(() -> count(videos) == 5);
    }

    @Test
    public void pullingUpAtTheBottomLoadsTheNextPage() throws Exception {
        Youtube140641 videos = open();
        BottomSwipeRefreshLayout bottom = (BottomSwipeRefreshLayout) videos.findViewById(R.id.bottom_swipe_container);
        drag(bottom, 600, 50);
        // refreshing is a field of BottomSwipeRefreshLayout read directly. A drag from 600 up to
        // 50 must set it.
        assertTrue(bottom.refreshing);
        // The default of false means the extra must be present and true.
        assertTrue(shadowOf(videos.getApplication()).peekNextStartedService().getBooleanExtra("NEXT_PAGE", false));
        // The next page, fetched with the token the first answer gave, adds two more videos to the
        // five.
        Host.runUntil(() -> count(videos) == 7 && !bottom.refreshing);
    }

    @Test
    public void apiErrorsUnknownFeedTypesAndNoNetworkAreShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each service start carries only a URL. The playlist error toast shows the API's error
        // message reaching the user.
        app.startService(new Intent(app, YouTubeService.class).putExtra("URL", API + "playlistItems?playlistId=UUnone"));
        Host.runUntil(() -> "No playlist has that id.".equals(ShadowToast.getTextOfLatestToast()));
        // The videos endpoint gets the unsupported-feed toast, not the handler's playlist error,
        // so the service judges the URL itself.
        app.startService(new Intent(app, YouTubeService.class).putExtra("URL", API + "videos?id=vid0001"));
        Host.runUntil(() -> "This kind of YouTube feed is not supported".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.startService(new Intent(app, YouTubeService.class).putExtra("URL", API + "search?channelId=UCmivorio"));
        Host.runUntil(() -> "No data connection".equals(ShadowToast.getTextOfLatestToast()));
    }
}
