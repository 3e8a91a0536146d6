/*
 * Runs as a Robolectric test with native graphics, so drawing the view tree yields real pixels.
 * StubServer and Host are set up and both audio services bound before any screen is built. Then
 * the launcher activity is created, or the activity that Home.sectionIntent names when the section
 * property is set. After Host.run(3000), that screen's decor view is sized by hand, walked by
 * printTexts and drawn into a bitmap saved as PNG.
 */
package com.mivorio.dev542811.app500881;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;


/**
 * The start command's host (not a test): starts the manifest's launcher activity under Robolectric, or, given
 * -Dsection=NAME, taps that section's row on it and starts what it starts; lays the screen out at 1080x1920, prints
 * the texts it shows and writes a PNG of it to target/screen.png. The host's part only: the stand-in server and what a
 * device gives (Host).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Host.install();
        Host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        Host.bind(AudioService.class, "com.mivorio.dev542811.app500881.audio.action.START");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before anything reads them. The home activity is built even when a section is asked for.
        Activity home = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        Activity shown = home;
        String section = System.getProperty("section", "");
        // An unset or empty section keeps the home screen. Otherwise the intent's component class
        // is loaded by name and must extend Activity, or asSubclass throws ClassCastException.
        if (!section.isEmpty()) {
            Intent started = Home.sectionIntent(section);
            shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
        }
        Host.run(3000);
        View root = shown.getWindow().getDecorView();
        // EXACTLY specs plus a layout at the origin fix the tree at 1080x1920, the bitmap's size,
        // so the printed screen and the picture agree.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The png property replaces the default path. A relative path resolves against the working
        // directory, and FileOutputStream throws if the folder is missing.
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    /**
     * Walks depth-first in child order and stops at any view that is not VISIBLE, so INVISIBLE or
     * GONE subtrees print nothing, children included. Empty TextViews are skipped, and a WebView
     * prints the last URL its shadow was asked to load rather than its content.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            System.out.println("  WebView page: " + Shadows.shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
