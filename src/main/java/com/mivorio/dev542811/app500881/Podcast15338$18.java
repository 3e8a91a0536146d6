package com.mivorio.dev542811.app500881;

import android.widget.Toast;

final class Podcast15338$18 implements Runnable {
    final Podcast15338 this$0;

    Podcast15338$18(Podcast15338 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The toast replaces the removed dialog 3.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
