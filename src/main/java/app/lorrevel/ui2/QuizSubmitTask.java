/*
 * The submit path is guarded in layers. It runs only when the activity's lastIntent is not the
 * current intent, and it cancels voice input first. It then ignores the tap while judging or
 * showing feedback. When there is no early day it reads the gate status, which may redirect,
 * finish the task or show a penalty dialog. AI-graded questions are length-checked, recorded with
 * submitAttempt and graded in a lifecycle coroutine, while other questions are graded
 * synchronously through answerQuestion.
 */
package app.lorrevel.ui2;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.velbetra.android.lorrevel.QuizActivity;

import java.time.LocalDate;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs one of two actions chosen by mode. 0 opens the AI tutor panel for the question, and any
 * other value runs the submit flow. Both return kotlin.Unit.INSTANCE.
 */
public final class QuizSubmitTask implements kotlin.jvm.functions.Function0 {
	public final int mode;

	public final QuizQuestion question;
	public final QuizActivity activity;

	public QuizSubmitTask(QuizActivity activity, QuizQuestion question, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.question = question;
	}

	@Override
	public final Object invoke() {
		switch (this.mode) {
			case 0:
				{
					QuizActivity activity = this.activity;
					QuizQuestion question = this.question;
					QuizActivity quizActivity = QuizActivity.instance;
					// Wraps the activity's requestAiPermissions so the tutor panel can ask for
					// permissions through the activity.
					BridgeCallHandler requestPermissionAction = new BridgeCallHandler(2, activity, QuizActivity.class, "requestAiPermissions", "requestAiPermissions([Ljava/lang/String;Lkotlin/jvm/functions/Function0;)V", 0, 0, 5);
					AiTutorPanel panel = new AiTutorPanel(activity, question, requestPermissionAction, 8);
					panel.showPanel(null);
					return kotlin.Unit.INSTANCE;
				}
			default:
				{
					QuizActivity activity = this.activity;
					QuizQuestion question = this.question;
					LorreVelHelper helper = LorreVelHelper.sharedInstance;
					// The check compares references, so the submit flow proceeds only when
					// lastIntent is a different object from getIntent().
					if (activity.lastIntent != activity.getIntent()) {
						VoiceInput voiceInput = activity.answerWatcher;
						if (voiceInput != null) {
							voiceInput.cancelRecognition();
						}
						// A tap while grading is underway or while feedback is on screen does
						// nothing.
						if (!activity.judging && !activity.isFeedbackVisible()) {
							LocalDate earlyDay = activity.getEarlyDay();
							if (earlyDay == null) {
								Object statusObj;
								// A thrown exception is kept as the status value. When c1.e_2.a
								// yields a Throwable from it, an error is shown and submission
								// stops.
								try {
									statusObj = helper.buildStatus(activity);
								} catch (Throwable t) {
									statusObj = a.a_2.k(t);
								}
								if (c1.e_2.a(statusObj) != null) {
									activity.showFeedback("状态读取失败，请联系家长", CategoryPresets.error, true);
									break;
								}
								GateState state = (GateState) statusObj;
								// If no quiz is needed, the screen for the gate reason is launched
								// and this task is closed instead of grading.
								if (!state.needsQuiz(activity.isDeferredFromHome())) {
									LorreVelHelper.launchForReason(activity, state.reason, null);
									activity.finishAndRemoveTask();
									break;
								}
								RoundChoice roundChoice = state.roundChoice;
								// A pending round choice takes priority, so the penalty dialog is
								// shown and nothing is submitted.
								if (roundChoice != null) {
									activity.showPenaltyDialog(roundChoice);
									break;
								}
							}
							if (question.aiGrade) {
								ImageAnswerPanel imageAnswerPanel = activity.aiGuide;
								String imageUrl = imageAnswerPanel != null ? imageAnswerPanel.imageUrl : null;
								// AI grading accepts either non-blank text or an uploaded image,
								// and it refuses only when both are missing.
								if (y1.i_2.q0(activity.answerText) && imageUrl == null) {
									activity.showFeedback("请填写、选择或上传答案图片", CategoryPresets.warning, true);
									break;
								}
								String answerText = activity.answerText;
								if (!activity.judging) {
									// Limits are a question text of at most 500 chars and expected
									// answers of at most 200 chars. The answers list is used, or
									// the single answer when the list is empty, joined by
									// newlines; for example "12" and "twelve" give "12\ntwelve",
									// which is 9 chars. The user's answer is checked separately
									// against 200.
									if ((question.text.length() > 500) ? false : d1.k_2.o0(question.answers.isEmpty() ? a.a_2.y(question.answer) : question.answers, "\n", null, 62).length() <= 200) {
										if (answerText.length() > 200) {
											activity.showFeedback("题目或答案超过字数限制，请联系家长修改。", CategoryPresets.warning, true);
										} else {
											app.lorrevel.ui.AiCommentPanel speechReader = activity.speechReader;
											// Without the comment panel the tap ends here with no
											// message.
											if (speechReader != null) {
												Object saveResult;
												try {
													// The attempt is saved before grading starts, and it
													// becomes the activity's quizObserver.
													saveResult = activity.getGate().submitAttempt(earlyDay, question);
												} catch (Throwable t) {
													saveResult = a.a_2.k(t);
												}
												Throwable ex = c1.e_2.a(saveResult);
												if (ex == null) {
													AnswerAttempt attempt = (AnswerAttempt) saveResult;
													activity.quizObserver = attempt;
													QuestionSpeaker speaker = activity.timerSession;
													if (speaker != null) {
														speaker.stop();
													}
													activity.timerSession = null;
													speechReader.hide();
													if (activity.answerInput instanceof EditText) {
														Window window = activity.getWindow();
														View view = activity.getWindow().getDecorView();
														new androidx.core.view.WindowInsetsControllerCompat(window, view).hide(androidx.core.view.WindowInsetsCompat.Type.ime());
													}
													// Setting judging before the coroutine starts makes
													// the check above ignore repeated taps while grading
													// runs.
													activity.judging = true;
													Button button = activity.submitButton;
													if (button != null) {
														ButtonLoading.setLoading(button, true);
														activity.showFeedback("正在判题，请稍候", CategoryPresets.info, true);
														// The coroutine runs in the activity's lifecycle
														// scope, so it is cancelled when the activity is
														// destroyed.
														z1.y.l(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(activity), null, null, new SubmitQuestionCoroutine(activity, speechReader, attempt, question, answerText, imageUrl), 3);
													} else {
														Intrinsics.throwUninitializedPropertyAccessException("submit");
														throw null;
													}
												} else {
													String message;
													// Messages from IllegalArgumentException are shown
													// as they are, or as empty text if null. Any other
													// failure gets a generic retry message.
													if (ex instanceof IllegalArgumentException) {
														String exceptionMessage = ex.getMessage();
														message = exceptionMessage != null ? exceptionMessage : "";
													} else {
														message = "暂时无法提交，请重试或联系家长。";
													}
													activity.showFeedback(message, CategoryPresets.warning, true);
												}
											}
										}
									} else {
										activity.showFeedback("题目或答案超过字数限制，请联系家长修改。", CategoryPresets.warning, true);
									}
								}
							} else if (y1.i_2.q0(activity.answerText)) {
								activity.showFeedback("请先填写或选择答案", CategoryPresets.warning, true);
							} else {
								Object saveResult;
								try {
									// Non-AI questions are graded at once. A non-null outcome
									// shows the result, and a null outcome rebuilds the view only
									// if the current question has changed.
									saveResult = activity.getGate().answerQuestion(activity.answerText, earlyDay, question);
								} catch (Throwable t) {
									saveResult = a.a_2.k(t);
								}
								if (!(saveResult instanceof kotlin.Result.Failure)) {
									AnswerOutcome outcome = (AnswerOutcome) saveResult;
									if (outcome != null) {
										activity.showAnswerResult(question, outcome);
									} else if (!Intrinsics.areEqual(activity.getCurrentQuestion(), question)) {
										activity.buildQuestionView();
									}
								}
								// A failure from answerQuestion skips the result display above and
								// shows a save error instead.
								if (c1.e_2.a(saveResult) != null) {
									activity.showFeedback("保存失败，请重试或联系家长", CategoryPresets.error, true);
								}
							}
						}
					}
					break;
				}
		}
		return kotlin.Unit.INSTANCE;
	}
}
