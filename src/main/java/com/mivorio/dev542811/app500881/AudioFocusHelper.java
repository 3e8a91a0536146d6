package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    AudioFocusListener focusListener;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = listener;
    }

    /**
     * Abandons the audio focus held by this helper.
     *
     * @return Boolean indicating whether the focus was abandoned successfully.
     */
    public boolean abandonFocus() {
        // abandonAudioFocus returns AUDIOFOCUS_REQUEST_GRANTED on success.
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this));
    }

    /**
     * Requests audio focus for the music stream from the system's audio manager.
     *
     * @param duration The focus gain type, one of {@code AudioManager.AUDIOFOCUS_GAIN_*}
     * @return Boolean indicating whether the focus request was granted.
     */
    public boolean requestFocus(int duration) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, duration)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * A null request returns false without calling the audio manager. A delayed grant counts as
     * success, because focus arrives later through onAudioFocusChange.
     */
    public boolean requestFocusRequest(AudioFocusRequest request) {
        boolean result = false;
        if (request != null) {
            int requestStatus = audioManager.requestAudioFocus(request);
            result = requestStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    || requestStatus == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        return result;
    }

    public boolean abandonFocusRequest(AudioFocusRequest request) {
        // A null request returns false. Only a GRANTED result counts as abandoned.
        return (request != null) && (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(request));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Prevent further processing if no listener is attached
        if (focusListener == null) {
            return;
        }

        // Any other focus change value is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusListener.onFocusGained();
                break;

            // A transient loss that allows ducking
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusListener.onFocusLost(true);
                break;

            // Focus lost without the option to duck
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusListener.onFocusLost(false);
                break;
        }
    }
}
