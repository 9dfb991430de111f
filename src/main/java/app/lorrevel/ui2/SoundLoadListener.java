/*
 * Called by a SoundPool when a sample finishes loading. Under the SoundEffects lock, it records
 * the loaded id and, if that sample is the cue waiting to play, plays it now. It shares mutedIds,
 * pendingCue, soundIds, lastPlayTime and streamId with SoundEffects, so changes to them must
 * happen while holding the lock on SoundEffects.instance.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final Context context;

    public SoundLoadListener(Context context) {
        this.context = context;
    }

    @Override // android.media.SoundPool.OnLoadCompleteListener
    public final void onLoadComplete(SoundPool soundPool, int i, int i2) {
        Context context = this.context;
        synchronized (SoundEffects.instance) {
            // Status 0 means the load succeeded; failed loads are not recorded, and a waiting cue
            // stays pending.
            if (i2 == 0) {
                SoundEffects.mutedIds.add(i);
                AnswerResult answerResult = SoundEffects.pendingCue;
                if (answerResult != null) {
                    Integer num = (Integer) SoundEffects.soundIds.get(answerResult);
                    // Only the sample mapped to the pending answer result triggers playback; loads
                    // of other samples leave it waiting.
                    if (num != null && num.intValue() == i) {
                        // Cleared before the time and ringer checks, so a late or silenced cue is
                        // dropped, not retried.
                        SoundEffects.pendingCue = null;
                        // Play the cue only if it was requested recently and the ringer is in normal mode.
                        if (SystemClock.elapsedRealtime() - SoundEffects.lastPlayTime < 500L) {
                            // For example, a request 300 ms before loading finished plays, while
                            // one 600 ms before is dropped.
                            Intrinsics.checkNotNull(context);
                            AudioManager audioManager = context.getSystemService(AudioManager.class);
                            if (audioManager != null && audioManager.getRingerMode() == 2) {
                                Intrinsics.checkNotNull(soundPool);
                                int i3 = SoundEffects.streamId;
                                // Any stream still playing is stopped first so cues never overlap;
                                // 0 means none was recorded.
                                if (i3 != 0) {
                                    soundPool.stop(i3);
                                }
                                float volume = answerResult.volume;
                                // Priority 1, no loop and normal rate; the new stream id is kept
                                // so the next cue can stop it.
                                SoundEffects.streamId = soundPool.play(i, volume, volume, 1, 0, 1.0f);
                            }
                        }
                    }
                }
            }
        }
    }
}
