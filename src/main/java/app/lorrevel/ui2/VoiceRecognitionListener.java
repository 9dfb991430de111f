package app.lorrevel.ui2;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import java.util.ArrayList;

import cn.zilvbaoapp.android.R;

/**
 * Listens to one recognizer of a VoiceInput. Events from a recognizer the input no longer holds
 * are ignored. The recognized text goes into the answer field at the cursor.
 */
public final class VoiceRecognitionListener implements RecognitionListener {
    public final VoiceInput input;
    public final SpeechRecognizer recognizer;

    public VoiceRecognitionListener(VoiceInput input, SpeechRecognizer recognizer) {
        this.input = input;
        this.recognizer = recognizer;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        if (this.input.recognizer != this.recognizer) {
            return;
        }
        // Between the end of speech and the result the button shows the processing label.
        this.input.processing = true;
        this.input.updateButtonState();
    }

    @Override
    public void onError(int error) {
        if (this.input.recognizer != this.recognizer) {
            return;
        }
        // No match and silence ask the child to speak again; anything else means the service failed.
        boolean noMatch = error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
        this.input.cancelWithMessage(noMatch ? R.string.lorrevel_answer_voice_no_match : R.string.lorrevel_answer_voice_unavailable);
    }

    @Override
    public void onResults(Bundle results) {
        if (this.input.recognizer != this.recognizer) {
            return;
        }
        ArrayList<String> matches = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        String text = matches == null || matches.isEmpty() ? null : matches.get(0);
        if (text == null || text.trim().isEmpty()) {
            this.input.cancelWithMessage(R.string.lorrevel_answer_voice_no_match);
            return;
        }
        this.input.cancelRecognition();
        EditText field = this.input.editText;
        int start = Math.max(field.getSelectionStart(), 0);
        int end = Math.max(field.getSelectionEnd(), 0);
        field.getText().replace(Math.min(start, end), Math.max(start, end), text.trim());
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
