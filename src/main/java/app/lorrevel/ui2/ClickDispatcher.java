/*
 * Routes clicks from many screens through one listener. The constructor stores an action number
 * with two objects, and handleClick switches on that number. Each case casts target and argument
 * to the types it needs, then calls into activities, panels, dialogs or callbacks. JSONException
 * from the snapshot case escapes onClick unwrapped through sneakyThrow. Failures from answer
 * submission and from returning home are caught inside their cases and turned into status text or
 * a toast.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.velbetra.android.lorrevel.AiSettingsActivity;
import app.velbetra.android.lorrevel.AppSelectionActivity;
import app.velbetra.android.lorrevel.ChildHomeActivity;
import app.velbetra.android.lorrevel.ParentRulesActivity;
import app.velbetra.android.lorrevel.ParentStatsActivity;
import app.velbetra.android.lorrevel.QuizActivity;
import app.velbetra.android.lorrevel.QuizHomeActivity;

import java.time.DayOfWeek;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

// Shared click listener; the action id selects which handler runs.
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * The case number handleClick switches on; 0 to 19 pick a named case and any other value falls
     * to the default tap-sound case.
     */
    public final int action;
    /**
     * Cast in each case to the type that case expects, so a mismatched action and target pair
     * fails with ClassCastException on the first click, not at construction.
     */
    public final Object target;
    public final Object argument;

    /**
     * No checks here: matching action, target and argument is left to the caller and only tested
     * by the casts at click time.
     */
    public ClickDispatcher(int action, Object target, Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void onClick(View v) {
        // JSON reads below (getString) may throw JSONException; it is rethrown as is.
        try {
            handleClick(v);
        } catch (org.json.JSONException e) {
            // Writing throw before sneakyThrow lets the compiler treat this as the end of the
            // path, although sneakyThrow itself does the throwing.
            throw sneakyThrow(e);
        }
    }

    private void handleClick(View v) throws org.json.JSONException {
        switch (action) {
            case 0: {
                AiTutorPanel panel = (AiTutorPanel) target;
                String prompt = (String) argument;
                // A click while isBusy is true does nothing at all.
                if (!panel.isBusy()) {
                    TextView inputView = panel.input;
                    if (inputView != null) {
                        // The prompt is placed in the input view before sendQuestion runs; a null
                        // input raises the uninitialized-property error for "input" instead.
                        inputView.setText(prompt);
                        panel.sendQuestion();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("input");
                        throw null;
                    }
                }
                break;
            }
            case 1: {
                kotlin.jvm.functions.Function1 onSelected = (kotlin.jvm.functions.Function1) target;
                app.lorrevel.ui.AiCommentPanel panel = (app.lorrevel.ui.AiCommentPanel) argument;
                // The comment handed to the callback is whatever text the panel's message view
                // shows at the moment of the click.
                TextView messageTextView = (TextView) panel.messageView;
                String comment = messageTextView.getText().toString();
                onSelected.invoke(comment);
                break;
            }
            case 2: {
                EditText apiKeyInput = (EditText) target;
                TextView toggleButton = (TextView) argument;
                // The current masking decides both the new mode and the label: a masked key
                // becomes plain and gets the hide label, a plain key becomes masked and gets the
                // show label.
                boolean isPassword = apiKeyInput.getTransformationMethod() instanceof PasswordTransformationMethod;
                if (isPassword) {
                    apiKeyInput.setTransformationMethod(null);
                } else {
                    apiKeyInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor after the last character, e.g. at index 40 for a 40-character
                // key.
                apiKeyInput.setSelection(apiKeyInput.length());
                toggleButton.setText(isPassword ? "隐藏 API Key" : "显示 API Key");
                break;
            }
            case 3: {
                ImageAnswerPanel panel = (ImageAnswerPanel) target;
                kotlin.jvm.functions.Function0 launchAction = (kotlin.jvm.functions.Function0) argument;
                if (panel.closed) return;
                // launchAction runs only if onPick returns true and no panel dialog is showing, so
                // repeated taps do not open a second dialog over the first.
                if ((Boolean) panel.onPick.invoke()) {
                    Dialog existingDialog = panel.dialog;
                    if (existingDialog == null || !existingDialog.isShowing()) {
                        launchAction.invoke();
                    }
                }
                break;
            }
            case 4: {
                AppSelectionActivity activity = (AppSelectionActivity) target;
                TabType clickedTab = (TabType) argument;
                // Clicks are ignored while the activity is busy or when the tapped tab is already
                // current, so updateViews runs only on a real tab change.
                if (!activity.busy && activity.currentTab != clickedTab) {
                    activity.currentTab = clickedTab;
                    activity.updateViews();
                    ListView appList = activity.appList;
                    if (appList != null) {
                        // After the views are rebuilt for the new tab the list goes back to its
                        // first row; an unset list raises the uninitialized-property error for
                        // "list".
                        appList.setSelection(0);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("list");
                        throw null;
                    }
                }
                break;
            }
            case 5: {
                AppSelectionActivity activity = (AppSelectionActivity) target;
                ManagedApplication app = (ManagedApplication) argument;
                activity.toggleApp(app.packageName, false);
                break;
            }
            case 6: {
                ChildHomeActivity activity = (ChildHomeActivity) target;
                AlertDialog sourceDialog = (AlertDialog) argument;
                int score = ChildHomeActivity.DEFAULT_VALUE;
                // While management is on, leaving the parent account is refused with a message
                // asking to turn management off first.
                if (activity.isManaging()) {
                    activity.showMessage("请先关闭管控，再退出家长账号");
                } else {
                    // Logout needs a second confirmation; the positive button gets the activity
                    // and the dialog clicked in, and the cancel button has no handler.
                    AlertDialog confirmDialog = new AlertDialog.Builder(activity)
                            .setTitle("退出家长账号？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("退出", new DialogClickHandler2(activity, sourceDialog))
                            .show();
                    Intrinsics.checkNotNullExpressionValue(confirmDialog, "show(...)");
                    activity.trackDialog(confirmDialog);
                }
                break;
            }
            case 7: {
                Button trigger = (Button) target;
                ChildDesktopButton desktopButton = (ChildDesktopButton) argument;
                LorreVelHelper helper = LorreVelHelper.defaultInstance;
                Context appContext = trigger.getContext();
                Intrinsics.checkNotNullExpressionValue(appContext, "getContext(...)");
                ChildModeController controller = LorreVelHelper.Companion.getAppGraph(appContext);
                // Only when the controller reports both isGranted and isChildHomeActive does the
                // button try to return home; otherwise it just removes itself.
                if (controller.isGranted() && controller.isChildHomeActive()) {
                    ParentAuthGate authGate = ParentAuthGate.instance;
                    ParentAuthGate.reset();
                    Object result;
                    try {
                        Context returnContext = trigger.getContext();
                        Intrinsics.checkNotNullExpressionValue(returnContext, "getContext(...)");
                        // Home launch and button removal share one try block, so if launchHome
                        // throws, removeButton is skipped and result holds a.a_2.k of the
                        // throwable instead of Unit.
                        LorreVelHelper.Companion.launchHome(helper, returnContext, null, null, false, false, false);
                        desktopButton.removeButton();
                        result = kotlin.Unit.INSTANCE;
                    } catch (Throwable t) {
                        result = a.a_2.k(t);
                    }
                    // When c1.e_2.a returns a Throwable for the result, a toast asks the child to
                    // retry or contact a parent.
                    Throwable exception = c1.e_2.a(result);
                    if (exception != null) {
                        Context targetContext = desktopButton.getAppContext();
                        // The toast uses the desktop button's app context and falls back to the
                        // clicked button's own context when that is null.
                        if (targetContext == null) {
                            targetContext = trigger.getContext();
                        }
                        Context safeContext = targetContext;
                        Intrinsics.checkNotNull(safeContext);
                        GateHelpers.showToast(safeContext, "返回失败，请重试或联系家长", true);
                    }
                } else {
                    desktopButton.removeButton();
                }
                break;
            }
            case 8: {
                FeedbackRepliesController controller = (FeedbackRepliesController) target;
                FeedbackReplyView replyView = (FeedbackReplyView) argument;
                ((kotlin.jvm.functions.Function1) controller.callback).invoke(new SessionSwitcher(controller, replyView, 0));
                break;
            }
            case 9: {
                LinearLayout layout = (LinearLayout) target;
                Runnable pendingRunnable = (Runnable) argument;
                // Removing the callback before running it makes the runnable run now, once, rather
                // than again later if it was still posted on the layout.
                layout.removeCallbacks(pendingRunnable);
                pendingRunnable.run();
                break;
            }
            case 10: {
                final Dialog dialog = (Dialog) target;
                final GateActivityBase activity = (GateActivityBase) argument;
                // The current dialog is dismissed before the parent login dialog opens for the
                // recover-management action.
                dialog.dismiss();
                app.valranix.AppUtils.showParentLoginDialog(activity, ManagementAction.RECOVER_MANAGEMENT, new monitor.TextMapper(6));
                break;
            }
            case 11: {
                ParentRulesActivity activity = (ParentRulesActivity) target;
                DayOfWeek day = (DayOfWeek) argument;
                int currentTask = ParentRulesActivity.DEFAULT_VALUE;
                // The day's action is not run here; it is wrapped in GateTask 12 with the activity
                // and day and handed to requireAuthThen.
                activity.requireAuthThen((kotlin.jvm.functions.Function0) new GateTask(12, activity, day));
                break;
            }
            case 12: {
                kotlin.jvm.functions.Function1 onSelection = (kotlin.jvm.functions.Function1) target;
                ui.HomeAction pendingSelection = (ui.HomeAction) argument;
                onSelection.invoke(pendingSelection);
                break;
            }
            case 13: {
                ParentStatsActivity activity = (ParentStatsActivity) target;
                JSONObject attempt = (JSONObject) argument;
                int val = ParentStatsActivity.UNSET_INDEX;
                LinearLayout container = new LinearLayout(activity);
                // The snapshot body is a vertical column (orientation 1) padded 18 dp at the
                // sides, 5 dp on top and 16 dp at the bottom.
                container.setOrientation(1);
                container.setPadding(activity.dp(18), activity.dp(5), activity.dp(18), activity.dp(16));
                LinearLayout headerRow = activity.addRow(container);
                // Gravity 16 centers the date text and result badge vertically in the header row.
                headerRow.setGravity(16);
                // getString throws JSONException when "date" is missing, and that escapes the
                // click through onClick; the other fields use optString.
                String summary = attempt.getString("date");
                Intrinsics.checkNotNullExpressionValue(summary, "getString(...)");
                activity.addBodyText(headerRow, summary, 14, ColorPalette.slate500);
                activity.addResultBadge(headerRow, attempt);
                TextView questionTitle = GateActivityBase.addTitle(activity, container, "题目", 16, 8);
                Typeface mediumTypeface = activity.getMediumTypeface();
                questionTitle.setTypeface(mediumTypeface);
                questionTitle.setPadding(0, activity.dp(10), 0, activity.dp(2));
                String optionText = attempt.optString("text");
                // The question text line is added only when y1.i_2.q0 returns false for it.
                String displayOption = y1.i_2.q0(optionText) ? null : optionText;
                if (displayOption != null) {
                    GateActivityBase.addTitle(activity, container, displayOption, 15, 8);
                }
                ImageCache questionCache = activity.getSessionState().questionImages;
                String optionImage = attempt.optString("image");
                Intrinsics.checkNotNullExpressionValue(optionImage, "optString(...)");
                activity.addImageIfPresent(container, questionCache, optionImage, "题目配图");
                JSONArray options = Dialogs.arrayOrEmpty(attempt, "options");
                int optionCount = options.length();
                for (int index = 0; index < optionCount; index++) {
                    // Labels count up from 65, 'A': index 0 gives "A. ", index 2 gives "C. ", each
                    // followed by the option string.
                    char label = (char) (index + 65);
                    String prefix = label + ". ";
                    String optionString = options.getString(index);
                    GateActivityBase.addTitle(activity, container, prefix + optionString, 14, 8);
                }
                TextView answerTitle = GateActivityBase.addTitle(activity, container, "孩子的最终答案", 16, 8);
                answerTitle.setTypeface(mediumTypeface);
                answerTitle.setPadding(0, activity.dp(12), 0, activity.dp(2));
                String childAnswer = attempt.optString("answer");
                // When y1.i_2.q0 returns true for the stored answer, the text depends on "result":
                // "unanswered" shows the not-answered label, any other value says the record kept
                // no final answer.
                if (y1.i_2.q0(childAnswer)) {
                    String resultText = attempt.optString("result");
                    if (Intrinsics.areEqual(resultText, "unanswered")) {
                        childAnswer = "未作答";
                    } else {
                        childAnswer = "这条记录未保存最终答案。";
                    }
                }
                GateActivityBase.addTitle(activity, container, childAnswer, 15, 8);
                // Question and answer images come from separate caches of the session state,
                // questionImages above and answerImages here.
                ImageCache stateImageCache = activity.getSessionState().answerImages;
                String attemptImage = attempt.optString("answerImage");
                Intrinsics.checkNotNullExpressionValue(attemptImage, "optString(...)");
                activity.addImageIfPresent(container, stateImageCache, attemptImage, "孩子的作答图片");
                // The column is wrapped in a ScrollView so a long snapshot can scroll inside the
                // dialog.
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(container);
                AlertDialog questionDialog = new AlertDialog.Builder(activity)
                        .setTitle("作答快照")
                        .setView(scrollView)
                        .setPositiveButton("关闭", null)
                        .show();
                activity.trackDialog(questionDialog);
                break;
            }
            case 14: {
                QuizActivity overlayActivity = (QuizActivity) target;
                QuizQuestion question = (QuizQuestion) argument;
                QuizActivity instance = QuizActivity.instance;
                // Shows the question's text through showTimerMessage on the clicked activity.
                overlayActivity.showTimerMessage(question.text);
                break;
            }
            case 15: {
                QuizResultPanel resultPanel = (QuizResultPanel) target;
                kotlin.jvm.functions.Function0 dismissAction = (kotlin.jvm.functions.Function0) argument;
                // The result panel is hidden before dismissAction runs.
                resultPanel.hide();
                dismissAction.invoke();
                break;
            }
            case 16: {
                QuizResultPanel resultPanel = (QuizResultPanel) target;
                DownsampledBitmap result = (DownsampledBitmap) argument;
                resultPanel.listener.invoke(result);
                break;
            }
            case 17: {
                LorreVelOverlay overlay = (LorreVelOverlay) target;
                QuizQuestion question = (QuizQuestion) argument;
                LorreVel settings = overlay.settings;
                // Clicks are ignored while the overlay is active or a result is showing; the AI
                // path sets active before grading starts, so later taps stop here.
                if (!overlay.active && !overlay.isResultShowing()) {
                    VoiceInput voiceInput = overlay.getAnswerInput();
                    if (voiceInput != null) {
                        voiceInput.cancelRecognition();
                    }
                    // aiGrade questions go to grading and accept an image answer; other questions
                    // are saved through answerQuestion with the typed or chosen input only.
                    if (question.aiGrade) {
                        String answerImage = null;
                        ImageAnswerPanel imagePanel = overlay.getPickerDialog();
                        if (imagePanel != null) {
                            // The image answer is the picker panel's imageUrl, and stays null when
                            // there is no panel.
                            answerImage = imagePanel.imageUrl;
                        }
                        // The AI path needs input for which y1.i_2.q0 returns false or a picked
                        // image; with neither, the status asks the child to fill in, choose or
                        // upload an answer.
                        if (y1.i_2.q0(overlay.lastInput) && answerImage == null) {
                            TextView statusText = overlay.getStatusText();
                            if (statusText != null) {
                                statusText.setText("请填写、选择或上传答案图片");
                            }
                        } else {
                            String childAnswer = overlay.lastInput;
                            if (overlay.active || overlay.isResultShowing()) {
                                break;
                            }
                            // Limits: question text up to 500 characters, the answers (the list,
                            // or a.a_2.y of the single answer when the list is empty) joined with
                            // newlines by d1.k_2.o0 up to 200, the child's input up to 200. A
                            // 501-character question gets the over-limit message.
                            boolean isInvalidQuestion = question.text.length() > 500 || d1.k_2.o0(question.answers.isEmpty() ? a.a_2.y(question.answer) : question.answers, "\n", null, 62).length() > 200 || childAnswer.length() > 200;
                            if (isInvalidQuestion) {
                                TextView statusText = overlay.getStatusText();
                                if (statusText != null) {
                                    statusText.setText("题目或答案超过字数限制，请联系家长修改。");
                                }
                            } else {
                                app.lorrevel.ui.AiCommentPanel commentPanel = overlay.getAnswerSelector();
                                // Without an answer selector panel the click ends here with no
                                // status change.
                                if (commentPanel == null) {
                                    return;
                                }
                                Object result;
                                try {
                                    // A throw from submitAttempt is caught and a.a_2.k of it
                                    // stored, so c1.e_2.a on result picks between starting grading
                                    // and showing an error.
                                    result = settings.submitAttempt(null, question);
                                } catch (Throwable t) {
                                    result = a.a_2.k(t);
                                }
                                Throwable error = c1.e_2.a(result);
                                if (error == null) {
                                    AnswerAttempt validatedAnswer = (AnswerAttempt) result;
                                    overlay.keyListener = validatedAnswer;
                                    QuestionSpeaker speaker = overlay.getSettingsListener();
                                    if (speaker != null) {
                                        // Before grading, speech is stopped and the speaker
                                        // cleared, the comment panel is hidden and the soft
                                        // keyboard is hidden.
                                        speaker.stop();
                                    }
                                    overlay.setSettingsListener(null);
                                    commentPanel.hide();
                                    FrameLayout overlayView = overlay.getOverlayView();
                                    if (overlayView != null) {
                                        androidx.core.view.WindowInsetsControllerCompat state = androidx.core.view.ViewCompat.getWindowInsetsController(overlayView);
                                        if (state != null) {
                                            state.hide(androidx.core.view.WindowInsetsCompat.Type.ime());
                                        }
                                    }
                                    // Setting active here, before grading is handed off, is what
                                    // makes the guard above drop further taps.
                                    overlay.active = true;
                                    Button submitButton = overlay.submitButton;
                                    if (submitButton != null) {
                                        ButtonLoading.setLoading(submitButton, true);
                                    }
                                    TextView statusText = overlay.getStatusText();
                                    if (statusText != null) {
                                        statusText.setText("正在判题，请稍候");
                                    }
                                    // The overlay's generation at submit time is passed into the
                                    // coroutine with the answer, image, task and panel.
                                    long currentGeneration = overlay.getGeneration();
                                    // A TutorRepository over the overlay service loads an
                                    // AiSnapshot from its ChatStore state; createTask gets a
                                    // QuestionTask built from them and returns the StreamBuffer
                                    // the coroutine uses.
                                    TutorRepository graph = new TutorRepository(overlay.getService(), 1);
                                    AiSnapshot aiSnapshot = ((ChatStore) graph.state).loadState();
                                    StreamBuffer task = graph.createTask("判题解析", new QuestionTask(overlay, validatedAnswer, graph, aiSnapshot, commentPanel, 2));
                                    kotlinx.coroutines.CoroutineDispatcher dispatcher = z1.h0_2.a;
                                    // SubmitAnswerCoroutine receives everything captured above and
                                    // is passed to z1.y.l with a scope from z1.y.a(g2.d_2.c).
                                    z1.y.l(
                                            z1.y.a(g2.d_2.c),
                                            null,
                                            null,
                                            new SubmitAnswerCoroutine(overlay, graph, aiSnapshot, question, childAnswer, answerImage, task, validatedAnswer, commentPanel, currentGeneration, null),
                                            3
                                    );
                                } else {
                                    TextView statusText = overlay.getStatusText();
                                    if (statusText != null) {
                                        String statusMessage;
                                        // An IllegalArgumentException shows its own message, or
                                        // empty text if it has none; any other failure shows a
                                        // generic retry-or-contact-parent text.
                                        if (error instanceof IllegalArgumentException) {
                                            statusMessage = error.getMessage();
                                            if (statusMessage == null) statusMessage = "";
                                        } else {
                                            statusMessage = "暂时无法提交，请重试或联系家长。";
                                        }
                                        statusText.setText(statusMessage);
                                    }
                                }
                            }
                        }
                    } else {
                        if (y1.i_2.q0(overlay.lastInput)) {
                            TextView statusText = overlay.getStatusText();
                            if (statusText != null) {
                                statusText.setText("请先填写或选择答案");
                            }
                        } else {
                            Object result;
                            try {
                                result = settings.answerQuestion(overlay.lastInput, null, question);
                            } catch (Throwable t) {
                                result = a.a_2.k(t);
                            }
                            Throwable error = c1.e_2.a(result);
                            if (error == null) {
                                AnswerOutcome savedResult = (AnswerOutcome) result;
                                // A null outcome from answerQuestion leaves the screen unchanged;
                                // a non-null one is shown through showResult.
                                if (savedResult != null) {
                                    overlay.showResult(question, savedResult);
                                }
                            } else {
                                TextView statusText = overlay.getStatusText();
                                if (statusText != null) {
                                    // A throw from answerQuestion shows a save-failed message
                                    // asking to contact a parent.
                                    statusText.setText("保存失败，请联系家长");
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 18: {
                QuizHomeActivity activity = (QuizHomeActivity) target;
                AlertDialog dialog = (AlertDialog) argument;
                int currentTask = QuizHomeActivity.NONE;
                // The dialog goes into GateTask 19 with the activity and waits behind
                // requireAuthThen.
                activity.requireAuthThen((kotlin.jvm.functions.Function0) new GateTask(19, activity, dialog));
                break;
            }
            case 19: {
                MultiModeCallback callback = (MultiModeCallback) target;
                DownsampledBitmap bitmap = (DownsampledBitmap) argument;
                callback.invoke(bitmap);
                break;
            }
            default: {
                View view = (View) target;
                kotlin.jvm.functions.Function0 openAction = (kotlin.jvm.functions.Function0) argument;
                // Any action number outside 0 to 19 lands here: the tap sound plays with the
                // view's context, then openAction runs.
                SoundEffects effects = SoundEffects.instance;
                Context context = view.getContext();
                Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                effects.play(context, AnswerResult.TAP);
                openAction.invoke();
                break;
            }
        }
    }

    /** Rethrows any throwable as is, without wrapping. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at runtime, so the original throwable leaves as is, checked
        // or not; no value is ever returned.
        throw (T) thrown;
    }
}
