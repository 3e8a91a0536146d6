package com.mivorio.dev542811.app500881;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the feed tests: runs the services the screens start, and waits for loaders. */
final class Feeds {

    private Feeds() {
    }

    /** Runs every service started so far, as the system would, and delivers what they post. */
    static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    @SuppressWarnings("unchecked")
    static void runService(Intent intent) throws Exception {
        Class<? extends android.app.IntentService> cls =
                (Class<? extends android.app.IntentService>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (ten seconds at most) until the condition holds, letting the loaders' threads finish. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }
}
