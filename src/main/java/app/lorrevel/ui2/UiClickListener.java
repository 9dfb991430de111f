/*
 * A click handler whose behaviour is picked by mode, with the three object fields cast to the
 * types each mode needs. Mode 0 speaks text through the AiTutorPanel's TextToSpeech and creates
 * the engine on first use. Mode 1 takes a camera picture for ImagePickerDialog, and mode 2 asks
 * FeedbackActivity for authentication before an ActionTask runs. Mode 3 checks a PIN from the
 * overlay's dialog, and any other mode shows panel content in the overlay. The three-argument
 * constructor fixes mode 1, while the four-argument one takes any mode.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.Camera;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.velbetra.android.lorrevel.FeedbackActivity;

import java.util.List;

public final class UiClickListener implements View.OnClickListener {

    public final int mode;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;

    /**
     * primary is the dialog, secondary the button and tertiary the status view, matching the casts
     * in case 1.
     */
    public UiClickListener(Button button, TextView textView, ImagePickerDialog imagePickerDialog) {
        this.mode = 1;
        this.primary = imagePickerDialog;
        this.secondary = button;
        this.tertiary = textView;
    }

    @Override
    public final void onClick(View view) {
        int currentMode = this.mode;
        Object third = this.tertiary;
        Object second = this.secondary;
        Object first = this.primary;
        switch (currentMode) {
            case 0: {
                AiTutorPanel aiTutorPanel = (AiTutorPanel) first;
                TextView textView = (TextView) third;
                String text = (String) second;
                // speakingView is updated on every click, even before the engine exists.
                aiTutorPanel.speakingView = textView;
                TextToSpeech textToSpeech = aiTutorPanel.tts;
                if (textToSpeech != null) {
                    // 0 is TextToSpeech.QUEUE_FLUSH, which drops anything already queued.
                    // "ai-answer" is passed as the utterance id.
                    textToSpeech.speak(text, 0, null, "ai-answer");
                } else {
                    // With no engine yet, one is created on the application context, and
                    // TtsInitListener receives the view and the text. Nothing is spoken directly
                    // in this call.
                    aiTutorPanel.tts = new TextToSpeech(aiTutorPanel.host.getApplicationContext(), new TtsInitListener(aiTutorPanel, textView, text));
                }
                return;
            }
            case 1: {
                ImagePickerDialog imagePickerDialog = (ImagePickerDialog) first;
                Button button = (Button) second;
                TextView statusView = (TextView) third;
                // pending and the disabled button block repeat clicks while a picture is in
                // flight. This code resets them only on a synchronous failure. Otherwise
                // CameraPictureCallback receives the button, the status view and the dialog.
                if (!imagePickerDialog.pending) {
                    imagePickerDialog.pending = true;
                    button.setEnabled(false);
                    Object result;
                    try {
                        Camera camera = imagePickerDialog.camera;
                        if (camera == null) {
                            // A missing camera is thrown and caught below, so it follows the same
                            // failure path as a throwing takePicture.
                            throw new IllegalStateException("相机尚未就绪");
                        }
                        camera.takePicture(null, null, new CameraPictureCallback(button, statusView, imagePickerDialog));
                        result = kotlin.Unit.INSTANCE;
                    } catch (Throwable th) {
                        result = a.a_2.k(th);
                    }
                    if (c1.e_2.a(result) != null) {
                        statusView.setText("拍照失败，请重试");
                        imagePickerDialog.pending = false;
                        button.setEnabled(true);
                    }
                }
                return;
            }
            case 2: {
                GateActivityBase feedbackActivity = (FeedbackActivity) first;
                List list = (List) third;
                Button button = (Button) second;
                int noReasonIndex = FeedbackActivity.STABILITY;
                // requireAuthThen receives an ActionTask in mode 4 that carries the activity, the
                // list and the button.
                feedbackActivity.requireAuthThen((kotlin.jvm.functions.Function0) new ActionTask(feedbackActivity, list, button, 4));
                return;
            }
            case 3: {
                LorreVelOverlay lorreVelOverlay = (LorreVelOverlay) first;
                EditText editText = (EditText) third;
                Dialog dialog = (AlertDialog) second;
                LorreVel lorreVel = lorreVelOverlay.settings;
                String pin = editText.getText().toString();
                // A wrong PIN leaves the dialog open and puts pinErrorMessage on the field as its
                // error.
                if (lorreVel.verifyPin(pin)) {
                    // The profile update is applied while holding the lorreVel lock.
                    synchronized (lorreVel) {
                        lorreVel.updateState(new ProfileUpdater(lorreVel, 4));
                    }
                    dialog.dismiss();
                    // After the dialog closes, dismissRunnable is posted to mainHandler instead of
                    // being run inline.
                    lorreVelOverlay.mainHandler.post(lorreVelOverlay.dismissRunnable);
                } else {
                    editText.setError(lorreVel.pinErrorMessage());
                }
                return;
            }
            default: {
                LorreVelOverlay lorreVelOverlay = (LorreVelOverlay) first;
                LinearLayout linearLayout = (LinearLayout) third;
                DownsampledBitmap panelContent = (DownsampledBitmap) second;
                FrameLayout frameLayout = lorreVelOverlay.getOverlayView();
                // When the overlay has no view, the click does nothing.
                if (frameLayout != null) {
                    lorreVelOverlay.getTaskQueue().show(frameLayout, linearLayout, panelContent, null);
                }
                return;
            }
        }
    }

    /**
     * The parameter order is primary, tertiary, secondary, unlike the field order, so callers must
     * pass the arguments in this order.
     */
    public UiClickListener(Object primary, Object tertiary, Object secondary, int mode) {
        this.mode = mode;
        this.primary = primary;
        this.tertiary = tertiary;
        this.secondary = secondary;
    }
}
