/*
 * Routes one View click to one of several unrelated actions, picked by the kind given at
 * construction. The target is cast to the type that kind's branch expects, so a kind paired with
 * the wrong target fails with ClassCastException only when the view is clicked. Kinds 0 and 5
 * dismiss their target, 1 finishes an image picker, 3 runs a gate task, 7 toggles voice input, 8
 * opens a parent password dialog from an accessibility service and 9 runs the scratchpad host's
 * removal action. Any other kind toggles a showcase's sound setting.
 */
package app.lorrevel.ui2;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.velbetra.android.lorrevel.PermissionSetupActivity;
import app.velbetra.android.lorrevel.QuizActivity;

import cn.zilvbaoapp.android.R;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Object the click acts on; its runtime type must match what the branch for getKind casts it
     * to.
     */
    public final Object getTarget;

    /**
     * Selects the branch in onClick; values with no case of their own, such as 2, 4 or 6, fall
     * through to the sound toggle.
     */
    public final int getKind;

    @Override
    public final void onClick(View v) {
        switch (getKind) {
            case 0:
                ((AlertDialog) getTarget).dismiss();
                return;
            case 1:
                ((ImagePickerDialog) getTarget).finishWithUri(null);
                return;
            case 3: {
                final GateTask action = (GateTask) getTarget;
                final int initialStep = PermissionSetupActivity.initialStep;
                action.invoke();
                return;
            }
            case 5:
                ((ImagePreviewOverlay) getTarget).dismiss();
                return;
            case 7: {
                // Voice button: stop an active recognizer, or start one once on-device
                // recognition and the mic permission are available.
                final VoiceInput voiceInput = (VoiceInput) getTarget;
                Context context = voiceInput.context;
                // When canStart() is false the click does nothing.
                if (voiceInput.canStart()) {
                    final SpeechRecognizer speechRecognizer = voiceInput.recognizer;
                    // A non-null recognizer means a session exists, so this click stops it instead
                    // of starting another.
                    if (speechRecognizer != null) {
                        // The processing flag blocks repeated stops while one is pending, and it
                        // is set before stopListening so the button state already shows it.
                        if (!voiceInput.processing) {
                            voiceInput.processing = true;
                            voiceInput.updateButtonState();
                            Object stopResult;
                            try {
                                speechRecognizer.stopListening();
                                stopResult = kotlin.Unit.INSTANCE;
                            } catch (Throwable e) {
                                stopResult = a.a_2.k(e);
                            }
                            // When this check on the stop attempt's result gives non-null, the
                            // session is cancelled with the unavailable message.
                            if (c1.e_2.a(stopResult) != null) {
                                voiceInput.cancelWithMessage(R.string.lorrevel_answer_voice_unavailable);
                            }
                        }
                    } else {
                        // isOnDeviceRecognitionAvailable exists only from API 31, so older devices
                        // go straight to the unsupported toast.
                        if (Build.VERSION.SDK_INT >= 31) {
                            Object available;
                            try {
                                available = SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
                            } catch (Throwable e) {
                                available = a.a_2.k(e);
                            }
                            // A Result.Failure value from the catch branch is read as false, so a
                            // throwing check counts as unavailable.
                            if ((Boolean) (available instanceof kotlin.Result.Failure ? Boolean.FALSE : available)) {
                                // A result of 0 starts listening at once; otherwise the request
                                // goes through the gate, or shows a toast when there is no gate.
                                if (i0.k_2.n(context, "android.permission.RECORD_AUDIO") == 0) {
                                    voiceInput.startListening();
                                    return;
                                }
                                kotlin.jvm.functions.Function1 gate = voiceInput.gate;
                                if (gate == null) {
                                    voiceInput.showToast(R.string.lorrevel_answer_voice_permission);
                                    return;
                                }
                                // The gate receives a callback bound to VoiceInput's start()
                                // method, so it can begin listening later.
                                gate.invoke(new ActivityCallbackAction(0, voiceInput, VoiceInput.class, "start", "start()V", 0, 0, 6));
                                return;
                            }
                        }
                        // Reached below API 31 or when on-device recognition is reported
                        // unavailable.
                        voiceInput.showToast(R.string.lorrevel_answer_voice_unsupported);
                    }
                }
                return;
            }
            case 8: {
                // Parent password prompt shown as an accessibility overlay.
                final LorreVelOverlay overlay = (LorreVelOverlay) getTarget;
                AccessibilityService service = overlay.getService();
                // An existing dialog means the prompt is already open, so repeated clicks do
                // nothing; the dismiss listener clears the field to allow the next prompt.
                if (overlay.dialog == null) {
                    final VoiceInput answerInput = overlay.getAnswerInput();
                    if (answerInput != null) {
                        // Any running recognition is cancelled before the prompt takes focus.
                        answerInput.cancelRecognition();
                    }
                    TextView passwordInput = new EditText(service);
                    passwordInput.setHint("请输入家长密码");
                    // 129 combines the text class with the password variation, so typed characters
                    // are masked.
                    passwordInput.setInputType(129);
                    AlertDialog dialog = new AlertDialog.Builder(service).setTitle("家长验证")
                            .setView(passwordInput).setNegativeButton("取消", null)
                            .setPositiveButton("确认", null).create();
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // 2032 is the accessibility overlay window type, which lets a dialog built
                        // on a service context be shown without an activity.
                        window.setType(2032);
                    }
                    dialog.setOnDismissListener(d -> overlay.dialog = null);
                    overlay.dialog = dialog;
                    dialog.show();
                    // getButton(-1) returns the positive button only after show(); replacing its
                    // click listener also stops the dialog from closing by itself on confirm.
                    dialog.getButton(-1).setOnClickListener(new UiClickListener(overlay, passwordInput, dialog, 3));
                }
                return;
            }
            case 9: {
                // A null client makes the click a no-op.
                final RemoveOverlayAction destroy = (RemoveOverlayAction) ((ScratchpadHost) getTarget).client;
                if (destroy != null) {
                    destroy.invoke();
                }
                return;
            }
            default: {
                final FeatureShowcaseView showcaseView = (FeatureShowcaseView) getTarget;
                // Flips the flag first, so the icon and description below are built from the new
                // value.
                showcaseView.soundOn ^= true;
                final ImageView icon = showcaseView.soundToggle;
                icon.setImageDrawable(new VolumeIconDrawable(showcaseView, showcaseView.soundOn));
                icon.setContentDescription(showcaseView.soundOn ? "打开音效" : "关闭音效");
                return;
            }
        }
    }

    public ActionClickListener2(int kind, Object target) {
        this.getKind = kind;
        this.getTarget = target;
    }

}
