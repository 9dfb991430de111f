/*
 * Adds a mic button next to an EditText and runs on-device speech recognition in Simplified
 * Chinese. A non-null recognizer means a session is in progress. startListening creates the
 * recognizer, hides the keyboard and arms a 20-second timeout on the button. cancelRecognition
 * removes that timeout, releases the recognizer and resets the button. The button's colors and
 * content description always follow the recognizer and processing fields through
 * updateButtonState, and errors end in a toast only while input is still allowed.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.zilvbaoapp.android.R;

import java.util.Locale;

import monitor.DispatchTask;
import kotlin.jvm.internal.Intrinsics;

public final class VoiceInput {
    public final Context context;
    public final EditText editText;
    /**
     * Checked on each attempt, so the caller can turn voice input off without removing the button.
     */
    public final kotlin.jvm.functions.Function0 enabledCheck;
    public final kotlin.jvm.functions.Function1 gate;
    public final ImageView micButton;
    /**
     * Changes only the content description; cancelRecognition clears it.
     */
    public boolean processing;
    /**
     * Posted on micButton, so removeCallbacks on the same view cancels it.
     */
    public final DispatchTask timeoutRunnable = new DispatchTask(17, this);
    /**
     * Null when idle; startListening refuses to start while this is set, so only one session runs
     * at a time.
     */
    public SpeechRecognizer recognizer = null;

    public VoiceInput(LinearLayout linearLayout, EditText editText, kotlin.jvm.functions.Function0 enabledCheck, kotlin.jvm.functions.Function1 voiceResultHandler) {
        this.editText = editText;
        this.enabledCheck = enabledCheck;
        this.gate = voiceResultHandler;
        Context context = editText.getContext();
        this.context = context;
        ImageView imageView = new ImageView(context);
        this.micButton = imageView;
        // A 48 dp square; at density 3 that is 144 px, with a start margin of 144 / 8 = 18 px.
        int applyDimension = (int) (48 * context.getResources().getDisplayMetrics().density);
        imageView.setImageResource(R.drawable.qg_ic_mic);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setFocusable(true);
        imageView.setOnClickListener(new ActionClickListener2(7, this));
        // Called before the button is added, so its first appearance already shows the idle state.
        updateButtonState();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(applyDimension, applyDimension);
        layoutParams.setMarginStart(applyDimension / 8);
        linearLayout.addView(imageView, layoutParams);
    }

    public final void cancelRecognition() {
        // The timeout is removed even when no recognizer exists, so a pending one cannot fire
        // after the session ends.
        this.micButton.removeCallbacks(this.timeoutRunnable);
        SpeechRecognizer speechRecognizer = this.recognizer;
        if (speechRecognizer == null) {
            return;
        }
        // Fields are cleared before destroy, so the state is already idle even if destroy throws.
        this.recognizer = null;
        this.processing = false;
        try {
            speechRecognizer.destroy();
        } catch (Throwable th) {
            a.a_2.k(th);
        }
        updateButtonState();
    }

    public final boolean canStart() {
        // All three must hold: the field is attached, it is enabled, and the caller's check
        // returns true.
        return this.editText.isAttachedToWindow() && this.editText.isEnabled() && ((Boolean) this.enabledCheck.invoke()).booleanValue();
    }

    public final void cancelWithMessage(int i) {
        cancelRecognition();
        // The message is shown only if input is still usable, so no toast appears after the screen
        // has gone or input was disabled.
        if (canStart()) {
            showToast(i);
        }
    }

    public final void showToast(int i) {
        Context context = this.context;
        Intrinsics.checkNotNullExpressionValue(context, "context");
        String string = context.getString(i);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        GateHelpers.showToast(context, string, false);
    }

    public final void startListening() {
        // createOnDeviceSpeechRecognizer exists only from API 31, so on older devices this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= 31 && canStart() && this.recognizer == null) {
            Object obj;
            try {
                SpeechRecognizer createOnDeviceSpeechRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this.context);
                Intrinsics.checkNotNullExpressionValue(createOnDeviceSpeechRecognizer, "createOnDeviceSpeechRecognizer(...)");
                // The recognizer is stored before the listener and the timeout are set up, so a
                // failure in a later step is still cleaned up by cancelRecognition.
                this.recognizer = createOnDeviceSpeechRecognizer;
                createOnDeviceSpeechRecognizer.setRecognitionListener(new VoiceRecognitionListener(this, createOnDeviceSpeechRecognizer));
                androidx.core.view.WindowInsetsControllerCompat insetsController = androidx.core.view.ViewCompat.getWindowInsetsController(this.editText);
                if (insetsController != null) {
                    insetsController.hide(androidx.core.view.WindowInsetsCompat.Type.ime());
                }
                updateButtonState();
                // If no result ends the session within 20 seconds, timeoutRunnable runs on the
                // button's handler.
                this.micButton.postDelayed(this.timeoutRunnable, 20000L);
                // Requests one free-form result in Simplified Chinese.
                createOnDeviceSpeechRecognizer.startListening(new Intent("android.speech.action.RECOGNIZE_SPEECH").putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form").putExtra("android.speech.extra.LANGUAGE", Locale.SIMPLIFIED_CHINESE.toLanguageTag()).putExtra("android.speech.extra.MAX_RESULTS", 1));
                obj = kotlin.Unit.INSTANCE;
            } catch (Throwable th) {
                obj = a.a_2.k(th);
            }
            // A non-null c1.e_2.a result for the caught outcome cancels the session and shows the
            // voice-unavailable message.
            if (c1.e_2.a(obj) != null) {
                cancelWithMessage(R.string.lorrevel_answer_voice_unavailable);
            }
        }
    }

    public final void updateButtonState() {
        boolean z;
        if (this.recognizer != null) {
            z = true;
        } else {
            z = false;
        }
        // Tint -1 while listening and systemBlueDark when idle.
        this.micButton.setImageTintList(ColorStateList.valueOf(z ? -1 : ColorPalette.systemBlueDark));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(1);
        gradientDrawable.setColor(z ? ColorPalette.rose600 : ColorPalette.slate50);
        this.micButton.setBackground(gradientDrawable);
        // Processing takes priority over listening, and listening over idle, when the description
        // is chosen.
        this.micButton.setContentDescription(this.context.getString(this.processing ? R.string.lorrevel_answer_voice_processing : z ? R.string.lorrevel_answer_voice_stop : R.string.lorrevel_answer_voice_start));
    }
}
