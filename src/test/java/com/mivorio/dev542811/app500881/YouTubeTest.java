package com.mivorio.dev542811.app500881;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

    private static final String API = "http://127.0.0.1:8089/youtube/v3/";

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        // Granted at install, as a normal permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
    }

    /** Opens the section from the home screen and lets its first page load. */
    private static Youtube140641 open() throws Exception {
        Youtube140641 videos = Robolectric.buildActivity(Youtube140641.class, Home.sectionIntent("Youtube140641")).setup().get();
        Feeds.runServices();
        final RecyclerView recycler = (RecyclerView) videos.findViewById(R.id.recycler);
        Feeds.waitFor(() -> Feeds.count(recycler) == 5);
        return videos;
    }

    private static void drag(View view, float fromY, float toY) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void openingTheSectionLoadsTheFirstPageIntoTheGrid() throws Exception {
        RecyclerView recycler = (RecyclerView) open().findViewById(R.id.recycler);
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        Feeds.waitFor(() -> recycler.findViewHolderForAdapterPosition(0) != null);
        View newest = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Settings tour", ((TextView) newest.findViewById(R.id.feed_item_title)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.feed_item_thumb).getVisibility());
    }

    @Test
    public void pullDownReloadsAndVideosNoLongerInTheFeedGo() throws Exception {
        Youtube140641 videos = open();
        final RecyclerView recycler = (RecyclerView) videos.findViewById(R.id.recycler);
        Cursor feed = videos.getContentResolver().query(RssContract.FeedsTable.CONTENT_URI, null, "link=?",
                new String[] { videos.getString(R.string.Youtube140641_youtube_feed_url) }, null);
        assertTrue(feed.moveToFirst());
        ContentValues gone = new ContentValues();
        gone.put("channel_id", feed.getLong(feed.getColumnIndexOrThrow("_id")));
        gone.put("link", "https://www.youtube.com/watch?v=removed");
        gone.put("last_update", "2025-01-01 00:00:00.000");
        videos.getContentResolver().insert(RssContract.FeedItemsTable.CONTENT_URI, gone);
        Feeds.waitFor(() -> Feeds.count(recycler) == 6);

        // The pull starts the spinner; its listener runs when the spinner's animation ends, which
        // Robolectric does not draw, so the test calls the listener the screen set.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) videos.findViewById(R.id.swipe_container);
        drag(swipe, 50, 600);
        assertTrue(swipe.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(reload.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        assertFalse(reload.getBooleanExtra("NEXT_PAGE", true));
        Feeds.runService(reload);
        Feeds.waitFor(() -> Feeds.count(recycler) == 5);
    }

    @Test
    public void pullingUpAtTheBottomLoadsTheNextPage() throws Exception {
        Youtube140641 videos = open();
        final RecyclerView recycler = (RecyclerView) videos.findViewById(R.id.recycler);
        BottomSwipeRefreshLayout bottom = (BottomSwipeRefreshLayout) videos.findViewById(R.id.bottom_swipe_container);
        drag(bottom, 600, 50);
        assertTrue(bottom.b);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(next.getBooleanExtra("NEXT_PAGE", false));
        Feeds.runService(next);
        Feeds.waitFor(() -> Feeds.count(recycler) == 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(bottom.b);
    }

    @Test
    public void apiErrorsUnknownFeedTypesAndNoNetworkAreShown() throws Exception {
        Intent load = new Intent(RuntimeEnvironment.getApplication(), YouTubeService.class).putExtra("CHANNEL_ID", 1L);
        Feeds.runService(load.putExtra("URL", API + "playlistItems?playlistId=UUnone"));
        assertEquals("No playlist has that id.", ShadowToast.getTextOfLatestToast());
        Feeds.runService(load.putExtra("URL", API + "videos?id=vid0001"));
        assertEquals("This kind of YouTube feed is not supported", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Feeds.runService(load.putExtra("URL", API + "search?channelId=UCmivorio"));
        assertEquals("No data connection", ShadowToast.getTextOfLatestToast());
    }
}
