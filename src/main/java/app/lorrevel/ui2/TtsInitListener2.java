/*
 * Finishes setting up a question speaker once its TextToSpeech engine reports init. On failure it
 * drops any queued text and signals the speaker's callback. On success it marks the speaker ready,
 * sets Simplified Chinese, optionally sets audio attributes, and speaks the text queued before the
 * engine was ready.
 */
package app.lorrevel.ui2;

import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public final class TtsInitListener2 implements TextToSpeech.OnInitListener {
    public final QuestionSpeaker owner;

    public TtsInitListener2(QuestionSpeaker questionSpeaker) {
        this.owner = questionSpeaker;
    }

    @Override // android.speech.tts.TextToSpeech.OnInitListener
    public final void onInit(int i) {
        QuestionSpeaker questionSpeaker = this.owner;
        // Any status other than 0 (TextToSpeech.SUCCESS) counts as failure, so queued text is
        // discarded rather than spoken later.
        if (i != 0) {
            questionSpeaker.pendingText = null;
            questionSpeaker.callback.invoke();
            return;
        }
        questionSpeaker.ready = true;
        TextToSpeech textToSpeech = questionSpeaker.tts;
        if (textToSpeech != null) {
            textToSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
        }
        // When enabled, the output is tagged with usage 11 (accessibility assistance) and content
        // type 1 (speech).
        if (questionSpeaker.enabled) {
            TextToSpeech textToSpeech2 = questionSpeaker.tts;
            if (textToSpeech2 != null) {
                textToSpeech2.setAudioAttributes(new AudioAttributes.Builder().setUsage(11).setContentType(1).build());
            }
        }
        String str = questionSpeaker.pendingText;
        if (str != null) {
            TextToSpeech textToSpeech3 = questionSpeaker.tts;
            if (textToSpeech3 != null) {
                // Queue mode 0 flushes anything already queued; the utterance id "question" lets
                // progress listeners recognise it.
                textToSpeech3.speak(str, 0, null, "question");
            }
        }
        // Cleared after use so the queued text is spoken only once.
        questionSpeaker.pendingText = null;
    }
}
