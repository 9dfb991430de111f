/*
 * Reads question text aloud through Android TextToSpeech. speakQuestion rewrites math markup into
 * speakable text, or uses a fixed phrase when y1.i_2.q0(text) is true. It speaks at once when the
 * engine is ready; otherwise it keeps the text as pending and creates the engine with a
 * TtsInitListener2 for this instance. stop clears the pending text, halts and shuts down the
 * engine and drops it, so the next speakQuestion call starts a new one.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.regex.Pattern;
import kotlin.jvm.internal.Intrinsics;

public final class QuestionSpeaker {
   public final Context context;
   public final boolean enabled;
   public final kotlin.jvm.functions.Function0 callback;
   public TextToSpeech tts;
   public boolean ready;
   public String pendingText;

	public QuestionSpeaker(Context context, boolean enabled, kotlin.jvm.functions.Function0 callback) {
		this.context = context;
		this.enabled = enabled;
		this.callback = callback;
	}

	public final void stop() {
		// Clearing pendingText and ready first means text queued before stop is never spoken, and
		// the next call waits for a new engine.
		pendingText = null;
		ready = false;
		TextToSpeech textToSpeech = tts;
		if (textToSpeech != null) {
			textToSpeech.stop();
		}
		TextToSpeech textToSpeech2 = tts;
		if (textToSpeech2 != null) {
			textToSpeech2.shutdown();
		}
		tts = null;
	}

	public final void speakQuestion(String text) {
		Intrinsics.checkNotNullParameter(text, "text");
		String cleaned;
		if (y1.i_2.q0(text)) {
			cleaned = "题目是图片，请查看图片。";
		} else {
			// turn the LaTeX-like markup into speakable text
			cleaned = new kotlin.text.Regex("\\\\frac\\s*\\{([^{}]+)}\\s*\\{([^{}]+)}").replace(text, new MappingFunction(3));
			cleaned = new kotlin.text.Regex("\\\\sqrt\\s*\\{([^{}]+)}").replace(cleaned, new MappingFunction(4));
			cleaned = y1.p_2.c0(cleaned, "", "");
			cleaned = y1.p_2.c0(cleaned, "", "");
			kotlin.text.Regex regex = new kotlin.text.Regex("");
			MappingFunction mappingFunction = new MappingFunction(5);
			cleaned = regex.replace(cleaned, mappingFunction);
			kotlin.text.Regex regex2 = new kotlin.text.Regex("");
			MappingFunction mappingFunction2 = new MappingFunction(6);
			cleaned = regex2.replace(cleaned, mappingFunction2);
			Pattern pattern = Pattern.compile("");
			Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
			cleaned = pattern.matcher(cleaned).replaceAll("");
			Intrinsics.checkNotNullExpressionValue(cleaned, "replaceAll(...)");
			Pattern pattern2 = Pattern.compile("");
			Intrinsics.checkNotNullExpressionValue(pattern2, "compile(...)");
			cleaned = pattern2.matcher(cleaned).replaceAll("");
			Intrinsics.checkNotNullExpressionValue(cleaned, "replaceAll(...)");
			// The literal \sqrt replacement runs after the sqrt pattern above, so it only meets
			// \sqrt forms that pattern skipped, such as ones with nested braces.
			cleaned = y1.p_2.c0(cleaned, "\\times", "");
			cleaned = y1.p_2.c0(cleaned, "\\div", "");
			cleaned = y1.p_2.c0(cleaned, "\\sqrt", "");
			cleaned = y1.p_2.c0(cleaned, "", "");
			cleaned = y1.p_2.c0(cleaned, "", "");
			cleaned = y1.p_2.c0(cleaned, "", "");
			cleaned = y1.p_2.c0(cleaned, "", "");
			cleaned = y1.p_2.c0(cleaned, "", "");
			cleaned = y1.p_2.c0(cleaned, "=", "");
			cleaned = y1.p_2.c0(cleaned, "+", "");
			cleaned = y1.p_2.c0(cleaned, "", "");
			cleaned = y1.p_2.c0(cleaned, "<", "");
			cleaned = y1.p_2.c0(cleaned, ">", "");
		}
		if (ready) {
			TextToSpeech textToSpeech = tts;
			if (textToSpeech != null) {
				// Queue mode 0 is QUEUE_FLUSH, so each new question cuts off one still being
				// spoken; the utterance id is "question".
				textToSpeech.speak(cleaned, 0, null, "question");
			}
		} else {
			// speak once the engine has finished initialising
			pendingText = cleaned;
			// Only one engine is created while waiting; repeated calls before it is ready just
			// replace pendingText, so only the latest question is kept.
			if (tts == null) {
				tts = new TextToSpeech(context.getApplicationContext(), new TtsInitListener2(this));
			}
		}
	}
}
