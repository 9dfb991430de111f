/*
 * Routes afterTextChanged from one EditText to one of five reactions, chosen by kind; target must
 * be the object type that branch casts to. Kind 0 shows a TextView only while the text is empty.
 * Kind 1 updates the AI tutor character counter. Kind 2 filters the app list again, and kind 3
 * debounces quiz answer text. Any other kind saves an overlay draft.
 */
package app.lorrevel.ui2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import app.velbetra.android.lorrevel.AppSelectionActivity;
import app.velbetra.android.lorrevel.QuizActivity;

import cn.zilvbaoapp.android.R;
import kotlin.jvm.internal.Intrinsics;

public final class FieldWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public FieldWatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        // A target that does not match the kind fails with a ClassCastException at the cast in
        // that case.
        int i2 = this.kind;
        Object obj = this.target;
        switch (i2) {
            case 0:
                TextView textView = (TextView) obj;
                int i3 = 1;
                // Null and empty are treated alike, so the label is VISIBLE (0) with no text and
                // GONE (8) as soon as one character is typed.
                boolean z = editable == null || editable.length() == 0;
                if (!z) {
                    i3 = 0;
                }
                textView.setVisibility(i3 != 0 ? 0 : 8);
                return;
            case 1:
                AiTutorPanel aiTutorPanel = (AiTutorPanel) obj;
                int length = editable != null ? editable.length() : 0;
                TextView textView2 = aiTutorPanel.counterLabel;
                if (textView2 != null) {
                    textView2.setText(aiTutorPanel.host.getString(R.string.lorrevel_ai_count, Integer.valueOf(length)));
                    TextView textView3 = aiTutorPanel.counterLabel;
                    if (textView3 != null) {
                        // The counter appears only from 150 characters: 149 hides it and 150 shows
                        // it. updateSendState runs on every change either way.
                        textView3.setVisibility(length >= 150 ? 0 : 8);
                        aiTutorPanel.updateSendState();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("count");
                        throw null;
                    }
                }
                // Reached when counterLabel is still unset, so typing before the panel has built
                // its counter throws.
                Intrinsics.throwUninitializedPropertyAccessException("count");
                throw null;
            case 2:
                AppSelectionActivity appSelectionActivity = (AppSelectionActivity) obj;
                int i4 = AppSelectionActivity.DEFAULT_MODE;
                // After the list is refreshed it scrolls back to the first row, so new results are
                // never shown from an old scroll position.
                appSelectionActivity.refreshAppList();
                ListView listView = appSelectionActivity.appList;
                if (listView != null) {
                    listView.setSelection(0);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("list");
                    throw null;
                }
            case 3:
                QuizActivity quizActivity = (QuizActivity) obj;
                quizActivity.answerText = String.valueOf(editable);
                // Removing the pending callback before posting it again means answerDebounce runs
                // only once, 300 ms after the last keystroke; updateSubmitButton still runs on
                // every keystroke.
                quizActivity.handler.removeCallbacks(quizActivity.answerDebounce);
                quizActivity.handler.postDelayed(quizActivity.answerDebounce, 300L);
                quizActivity.updateSubmitButton();
                return;
            default:
                ((LorreVelOverlay) obj).lastInput = String.valueOf(editable);
                ((LorreVelOverlay) obj).saveDraft();
                return;
        }
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
