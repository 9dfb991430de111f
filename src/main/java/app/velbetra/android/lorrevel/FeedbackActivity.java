/*
 * Builds a feedback form with a reason spinner, a message box and a send button, and below it a
 * section of replies to earlier feedback. A fresh launch must carry a "ticket" extra that
 * ParentAuthGate.consumeToken accepts; otherwise the activity finishes before any view is built.
 * The spinner listener, the text watcher and the click listener each receive the send button, and
 * refreshSubmitState recomputes the button's state from submitting, the chosen reason and the
 * message. The reason, message, requestId and submittedAt survive recreation through
 * onSaveInstanceState and are read back in onCreate.
 */
package app.velbetra.android.lorrevel;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.zilvbaoapp.android.R;

import app.lorrevel.ui2.DataLoader;
import app.lorrevel.ui2.UiClickListener;
import app.lorrevel.ui2.ColorPalette;
import app.lorrevel.ui2.FeedbackRepliesController;
import app.lorrevel.ui2.FeedbackSpinnerListener;
import app.lorrevel.ui2.FeedbackTextWatcher;
import app.lorrevel.ui2.GateActivityBase;
import app.lorrevel.ui2.ParentAuthGate;

import d1.a_2;
import d1.j_2;

import java.util.List;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Ref.IntRef;

import monitor.DeferredAction;
import monitor.DispatchFunction;

import kotlin.Pair;

public final class FeedbackActivity extends GateActivityBase {

    public static final int STABILITY = 0;

    public Spinner reasonSpinner;
    public EditText messageInput;

    /**
     * These two fields are read back from the saved state in onCreate and written again in
     * onSaveInstanceState; on a fresh start they begin as null and 0.
     */
    public String requestId;
    public long submittedAt;
    /**
     * While this is true, refreshSubmitState disables the button, the spinner and the message box,
     * and shows "提交中…" (submitting) instead of "发送" (send).
     */
    public boolean submitting;

    public final boolean wideLayout = true;

    // Send is enabled only when a reason is picked, the message is not blank and nothing is in flight.
    public static final void refreshSubmitState(Button button, FeedbackActivity activity) {
        // Position 0 is the placeholder "请选择联系原因", so "> 0" means a real reason. isBlank rejects a
        // message made only of whitespace, so reason 2 with "   " keeps the button off.
        boolean enabled = !activity.submitting
                && activity.reasonSpinner.getSelectedItemPosition() > 0
                && !StringsKt.isBlank(activity.messageInput.getText());
        button.setEnabled(enabled);
        button.setText(activity.submitting ? "提交中…" : "发送");
        // Locking the inputs while a send is in flight stops the reason and text from changing
        // after they were sent.
        activity.reasonSpinner.setEnabled(!activity.submitting);
        activity.messageInput.setEnabled(!activity.submitting);
    }

    @Override
    public final boolean isWideLayout() {
        return wideLayout;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start needs a valid ticket; a restored instance is not checked again.
        if (savedInstanceState == null) {
            ParentAuthGate gate = ParentAuthGate.instance;
            // Returning right after finish skips all view setup, which is why onSaveInstanceState
            // checks whether reasonSpinner is null.
            if (!ParentAuthGate.consumeToken(getIntent().getStringExtra("ticket"))) {
                finish();
                return;
            }
        }

        DeferredAction goBack = new DeferredAction(0, this, FeedbackActivity.class, "goBack", "goBack()V", 0, 0, 21);
        LinearLayout content = GateActivityBase.createSheet(this, "建议反馈", "欢迎告诉我们您的想法、建议或遇到的问题，我们会认真查看每一条反馈。", false, new Pair("返回", goBack), null, null, 52);
        a.a_2.b(getOnBackPressedDispatcher(), this, new a_2(5, this));

        LinearLayout card = createCard();
        content.addView(card);

        // Index 0 is the placeholder. The same list backs the spinner and goes to the click
        // listener, so a spinner position indexes straight into these labels.
        List<String> reasonLabels = j_2.Z(new String[]{
                "请选择联系原因",
                "投诉",
                "建议",
                "商务",
                "其他"
        });
        addBodyText(card, "联系原因", 15, ColorPalette.labelColor);
        reasonSpinner = new Spinner(this);
        reasonSpinner.setMinimumHeight(dp(48));
        reasonSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, reasonLabels));
        card.addView(reasonSpinner);

        addBodyText(card, "留言内容", 15, ColorPalette.labelColor);
        String savedMessage = savedInstanceState != null ? savedInstanceState.getString("message") : null;
        messageInput = createEditText(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE, card, "请详细描述您的问题或建议，帮助我们更好地了解您的需求", savedMessage == null ? "" : savedMessage);
        messageInput.setMinLines(5);
        messageInput.setGravity(Gravity.START | Gravity.TOP);

        // Any text past 2000 characters, including pasted text, is cut off by the length filter.
        messageInput.setFilters(new InputFilter.LengthFilter[]{
                new InputFilter.LengthFilter(2000)
        });
        // The selected reason is shared with the spinner listener.
        kotlin.jvm.internal.Ref.IntRef selectedReason = new kotlin.jvm.internal.Ref.IntRef();
        // A fresh start selects 0, the placeholder. A restored value such as 3 reselects "商务", and
        // the shared IntRef starts from the same index.
        int reasonIndex = savedInstanceState != null ? savedInstanceState.getInt("reason") : 0;
        selectedReason.element = reasonIndex;
        reasonSpinner.setSelection(reasonIndex);
        requestId = savedInstanceState != null ? savedInstanceState.getString("request-id") : null;
        submittedAt = savedInstanceState != null ? savedInstanceState.getLong("submitted-at") : 0L;

        Button submitButton = GateActivityBase.addButton(this, card, "发送", true, null, null, new DataLoader(5), 56);
        reasonSpinner.setOnItemSelectedListener(new FeedbackSpinnerListener(selectedReason, this, submitButton));
        messageInput.addTextChangedListener(new FeedbackTextWatcher(submitButton, this));
        submitButton.setOnClickListener(new UiClickListener(this, reasonLabels, submitButton, 2));
        // This runs once after the restored reason and message are in place, so a recreated screen
        // with both filled starts with the button enabled.
        refreshSubmitState(submitButton, this);

        // Section with the replies to earlier feedback.
        String repliesTitle = getString(R.string.feedback_replies_title);
        LinearLayout historySection = GateActivityBase.addCardSection(this, content, repliesTitle, null, 28);
        // The controller gets a reference to parentAction, so any action it routes through that
        // reference goes via requireAuthThen.
        DispatchFunction parentAction = new DispatchFunction(1, this, FeedbackActivity.class, "parentAction",
                "parentAction(Lkotlin/jvm/functions/Function0;)V", 0, 0, 11);
        FeedbackRepliesController controller = new FeedbackRepliesController(this, historySection, parentAction);
        ReplyBinder.bind(controller);
    }

    /**
     * Opens part of the replies (an action of the replies list) only while the parent's grant
     * holds, asking for the PIN again otherwise.
     */
    public final void parentAction(kotlin.jvm.functions.Function0 action) {
        requireAuthThen(action);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The spinner is null when onCreate finished early after a rejected ticket, and nothing is
        // saved in that case.
        if (reasonSpinner != null) {
            outState.putInt("reason", reasonSpinner.getSelectedItemPosition());
            outState.putString("message", messageInput.getText().toString());
            outState.putString("request-id", requestId);
            outState.putLong("submitted-at", submittedAt);
        }
        super.onSaveInstanceState(outState);
    }

}
