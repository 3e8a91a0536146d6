/*
 * Stands in for the Android system around the app under test. Services made by service() and
 * screens made by open() are held in static collections, so every test shares them until reset()
 * empties them. bind() registers a service's binder for both intents a bind may use.
 * runStartedServices() delivers queued start intents to those same single instances and skips the
 * ones that were bindings. run() and runUntil() interleave that delivery with real sleeps and main
 * looper time, so background threads and delayed main-thread work both advance.
 */
package com.mivorio.dev542811.app500881;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part (what the Android system does) for the start command and tests: one instance of each service,
 * created when first bound or started; a bound service's binder handed to bindService; started intents delivered.
 */
final class Host {

    /**
     * Holds one controller per service class name, filled lazily by service(), so a bind and later
     * starts reach the same instance.
     */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /** Robolectric lists bindService's intents among the started ones; the system starts nothing for them. */
    private static final Set<Intent.FilterComparison> BOUND = new HashSet<>();
    /**
     * Grows with every delivered start, so each onStartCommand gets a new id, 1 for the first one.
     */
    private static int startId;
    /** The screens opened, ended by reset(): their receivers would outlive the test otherwise. */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    private Host() {
    }

    /**
     * Creates the service and hands its binder to every later bindService for it, as BIND_AUTO_CREATE does: the
     * screens bind with the given action, the services with none.
     */
    static <T extends Service> T bind(Class<T> cls, String action) {
        Application app = RuntimeEnvironment.getApplication();
        T service = cls.cast(service(cls.getName()));
        // onBind is called once for each of the two intents. Both are also recorded in BOUND, so
        // their appearance among started services is later skipped.
        for (Intent intent : new Intent[] {new Intent(app, cls), new Intent(action, null, app, cls)}) {
            BOUND.add(new Intent.FilterComparison(intent));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
        return service;
    }

    /** Delivers every intent started so far to its service, then runs the main looper. */
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // FilterComparison equality covers action, data, type, component and categories but
            // not extras. A started intent matching a bound one is therefore ignored whatever
            // extras it carries.
            if (!BOUND.contains(new Intent.FilterComparison(intent))) {
                // service() creates the service on its first start if no bind did. Flags are
                // always 0.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
        // Idling afterwards runs the work the services posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run for the given time: started services, their threads and the main looper. */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while makes at least one pass even for 0 millis. Each 20 ms sleep gives the
        // services' own threads real time to work.
        do {
            runStartedServices();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // A last delivery catches intents started during the final sleep.
        runStartedServices();
    }

    /**
     * What a device gives the app: the manifest's permissions granted, as the system and a user who allows them do
     * at install; the external storage mounted; a media player that plays any audio it is handed.
     */
    static void install() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports a 60000 ms duration and 0 ms preparation delay, so a seek to 20 or
        // 30 seconds stays inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Lets the app run until done holds, thirty seconds at the most, its clock keeping pace (delayed work, layout). */
    static void runUntil(Callable<Boolean> done) throws Exception {
        // Allows at most 1500 rounds, each advancing the main looper clock by 20 ms: 1500 × 20 =
        // 30000 ms. done is checked before each round, so a condition already true costs no round.
        for (int i = 0; i < 1500 && !done.call(); i++) {
            run(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // done is asked once more, so a condition met in the last round still passes.
        assertTrue("timed out", done.call());
    }

    /** Starts the downloader and holds its worker thread, so that a cancel reaches it before the download it aims at. */
    static Looper holdDownloader() {
        Application app = RuntimeEnvironment.getApplication();
        // Starting the service with a cancel gets it created and its worker thread running, and
        // runStartedServices delivers that intent at once.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        runStartedServices();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The worker is found by its thread name. Pausing its looper queues everything posted
            // to it until the caller unpauses the returned looper.
            if (looper.getThread().getName().contains("FileDownloader")) {
                ShadowLooper.pauseLooper(looper);
                return looper;
            }
        }
        throw new AssertionError("no downloader");
    }

    /** Opens the screen as the system does: created, started, resumed and shown. */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        // Kept so reset() can pause, stop and destroy the screen.
        SCREENS.add(screen);
        return screen.get();
    }

    /** The screen's list laid out on a 480x800 display, as the system lays it out, and the view of that row. */
    static View row(Activity screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // A RecyclerView creates holders only for rows that fit after layout. The position must
        // therefore lie within the 800-pixel height, or findViewHolderForAdapterPosition gives
        // null and this throws.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Creates, starts, stops and ends each screen before its service connections answer (they answer on the main
     * looper), and checks that it leaves no binding behind.
     */
    static void assertStoppedEarlyUnbind(Intent... screens) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The count before any screen is the baseline each screen must return to.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        for (Intent intent : screens) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The main looper is not idled between these steps, so no service connection answers.
            // The screen has to unbind by its stop or destroy alone.
            Robolectric.buildActivity(cls, intent).create().start().stop().destroy();
            // The short class name labels a failure with the screen that left a binding.
            assertEquals(intent.getComponent().getShortClassName(), bound, shadowOf(app).getBoundServiceConnections().size());
        }
    }

    /** Has the audio service play track 1 of that podcast section's playlist, as the section's list would. */
    static void playSecondTrackOf(AudioService audio, String section) {
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        int[] arrays = new int[4];
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            // getIdentifier returns 0 for a missing array. For section Podcast15338 the names are
            // Podcast15338_track_files, _titles, _descriptions and _types.
            arrays[i] = res.getIdentifier(section + "_track_" + names[i], "array", app.getPackageName());
        }
        // For Podcast15338 the id becomes Podcast15338/podcast_playlist_500881_542811_15338, the
        // suffix being the section name after Podcast.
        String id = section + "/podcast_playlist_500881_542811_" + section.substring("Podcast".length());
        audio.setPlaylist(new Playlist.PlaylistBuilder(id, null).addTracks(app, arrays[0], arrays[1], arrays[2], arrays[3]).build());
        // The track index counts from 0, so 1 asks for the second track.
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        runStartedServices();
    }

    /** Ends the screens opened, then every service, so that the next test starts with none. */
    static void reset() {
        // Screens end before services, so their unbinding runs while the services still exist.
        for (ActivityController<?> screen : SCREENS) {
            screen.pause().stop().destroy();
        }
        SCREENS.clear();
        for (ServiceController<? extends Service> controller : SERVICES.values()) {
            controller.destroy();
        }
        SERVICES.clear();
        // With BOUND emptied, start intents that matched an old binding are delivered again in the
        // next test.
        BOUND.clear();
    }

    private static Service service(String className) {
        ServiceController<? extends Service> controller = SERVICES.get(className);
        if (controller == null) {
            try {
                // create() runs onCreate once; later lookups return this same instance until
                // reset().
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                // Wrapped in an unchecked exception so callers need not declare it.
                throw new IllegalStateException(e);
            }
            SERVICES.put(className, controller);
        }
        return controller.get();
    }
}
