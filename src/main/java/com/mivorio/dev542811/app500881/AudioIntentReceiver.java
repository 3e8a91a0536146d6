/*
 * Accepts broadcast intents but takes no action, since its onReceive body is empty.
 */
package com.mivorio.dev542811.app500881;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
