/*
 * Speech recognition callbacks for an AiTutorPanel, tied to one SpeechRecognizer. Each handled
 * callback first checks that the panel's current recognizer is still this one, so events from a
 * replaced recognizer are ignored. While listening is false, the audio level scales the mic
 * button. Errors and results stop listening and, if the panel is showing, retry, prompt the user
 * or insert the recognized text.
 */
package app.lorrevel.ui2;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.View;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class SpeechListener implements RecognitionListener {
    public final AiTutorPanel owner;
    public final SpeechRecognizer recognizer;
    public final boolean restartOnError;

    public SpeechListener(AiTutorPanel aiTutorPanel, SpeechRecognizer speechRecognizer, boolean restartOnError) {
        this.owner = aiTutorPanel;
        this.recognizer = speechRecognizer;
        this.restartOnError = restartOnError;
    }

    @Override // android.speech.RecognitionListener
    public void onBeginningOfSpeech() {
    }

    @Override // android.speech.RecognitionListener
    public void onBufferReceived(byte[] buffer) {
    }

    @Override // android.speech.RecognitionListener
    public void onEvent(int eventType, Bundle bundle) {
    }

    @Override // android.speech.RecognitionListener
    public void onPartialResults(Bundle bundle) {
    }

    @Override // android.speech.RecognitionListener
    public void onEndOfSpeech() {
        // Once listening is set to true, onRmsChanged stops scaling the button.
        if (this.owner.recognizer == this.recognizer) {
            this.owner.listening = true;
        }
    }

    @Override // android.speech.RecognitionListener
    public void onRmsChanged(float rmsdB) {
        AiTutorPanel aiTutorPanel = this.owner;
        if (aiTutorPanel.recognizer != this.recognizer || this.owner.listening) {
            return;
        }
        // The level is clamped to 0..10 dB, giving a scale from 1.0 to 1.25. Example: 6 dB gives
        // 1.15, and a negative level gives 1.0.
        float scale = 1.0f + (RangesKt.coerceIn(rmsdB, 0.0f, 10.0f) / 40.0f);
        View view = this.owner.micButton;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("micButton");
            throw null;
        }
        view.setScaleX(scale);
        View micButton = this.owner.micButton;
        if (micButton != null) {
            // Copies X into Y so the button scales evenly; an unset micButton throws instead.
            micButton.setScaleY(micButton.getScaleX());
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("micButton");
            throw null;
        }
    }

    @Override // android.speech.RecognitionListener
    public void onReadyForSpeech(Bundle bundle) {
    }

    @Override // android.speech.RecognitionListener
    public void onError(int error) {
        if (this.owner.recognizer == this.recognizer) {
            AiTutorPanel aiTutorPanel = this.owner;
            aiTutorPanel.stopListening();
            if (this.owner.isPanelShowing()) {
                // Codes 6 and 7 are SpeechRecognizer.ERROR_SPEECH_TIMEOUT and ERROR_NO_MATCH. They
                // only show a toast asking the user to speak again, with no restart. Other errors
                // restart the recognizer when restartOnError is set, and otherwise go back through
                // startVoiceInput.
                if (error == 6 || error == 7) {
                    GateHelpers.showToast(this.owner.host, "没听清，请再说一次", false);
                } else if (this.restartOnError) {
                    this.owner.startRecognizer(false, false);
                } else {
                    this.owner.startVoiceInput();
                }
            }
        }
    }

    @Override // android.speech.RecognitionListener
    public void onResults(Bundle bundle) {
        if (this.owner.recognizer == this.recognizer) {
            AiTutorPanel aiTutorPanel = this.owner;
            aiTutorPanel.stopListening();
            if (this.owner.isPanelShowing()) {
                AiTutorPanel panel = this.owner;
                // A missing bundle or results_recognition list passes null to insertText;
                // otherwise d1.k_2.k0 is applied to the list.
                ArrayList<String> results = bundle != null ? bundle.getStringArrayList("results_recognition") : null;
                panel.insertText(results != null ? (String) d1.k_2.k0(results) : null);
            }
        }
    }
}
