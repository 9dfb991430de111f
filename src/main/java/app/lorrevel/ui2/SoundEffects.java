/*
 * Sound cue player whose state all sits in static fields, including one SoundPool that is built on
 * first use. load creates the pool once and loads one sound per AnswerResult into soundIds. play
 * checks the ringer mode and several time windows and records the cue and time. It then plays the
 * sound only if its id is in mutedIds, stopping the previous stream first. Both methods are
 * synchronized.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;

public final class SoundEffects {
    public static AnswerResult currentCue;
    public static SoundPool soundPool;
    public static Long rewardTime;
    public static int streamId;
    public static final SoundEffects instance;
    public static final HashMap soundIds;
    public static AnswerResult pendingCue;
    public static long lastPlayTime;
    public static final HashSet mutedIds;

    static {
        instance = new SoundEffects();
        soundIds = new HashMap<>();
        mutedIds = new HashSet<>();
    }

    public final synchronized void load(final Context context) {
        final int n = 1;
        // Once a pool exists, later calls return at once, so soundIds is filled only by the first
        // successful call.
        if (SoundEffects.soundPool != null) {
            return;
        }
        // The application context is used so the pool does not keep a reference to the calling
        // activity.
        final Context applicationContext = context.getApplicationContext();
        // One stream at a time; usage 13 is USAGE_ASSISTANCE_SONIFICATION and content type 4 is
        // CONTENT_TYPE_SONIFICATION.
        final SoundPool build = new SoundPool.Builder().setMaxStreams(n).setAudioAttributes(new AudioAttributes.Builder().setUsage(13).setContentType(4).build()).build();
        build.setOnLoadCompleteListener(new SoundLoadListener(applicationContext));
        final kotlin.enums.EnumEntries entries = AnswerResult.getEntries();
        final java.util.Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            final AnswerResult answerResult = (AnswerResult) iterator.next();
            // load returns a sample id at once, while the sample finishes loading later and
            // SoundLoadListener is told when it does.
            SoundEffects.soundIds.put(answerResult, build.load(applicationContext, answerResult.soundRes, 1));
        }
        SoundEffects.soundPool = build;
    }

    public final synchronized void play(final Context context, final AnswerResult answerResult) {
        final AudioManager audioManager = context.getSystemService(AudioManager.class);
        // Ringer mode 2 is RINGER_MODE_NORMAL; in silent or vibrate mode nothing plays and no
        // state changes.
        final boolean b = audioManager != null && audioManager.getRingerMode() == 2;
        if (!b) {
            return;
        }
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        final long n = elapsedRealtime - SoundEffects.lastPlayTime;
        final AnswerResult currentCue = SoundEffects.currentCue;
        int cue_TAP;
        // The same cue played again is dropped within 90 ms for TAP and within 300 ms for any
        // other cue; for example, a second CORRECT 200 ms after the first is dropped.
        if (answerResult == AnswerResult.TAP) {
            cue_TAP = 90;
        }
        else {
            cue_TAP = 300;
        }
        if (answerResult == currentCue && n < cue_TAP) {
            return;
        }
        final AnswerResult current_PENDING = SoundEffects.currentCue;
        final AnswerResult cue_CORRECT = AnswerResult.CORRECT;
        boolean b2;
        // b2 is true when the last recorded cue was CORRECT, WRONG or REWARD.
        if (current_PENDING != cue_CORRECT && SoundEffects.currentCue != AnswerResult.WRONG && SoundEffects.currentCue != AnswerResult.REWARD) {
            b2 = false;
        }
        else {
            b2 = true;
        }
        final AnswerResult answerResult2 = AnswerResult.TAP;
        // TAP and LEVEL are dropped within 450 ms of such a result cue, because a new play would
        // stop the result sound's stream.
        if (answerResult == answerResult2 || answerResult == AnswerResult.LEVEL) {
            final boolean b3 = b2;
            if (b3) {
                final long long1 = n;
                final boolean b4 = long1 < 450L;
                if (b4) {
                    return;
                }
            }
        }
        // ENERGY is dropped within 1600 ms of the last REWARD; for example, REWARD at 10000 and
        // ENERGY at 11200 gives 1200, which is below 1600.
        if (answerResult == AnswerResult.ENERGY) {
            final Long rewardTime = SoundEffects.rewardTime;
            if (rewardTime != null) {
                final long long3 = elapsedRealtime - rewardTime;
                final boolean b5 = long3 < 1600L;
                if (b5) {
                    return;
                }
            }
        }
        if (answerResult == AnswerResult.REWARD) {
            SoundEffects.rewardTime = elapsedRealtime;
        }
        // The cue and time are recorded before it is known whether the sound plays, so a pending
        // cue still counts for the time windows above.
        SoundEffects.currentCue = answerResult;
        SoundEffects.lastPlayTime = elapsedRealtime;
        // Does nothing after the first call, and builds the pool when play comes before any load.
        this.load(context);
        final SoundPool soundPool = SoundEffects.soundPool;
        if (soundPool == null) {
            return;
        }
        final Integer n2 = (Integer) SoundEffects.soundIds.get(answerResult);
        if (n2 == null) {
            return;
        }
        final int intValue = n2;
        // A sound whose id is not in mutedIds yet stays pending and is not played now.
        if (SoundEffects.mutedIds.contains(n2)) {
            SoundEffects.pendingCue = null;
        }
        else {
            SoundEffects.pendingCue = answerResult;
        }
        if (SoundEffects.pendingCue != null) {
            return;
        }
        // streamId 0 means nothing has played yet, or the last play returned 0; otherwise the
        // previous stream is stopped before the new one starts.
        if (SoundEffects.streamId != 0) {
            soundPool.stop(SoundEffects.streamId);
        }
        final float b6 = answerResult.volume;
        // Both channels use the cue's volume, with priority 1, no loop and normal rate.
        SoundEffects.streamId = soundPool.play(intValue, b6, b6, 1, 0, 1.0f);
    }
}
