/*
 * Reacts to audio focus changes: on permanent loss (-1) or transient loss (-2) it makes one call
 * on the shared logger. Every other change, including gain and duck-only loss, does nothing.
 */
package app.lorrevel.ui2;

import android.media.AudioManager;

import androidx.lifecycle.o0_2;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public AudioFocusListener() {
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int i) {
        if (i == -2 || i == -1) {
            o0_2 dispatcher = i2.AppLog.logger;
            // fails fast if the shared dispatcher is not set
            dispatcher.getClass();
            o0_2.m(new Object[0]);
        }
    }
}
