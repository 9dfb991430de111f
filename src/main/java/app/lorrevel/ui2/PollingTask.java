/*
 * A single Runnable runs one of several jobs on the Android UI, chosen by kind, and casts target
 * to the type that job needs. Kinds 0 and 2 run once. The other kinds re-post this same instance
 * on the target's main handler after a delay, so they keep looping until a branch returns without
 * re-posting. The quiz screen (3), the overlay (4) and the rule-block screen (default) each read a
 * GateState from LorreVelHelper.sharedInstance.buildStatus. They act on its block reason, round
 * choice and penalty time, plus the stored cooldown, and they record question usage once per date
 * and question.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.velbetra.android.lorrevel.LocalBankActivity;
import app.velbetra.android.lorrevel.QuizActivity;
import app.velbetra.android.lorrevel.RuleBlockActivity;

import cn.zilvbaoapp.android.R;

import java.time.LocalDate;
import kotlin.jvm.internal.Intrinsics;

public final class PollingTask implements Runnable {
    /**
     * Picks the branch in run. target must have the type that branch casts to, or run throws
     * ClassCastException.
     */
    public final int kind;
    public final Object target;

    public PollingTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // enabled stays true unless the overlay cooldown still has seconds left. newPending
        // becomes 1 only for the rule-block new-questions wording.
        boolean enabled = true;
        int newPending = 0;
        switch (kind) {
            case 0:
                ((AlertDialog) this.target).dismiss();
                // Runs once: the dialog is dismissed and nothing is re-posted.
                return;
            case 1:
                {
                    LocalBankActivity activity = (LocalBankActivity) this.target;
                    // While the bank stays usable, the check repeats every 500 ms. Once it is not
                    // usable, the screen explains why and finishes, which ends the loop.
                    if (!activity.canUseBank()) {
                        // The child-editing-closed message is used only for a child editor whose
                        // session bank access revision differs from bankIdFlow's value. Every
                        // other case gets the general control-changed message.
                        activity.showMessage(activity.isChildEditor() && !Intrinsics.areEqual(activity.getSession().getChildBankAccessRevision(), (Long) activity.bankIdFlow.getValue()) ? "家长已关闭孩子编辑权限" : "管控状态已变更，请重新打开题库");
                        activity.finish();
                    } else {
                        activity.mainHandler.postDelayed(this, 500L);
                    }
                    return;
                }
            case 2:
                {
                    // Runs once: invokes the calendar view's map-layout callback only if one is
                    // set.
                    kotlin.jvm.functions.Function0 onMapLayout = ((QuizCalendarView) this.target).getOnMapLayout();
                    if (onMapLayout != null) {
                        onMapLayout.invoke();
                    }
                    return;
                }
            case 3:
                {
                    QuizActivity activity = (QuizActivity) this.target;
                    Handler handler = activity.mainHandler;
                    AiClient speech = activity.speechSession;
                    // Media is muted on every tick while a speech session exists, before any of
                    // the early returns below.
                    if (speech != null) {
                        speech.muteMedia();
                    }
                    // While the penalty dialog is up, an answer is being judged, feedback is
                    // visible or the current intent is the one already handled, the tick does
                    // nothing except re-poll in 250 ms.
                    if (activity.penaltyShown || activity.judging || activity.isFeedbackVisible() || activity.handledIntent == activity.getIntent()) {
                        handler.postDelayed(this, 250L);
                        return;
                    }
                    activity.refreshAiGuideState();
                    int earlyMode;
                    // Early mode is on when an early day is set. It skips the gate read entirely
                    // and later takes the wait as the larger of the cooldown and the penalty
                    // remaining.
                    if (activity.getEarlyDay() != null) {
                        earlyMode = 1;
                    } else {
                        earlyMode = 0;
                    }
                    if (earlyMode == 0) {
                        Object state;
                        try {
                            // A throw from building the status is caught, so the polling loop
                            // survives it.
                            state = LorreVelHelper.sharedInstance.buildStatus(activity);
                        } catch (Throwable e) {
                            state = a.a_2.k(e);
                        }
                        // This branch shows the status-read failure message, but only if the
                        // feedback view exists. It then re-polls after 1000 ms instead of 250 ms.
                        if (c1.e_2.a(state) != null) {
                            if (activity.feedbackText != null) {
                                activity.showFeedback("状态读取失败，请联系家长。", CategoryPresets.error, false);
                            }
                            handler.postDelayed(this, 1000L);
                            return;
                        }
                        GateState gate = (GateState) state;
                        // A PENALTY block reached with a timed-return package shows the rest timer
                        // instead of a question and keeps polling.
                        if (gate.reason == BlockReason.PENALTY && activity.getIntent().getStringExtra("timed-return-package") != null) {
                            activity.showRestTimer(gate);
                            handler.postDelayed(this, 250L);
                            return;
                        }
                        // Once the gate no longer needs a quiz for this activity's target, the
                        // result is handled as a pass and polling stops here.
                        if (!gate.needsQuiz(activity.getGateTarget())) {
                            activity.handleSubmitResult(true, null);
                            return;
                        }
                        // If a rest view was created, the question view is rebuilt before the
                        // penalty dialog is shown for the round choice.
                        if (activity.restView != null) {
                            activity.buildQuestionView();
                        }
                        activity.showPenaltyDialog(gate.roundChoice);
                    }
                    // The view is rebuilt whenever the stored question differs from the displayed
                    // one. If the activity is finishing after the rebuild, the loop ends.
                    if (!Intrinsics.areEqual(activity.getCurrentQuestion(), activity.currentQuestion)) {
                        activity.buildQuestionView();
                        if (activity.isFinishing()) {
                            return;
                        }
                    }
                    // An expired cooldown gives a negative difference, which is clamped to 0.
                    long remaining = activity.getSettings().getCooldownUntil() - System.currentTimeMillis();
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    if (earlyMode != 0) {
                        remaining = Math.max(remaining, activity.getSettings().getPenaltyRemaining());
                    }
                    // Rounds up to whole seconds: 1 ms and 1000 ms both give 1, 1001 ms gives 2,
                    // and only 0 ms gives 0.
                    long seconds = (remaining + 999) / 1000;
                    Dialog penaltyDialog = activity.penaltyDialog;
                    // The timed-return snapshot is sent once per activity, guarded by
                    // timedReturnReported. It goes out only outside early mode, and only when the
                    // activity has focus or the penalty dialog is showing.
                    if (activity.hasWindowFocus() || (penaltyDialog != null && penaltyDialog.isShowing())) {
                        if (earlyMode == 0 && activity.getIntent().getStringExtra("timed-return-package") != null && !activity.timedReturnReported) {
                            activity.timedReturnReported = true;
                            kotlin.text.Regex companion = UsageTracker.ID_PATTERN;
                            UsageTracker tracker = GateHelpers.getAppComponent(activity);
                            tracker.getClass();
                            tracker.sendSnapshot(new ActionRunner(4, tracker));
                        }
                    }
                    if (seconds == 0) {
                        penaltyDialog = activity.penaltyDialog;
                        // Usage is recorded only after the countdown reaches 0, with no penalty
                        // dialog showing and the window focused.
                        if ((penaltyDialog == null || !penaltyDialog.isShowing()) && activity.hasWindowFocus()) {
                            QuizQuestion current = activity.currentQuestion;
                            if (current != null) {
                                // When an early day is set, it takes the place of the settings'
                                // current date in the usage key.
                                LocalDate dateLocal = activity.getEarlyDay();
                                if (dateLocal == null) {
                                    dateLocal = activity.getSettings().getCurrentDate();
                                }
                                // lastUsageKey keeps the last (date, question) pair, so the same
                                // question on the same day is recorded once no matter how many
                                // ticks pass.
                                kotlin.Pair usageKey = new kotlin.Pair(dateLocal, current);
                                if (!Intrinsics.areEqual(activity.lastUsageKey, usageKey)) {
                                    activity.lastUsageKey = usageKey;
                                    kotlin.text.Regex companion = UsageTracker.ID_PATTERN;
                                    UsageTracker tracker = GateHelpers.getAppComponent(activity);
                                    Intrinsics.checkNotNull(dateLocal);
                                    tracker.getClass();
                                    tracker.recordUsage("use", dateLocal, current);
                                }
                            }
                        }
                    }
                    View submitButton = activity.submitButton;
                    if (submitButton != null) {
                        // Submit and input unlock together, only at 0 seconds and only when no
                        // judging is running.
                        submitButton.setEnabled(seconds == 0 && !activity.judging);
                        activity.setInputEnabled(seconds == 0 && !activity.judging);

                        String lastWrong = activity.lastWrongAnswer;
                        int wrongAgain;
                        // wrongAgain is 1 only when lastWrongAnswer equals the current question's
                        // id. A null question never matches.
                        if (lastWrong != null) {
                            QuizQuestion question = activity.currentQuestion;
                            if (lastWrong.equals(question != null ? question.id : null)) {
                                wrongAgain = 1;
                            } else {
                                wrongAgain = 0;
                            }
                        } else {
                            wrongAgain = 0;
                        }

                        if (seconds > 0L) {
                            // Three wait strings, each filled with the seconds: the wrong-again
                            // wait, the next-question wait when a last wrong answer exists but
                            // does not match, and otherwise the plain question wait.
                            String text = activity.getString(wrongAgain != 0 ? R.string.lorrevel_wrong_wait : activity.lastWrongAnswer != null ? R.string.lorrevel_next_question_wait : R.string.lorrevel_question_wait, Long.valueOf(seconds));
                            Intrinsics.checkNotNullExpressionValue(text, "getString(...)");

                            activity.showFeedback(text, CategoryPresets.info, false);
                        } else {
                            TextView feedback = activity.feedbackText;
                            if (feedback != null) {
                                String text = feedback.getText().toString();
                                // At 0 seconds, feedback that passes the "秒后" check is replaced by
                                // an answer prompt and lastWrongAnswer is cleared. Other feedback
                                // is left as is.
                                if (y1.i_2.h0(text, "秒后", false)) {
                                    activity.showFeedback(wrongAgain != 0 ? "可以重新选择或输入答案" : "请选择或输入答案", CategoryPresets.neutral, true);
                                    activity.lastWrongAnswer = null;
                                }
                            } else {
                                // A null feedback view at this point throws instead of being
                                // skipped, which ends the loop.
                                Intrinsics.throwUninitializedPropertyAccessException("feedback");
                                throw null;
                            }
                        }
                        // The quiz screen keeps ticking every 250 ms while counting down or
                        // waiting for an answer.
                        handler.postDelayed(this, 250L);
                        return;
                    } else {
                        // A null submit button throws the same way, so the loop stops here.
                        Intrinsics.throwUninitializedPropertyAccessException("submit");
                        throw null;
                    }
                }
            case 4:
                {
                    LorreVelHelper helper = LorreVelHelper.sharedInstance;
                    LorreVelOverlay overlay = (LorreVelOverlay) this.target;
                    // With no container, polling stops without re-posting.
                    if (overlay.container == null) {
                        return;
                    }
                    // On a locked screen the overlay hides, and the loop ends with nothing
                    // re-posted.
                    if (!overlay.isScreenUnlocked()) {
                        ((LorreVelOverlay) this.target).hideTemporarily();
                        return;
                    }
                    ((LorreVelOverlay) this.target).pressMediaKey();
                    // After the media key press, an active overlay or a showing result only waits,
                    // re-checking every 500 ms.
                    LorreVelOverlay overlay2 = (LorreVelOverlay) this.target;
                    if (overlay2.active || overlay2.isResultShowing()) {
                        ((LorreVelOverlay) this.target).mainHandler.postDelayed(this, 500L);
                        return;
                    }
                    LorreVelOverlay overlay3 = (LorreVelOverlay) this.target;
                    Object state;
                    try {
                        // The status is read for the overlay's service, and a throw is caught so
                        // polling can go on.
                        state = helper.buildStatus(overlay3.getService());
                    } catch (Throwable e) {
                        state = a.a_2.k(e);
                    }
                    LorreVelOverlay overlay4 = (LorreVelOverlay) this.target;

                    // This is the branch that uses the GateState. The else at the end shows the
                    // failure text and re-polls after 1000 ms.
                    if (c1.e_2.a(state) == null) {
                        GateState gate = (GateState) state;
                        // Any reason other than QUIZ closes the overlay. A reason other than NONE
                        // also opens its own screen, and then ServiceRegistry.changeListener runs
                        // if set. The loop ends either way.
                        if (gate.reason != BlockReason.QUIZ) {
                            ((LorreVelOverlay) this.target).close();
                            BlockReason reason = gate.reason;
                            if (reason != BlockReason.NONE) {
                                LorreVelHelper.launchForReason(((LorreVelOverlay) this.target).getService(), reason, null);
                            }
                            Object observation = ServiceRegistry.lastObservation;
                            kotlin.jvm.functions.Function0 fullSession = ServiceRegistry.changeListener;
                            if (fullSession != null) {
                                fullSession.invoke();
                                return;
                            }
                            return;
                        }
                        // The question is shown again when the stored pending question or the
                        // current item no longer matches the gate's round choice.
                        if (!Intrinsics.areEqual(((LorreVelOverlay) this.target).settings.getPendingQuestion(), ((LorreVelOverlay) this.target).currentQuestion) || !Intrinsics.areEqual(((LorreVelOverlay) this.target).getCurrentItem(), gate.roundChoice)) {
                            ((LorreVelOverlay) this.target).showQuestion(gate.roundChoice);
                        }
                        // This uses the same clamp and round-up as the quiz screen, so 2500 ms
                        // left shows 3 seconds.
                        long remaining = ((LorreVelOverlay) this.target).settings.getCooldownUntil() - System.currentTimeMillis();
                        if (remaining < 0) {
                            remaining = 0;
                        }
                        long seconds = (remaining + 999) / 1000;
                        View submitButton = ((LorreVelOverlay) this.target).submitButton;
                        if (submitButton != null) {
                            // The button is enabled exactly when seconds is 0.
                            if (seconds != 0) {
                                enabled = false;
                            }

                            submitButton.setEnabled(enabled);
                        }

                        if (seconds == 0) {
                            LorreVelOverlay overlay5 = (LorreVelOverlay) this.target;
                            View button = overlay5.submitButton;
                            // Usage is recorded only with a submit button, no current item and a
                            // current question. The saved pair limits it to once per (date,
                            // question).
                            if (button != null && overlay5.getCurrentItem() == null) {
                                QuizQuestion question = overlay5.currentQuestion;
                                if (question != null) {
                                    LocalDate dateLocal = overlay5.settings.getCurrentDate();
                                    kotlin.Pair usageKey = new kotlin.Pair(dateLocal, question);
                                    if (!Intrinsics.areEqual(overlay5.getSavedPair(), usageKey)) {
                                        overlay5.setSavedPair(usageKey);
                                        kotlin.text.Regex companion = UsageTracker.ID_PATTERN;
                                        UsageTracker tracker = GateHelpers.getAppComponent(overlay5.getService());
                                        Intrinsics.checkNotNull(dateLocal);
                                        tracker.getClass();
                                        tracker.recordUsage("use", dateLocal, question);
                                    }
                                }
                            }
                        }

                        // During the cooldown, the status text shows the wrong-answer wait with
                        // the seconds. Successful ticks re-post every 500 ms.
                        if (seconds > 0) {
                            LorreVelOverlay overlay5 = (LorreVelOverlay) this.target;
                            TextView status = overlay5.getStatusText();
                            if (status != null) {
                                status.setText(overlay5.getService().getString(R.string.lorrevel_wrong_wait, Long.valueOf(seconds)));
                            }
                        }
                        ((LorreVelOverlay) this.target).mainHandler.postDelayed(this, 500L);
                        return;
                    } else {
                        // Failure path: a fixed status message, then a slower 1000 ms retry.
                        TextView status = overlay4.getStatusText();
                        if (status != null) {
                            status.setText("状态读取失败，请联系家长");
                        }

                        overlay4.mainHandler.postDelayed(this, 1000L);
                        return;
                    }
                }
            default:
                {
                    LorreVelHelper helper = LorreVelHelper.sharedInstance;
                    // Rule-block screen: the content is refreshed from a new status read on each
                    // pass.
                    RuleBlockActivity activity = (RuleBlockActivity) this.target;
                    Object state;
                    try {
                        state = helper.buildStatus(activity);
                    } catch (Throwable e) {
                        state = a.a_2.k(e);
                    }
                    // A kotlin.Result.Failure state skips the update. The check below then decides whether to
                    // show the fallback text, and the loop re-posts every second either way.
                    if (!(state instanceof kotlin.Result.Failure)) {
                        GateState gate = (GateState) state;
                        BlockReason reason = gate.reason;
                        BlockReason[] reasons = new BlockReason[3];
                        BlockReason penalty = reasons[0] = BlockReason.PENALTY;
                        BlockReason prepare = BlockReason.DAILY_LIMIT;
                        reasons[1] = prepare;
                        BlockReason parentPause = BlockReason.PARENT_PAUSE;
                        reasons[2] = parentPause;

                        // Only PENALTY, DAILY_LIMIT and PARENT_PAUSE (the reasons showReasonScreen
                        // opens it for) keep this screen. Any other reason opens its own screen and removes this task.
                        if (!d1.j_2.j0(reasons).contains(reason)) {
                            LorreVelHelper.launchForReason(activity, reason, null);
                            activity.finishAndRemoveTask();
                            return;
                        }
                        boolean isPenalty;
                        // PENALTY selects the rest layout. showContent runs only when restMode
                        // differs from that, so the content is not redrawn on every tick.
                        if (reason == penalty) {
                            isPenalty = true;
                        } else {
                            isPenalty = false;
                        }

                        if (activity.restMode != isPenalty) {
                            activity.showContent(isPenalty);
                        }
                        int studyMode;
                        // The study wording applies only to DAILY_LIMIT blocks while
                        // getQuickModeOrManual returns "study".
                        if (Intrinsics.areEqual(activity.getSettings().getQuickModeOrManual(), "study") && reason == prepare) {
                            studyMode = 1;
                        } else {
                            studyMode = 0;
                        }
                        // A DAILY_LIMIT block whose daily progress is still NEW gets the new-questions
                        // wording.
                        if (reason == prepare && activity.getSettings().currentSettings().playUnlock == UnlockMode.NEW) {
                            newPending = 1;
                        }
                        TextView view = activity.titleView;
                        if (view != null) {
                            // Title priority runs parent pause, then study, then new questions,
                            // then daily limit, and otherwise the rest title for PENALTY.
                            view.setText(reason == parentPause ? "家长按下了暂停" : studyMode != 0 ? "专注学习期间不能使用这些 App" : newPending != 0 ? "先答完今天的新题" : reason == prepare ? "先答完今天的题目" : "先休息一下");

                            // Minutes round up as (ms + 59999) / 60000, so 60001 ms shows 2 and 1
                            // ms shows 1. Parent pause uses the settings' pause remaining, PENALTY
                            // uses the gate's penaltyRemaining, and study mode leaves the message
                            // empty.
                            RuleBlockActivity.showMessage(activity, reason == parentPause ? d1.c_2.e("再等 ", ((activity.getSettings().getParentPauseRemaining() + 59999) / 60000) + " 分钟", "，就可以再试。") : studyMode != 0 ? "" : newPending != 0 ? "回到自律宝的「答题」页，完成剩余新题后再来玩。" : reason == prepare ? "回到自律宝的「答题」页，完成剩余题目后再来玩。" : d1.c_2.e("还要休息 ", ((gate.penaltyRemaining + 59999) / 60000) + " 分钟", "。"));

                            // checkRunning limits the snapshot send to once per activity.
                            if (!activity.checkRunning) {
                                activity.checkRunning = true;
                                kotlin.text.Regex companion = UsageTracker.ID_PATTERN;
                                UsageTracker tracker = GateHelpers.getAppComponent(activity);

                                tracker.getClass();
                                tracker.sendSnapshot(new ActionRunner(4, tracker));
                            }
                        } else {
                            // A null title view throws here instead of skipping the update.
                            Intrinsics.throwUninitializedPropertyAccessException("title");
                            throw null;
                        }
                    }
                    if (c1.e_2.a(state) != null) {
                        RuleBlockActivity.showMessage(activity, "暂时无法查看剩余时间。");
                    }

                    activity.mainHandler.postDelayed(this, 1000L);
                    return;
                }
        }
    }
}
