/*
 * Speaks the text once the text-to-speech engine has initialized, but only if the panel is still
 * showing and this view is still the one being spoken.
 */
package app.lorrevel.ui2;

import android.speech.tts.TextToSpeech;
import android.widget.TextView;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final AiTutorPanel owner;
    public final TextView view;
    public final String text;

    public TtsInitListener(AiTutorPanel owner, TextView view, String text) {
        this.owner = owner;
        this.view = view;
        this.text = text;
    }

    @Override
    public final void onInit(int status) {
        // Status 0 is TextToSpeech.SUCCESS; queue mode 0 is QUEUE_FLUSH.
        if (status == 0 && owner.isPanelShowing() && owner.speakingView == view) {
            TextToSpeech activeTts = owner.tts;
            if (activeTts != null) {
                activeTts.speak(text, 0, null, "ai-answer");
            }
        }
    }
}
