package app.lorrevel.ui2;

import android.media.AudioManager;

import events.EventDispatcher;
import registry.DispatcherRegistry;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public AudioFocusListener() {
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int i) {
        // -1 is AUDIOFOCUS_LOSS and -2 is AUDIOFOCUS_LOSS_TRANSIENT. Gains and ducking (-3) are
        // ignored.
        if (i == -2 || i == -1) {
            EventDispatcher dispatcher = DispatcherRegistry.dispatcher;
            // fails fast if the shared dispatcher is not set
            dispatcher.getClass();
            EventDispatcher.dispatch(new Object[0]);
        }
    }
}
