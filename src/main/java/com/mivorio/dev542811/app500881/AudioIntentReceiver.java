package com.mivorio.dev542811.app500881;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Turns the headset's media buttons and the "audio becoming noisy" broadcast (headphones
 * unplugged) into AudioService actions. AudioService registers it while it runs.
 */
public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            action = AudioService.ACTION_PAUSE;
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
                return;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    AudioService service = AudioService.instance;
                    action = service != null && service.isPlaying() ? AudioService.ACTION_PAUSE : AudioService.ACTION_PLAY;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = AudioService.ACTION_PLAY;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = AudioService.ACTION_PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = AudioService.ACTION_STOP;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = AudioService.ACTION_NEXT;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = AudioService.ACTION_PREVIOUS;
                    break;
            }
        }
        // Only a running service has a playlist to act on.
        if (action != null && AudioService.instance != null)
            context.startService(new Intent(action, null, context, AudioService.class));
    }
}
