/*
 * Drives the four Website screens under Robolectric through their WebView: the page that opens,
 * the refresh spinner, back navigation, state across recreation, load errors and link routing.
 * Each test builds a screen with open(), which adds an optional page to Home's section intent,
 * runs setup() and idles the main looper before any assertion. The WebView is watched through
 * Robolectric's shadow: loaded() reads the last URL passed to it, and client() gives the
 * WebViewClient the screen installed. Tests call that client's callbacks by hand to imitate page
 * events.
 */
package com.mivorio.dev542811.app500881;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    private static final String PAGE = "com.mivorio.dev542811.app500881.NAVIGATION_PAGE";
    /**
     * The screens that the looped tests run over. Each one has a webView1.
     */
    private static final List<Class<? extends MivorioActivity>> SITES =
            Arrays.asList(Website310684.class, Website325528.class, Website630796.class, Website747459.class);

    private static <T extends MivorioActivity> T open(Class<T> cls, String page) {
        Intent intent = Home.sectionIntent(cls.getSimpleName());
        // A null page leaves the extra out, so the screen opens its start page.
        if (page != null) {
            intent.putExtra(PAGE, page);
        }
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling runs the work setup() posted to the main thread, so a load it queued has happened
        // before loaded() is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String loaded(MivorioActivity activity) {
        // Null if the WebView was never asked to load anything. The value is the URL asked for,
        // not a page actually fetched.
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    private static WebViewClient client(MivorioActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getWebViewClient();
    }

    @Test
    public void opensStartPageOrTheNavigationPageInsideItsFolder() {
        Website310684 site = open(Website310684.class, null);
        assertEquals("file:///android_asset/Website310684/index.html", loaded(site));
        assertEquals("Website 310684", site.getSupportActionBar().getTitle());
        assertEquals("file:///android_asset/Website630796/contact.html", loaded(open(Website630796.class, "/contact.html")));
        // 747459 and 325528 keep the page inside their folder: an escaping page falls back to the start URL.
        assertEquals("file:///android_asset/Website747459/contact.html", loaded(open(Website747459.class, "/contact.html")));
        assertEquals("file:///android_asset/Website747459/index.html", loaded(open(Website747459.class, "/../Website310684/index.html")));
        assertEquals("file:///android_asset/Website325528/index.html", loaded(open(Website325528.class, "/../Website310684/index.html")));
    }

    @Test
    public void refreshShowsSpinnerWhileLoadingAndReloadsThePage() {
        Website747459 site = open(Website747459.class, null);
        WebView view = (WebView) site.findViewById(R.id.webView1);
        String url = "file:///android_asset/Website747459/contact.html";
        // onPageStarted must expand the refresh item's action view (the spinner), and
        // onPageFinished must collapse it again.
        client(site).onPageStarted(view, url, null);
        assertTrue(MenuItemCompat.isActionViewExpanded(site.refreshItem));
        client(site).onPageFinished(view, url);
        assertFalse(MenuItemCompat.isActionViewExpanded(site.refreshItem));
        // Loading about:blank first means the next assertion can only pass if the refresh loads
        // the page the callbacks reported, not just the WebView's latest load.
        view.loadUrl("about:blank");
        assertTrue(site.onOptionsItemSelected(site.refreshItem));
        assertEquals(url, loaded(site));
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        Website325528 site = open(Website325528.class, null);
        WebView view = (WebView) site.findViewById(R.id.webView1);
        // The page history as the WebView keeps it: the start page, then a followed link.
        shadowOf(view).pushEntryToHistory("file:///android_asset/Website325528/index.html");
        shadowOf(view).pushEntryToHistory("file:///android_asset/Website325528/contact.html");
        // The first back uses one goBack and keeps the screen. With only the start page left, the
        // second back finishes the activity.
        pressBack(site);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(site.isFinishing());
        pressBack(site);
        assertTrue(site.isFinishing());
    }

    @Test
    public void backFromTheBlankPageOfAFailedLoadGoesToThePageBeforeIt() {
        // The class name is the assertion message, so a failure names the screen.
        for (Class<? extends MivorioActivity> cls : SITES) {
            MivorioActivity site = open(cls, null);
            WebView view = (WebView) site.findViewById(R.id.webView1);
            String folder = "file:///android_asset/" + cls.getSimpleName();
            // The history as the WebView keeps it: two pages, a followed link whose load fails, then the blank page
            shadowOf(view).pushEntryToHistory(folder + "/index.html");
            shadowOf(view).pushEntryToHistory(folder + "/contact.html");
            String failed = "http://127.0.0.1:8089/files/none.html";
            shadowOf(view).pushEntryToHistory(failed);
            // The error arrives between the start of the failed URL and the finish of about:blank.
            // The history is then index, contact, failed URL, blank, and one back must skip both
            // the blank page and the failed URL to land on contact.html.
            client(site).onPageStarted(view, failed, null);
            client(site).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "x", failed);
            shadowOf(view).pushEntryToHistory("about:blank");
            client(site).onPageFinished(view, "about:blank");
            pressBack(site);
            assertEquals(cls.getSimpleName(), folder + "/contact.html", view.getUrl());
            assertFalse(site.isFinishing());
        }
    }

    @Test
    public void recreatingTheScreenKeepsItsSavedStateAndThePageHistory() {
        for (Class<? extends MivorioActivity> cls : SITES) {
            // The controller is kept so that saveInstanceState and recreate can be driven on the
            // same screen.
            ActivityController<? extends MivorioActivity> screen = Robolectric.buildActivity(cls, Home.sectionIntent(cls.getSimpleName())).setup();
            String page = "file:///android_asset/" + cls.getSimpleName() + "/contact.html";
            shadowOf((WebView) screen.get().findViewById(R.id.webView1)).pushEntryToHistory(page);
            Bundle state = new Bundle();
            screen.saveInstanceState(state);
            // The activity's own state (its views', above all) is saved beside the WebView's
            assertTrue(cls.getSimpleName(), state.containsKey("android:viewHierarchyState"));
            // recreate() destroys the activity and builds a new one from the saved state. The new
            // WebView only shows the pushed contact page if the screen saved and restored its
            // WebView history.
            screen.recreate();
            assertEquals(page, ((WebView) screen.get().findViewById(R.id.webView1)).getUrl());
        }
    }

    /**
     * Sends both halves of a press, so the screen sees a complete back key whichever event it acts
     * on.
     */
    private static void pressBack(MivorioActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void mainPageErrorShowsOfflineDialogAndRetryReloads() {
        Website630796 site = open(Website630796.class, null);
        WebView view = (WebView) site.findViewById(R.id.webView1);
        String url = "file:///android_asset/Website630796/index.html";
        client(site).onPageStarted(view, url, null);
        // A failing image is not the page: no dialog.
        client(site).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "x", "http://127.0.0.1:8089/files/none.png");
        assertNull(ShadowDialog.getLatestDialog());
        // An error whose URL is the page started above replaces it with about:blank and shows the
        // offline dialog. The earlier image error left no dialog.
        client(site).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "x", url);
        assertEquals("about:blank", loaded(site));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry takes effect only after idling; the started URL must then be loaded again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, loaded(site));
    }

    @Test
    public void linksGoToTheirAppsAndDownloadsToAnAppForTheType() {
        Website310684 site = open(Website310684.class, null);
        WebView view = (WebView) site.findViewById(R.id.webView1);
        // Each row holds the link, the expected intent action and the expected data after
        // Uri.decode. For example, tel:+1 555 0100 must go out as ACTION_DIAL with tel:+15550100,
        // so the spaces are dropped; the sms link loses its query and goes out as ACTION_SENDTO.
        String[][] links = {
                {"tel:+1 555 0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"sms:+15550100?body=Hi", Intent.ACTION_SENDTO, "sms:+15550100"},
                {"geo:0,0?q=Main", Intent.ACTION_VIEW, "geo:0,0?q=Main"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"}};
        for (String[] link : links) {
            // A true result means the screen handled the link itself and the WebView does not load
            // it.
            assertTrue(client(site).shouldOverrideUrlLoading(view, link[0]));
            Intent started = shadowOf(site).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], Uri.decode(started.getDataString()));
        }
        assertTrue(client(site).shouldOverrideUrlLoading(view, "mivorio://Website747459/contact.html"));
        Intent inApp = shadowOf(site).getNextStartedActivity();
        assertEquals(Website747459.class.getName(), inApp.getComponent().getClassName());
        assertEquals("/contact.html", inApp.getStringExtra(PAGE));
        // Plain http links return false, so the WebView loads them itself.
        assertFalse(client(site).shouldOverrideUrlLoading(view, "http://127.0.0.1:8089/files/page.html"));
        // The arguments are URL, user agent, content disposition, MIME type and length. The empty
        // user agent and disposition still lead to a viewer intent typed by the MIME type.
        shadowOf(view).getDownloadListener().onDownloadStart("http://127.0.0.1:8089/files/a.pdf", "", "", "application/pdf", 10);
        assertEquals("application/pdf", shadowOf(site).getNextStartedActivity().getType());
    }

    @Test
    public void noAppForALinkGivesAToast() {
        Website325528 site = open(Website325528.class, null);
        WebView view = (WebView) site.findViewById(R.id.webView1);
        // With checkActivities(true), startActivity throws ActivityNotFoundException for intents
        // no activity resolves, as on a device without a dialer. The screen must catch it and show
        // the dialer_not_available toast.
        shadowOf(site.getApplication()).checkActivities(true);
        client(site).shouldOverrideUrlLoading(view, "tel:123");
        assertEquals(site.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }
}
