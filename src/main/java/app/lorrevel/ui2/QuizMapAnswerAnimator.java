/*
 * Shows the outcome of an early answer on the child home quest map: it restores the scroll
 * position, finds the answered level under the given date and shows a result message. When
 * animators are enabled it then animates the level's view: a pop-in for a correct answer, a coin
 * flying from the source rectangle for an answer moved later in review, and a shake otherwise.
 * Each step bails out quietly when the activity is not resumed, the map is hidden, or the level or
 * its view cannot be found.
 */
package app.lorrevel.ui2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;

import app.quiz.tasks.DispatchTask;

import app.velbetra.android.lorrevel.ChildHomeActivity;

import cn.zilvbaoapp.android.R;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class QuizMapAnswerAnimator implements Runnable {
    public final ChildHomeActivity activity;
    public final Integer scrollY;
    public final List days;
    public final EarlyAnswerFeedback feedback;
    public final Rect sourceRect;
    public final LocalDate date;

    public QuizMapAnswerAnimator(ChildHomeActivity childHomeActivity, Integer scrollY, List list, EarlyAnswerFeedback earlyAnswerFeedback, Rect rect, LocalDate localDate) {
        this.activity = childHomeActivity;
        this.scrollY = scrollY;
        this.days = list;
        this.feedback = earlyAnswerFeedback;
        this.sourceRect = rect;
        this.date = localDate;
    }

    @Override
    public final void run() {
        String message;
        Object found;
        EarlyAnswerFeedback earlyAnswerFeedback = this.feedback;
        boolean correct = earlyAnswerFeedback.correct;
        String levelId = earlyAnswerFeedback.questionId;
        int count = earlyAnswerFeedback.number;
        ChildHomeActivity childHomeActivity = this.activity;
        // Stops unless the lifecycle state has reached RESUMED.
        if (childHomeActivity.getLifecycle().getCurrentState().compareTo(androidx.lifecycle.Lifecycle.State.RESUMED) < 0) {
            return;
        }
        QuizCalendarView quizCalendarView = childHomeActivity.questMap;
        if (quizCalendarView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("questMap");
            throw null;
        }
        // isShown is false when the map or any of its ancestors is not visible, and in that case
        // there is nothing to animate.
        if (!quizCalendarView.isShown()) {
            return;
        }
        Integer scrollY = this.scrollY;
        // A null scrollY leaves the current scroll position untouched.
        if (scrollY != null) {
            int y = scrollY.intValue();
            ScrollView scrollView = childHomeActivity.mapScroll;
            if (scrollView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mapScroll");
                throw null;
            }
            scrollView.scrollTo(0, y);
        }
        // Linear search for the first LearningDay whose date equals the answered date; found stays
        // null when none matches.
        Iterator it = this.days.iterator();
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            found = it.next();
            if (((LearningDay) found).day.equals(this.date)) {
                break;
            }
        }
        LearningDay learningDay = (LearningDay) found;
        List levels = learningDay != null ? learningDay.levels : null;
        Iterator levelIterator = (levels == null ? d1.s_2.a : levels).iterator();
        int levelIndex = 0;
        // levelIndex ends as the zero-based position of the level whose id equals the feedback's
        // questionId, or -1 when no level matches.
        while (true) {
            if (!levelIterator.hasNext()) {
                levelIndex = -1;
                break;
            } else if (((LearningLevel) levelIterator.next()).id.equals(levelId)) {
                break;
            } else {
                levelIndex++;
            }
        }
        // An unknown level produces neither a message nor an animation.
        if (levelIndex < 0) {
            return;
        }
        boolean reviewable = earlyAnswerFeedback.queuedForReview;
        boolean moved = false;
        if (reviewable) {
            // Moved means the answer is queued for review and the level's one-based position is
            // beyond number. For example, index 4 with number 3 gives 5 > 3, so it is moved; index
            // 2 with number 3 gives 3 > 3, which is false, so the review message is shown.
            moved = levelIndex + 1 > count;
        }
        // Message priority is correct first, then moved, then review, then wrong; number is passed
        // as the format argument in every case.
        message = childHomeActivity.getString(correct ? R.string.lorrevel_home_answer_correct
                : moved ? R.string.lorrevel_home_answer_moved
                : reviewable ? R.string.lorrevel_home_answer_review : R.string.lorrevel_home_answer_wrong,
                Integer.valueOf(count));
        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
        childHomeActivity.showMessage(message);
        QuizCalendarView quizCalendarView2 = childHomeActivity.questMap;
        if (quizCalendarView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("questMap");
            throw null;
        }
        // The wrong-answer coin look is read before clearPressedView runs.
        CoinLook coin = quizCalendarView2.wrongLook;
        quizCalendarView2.clearPressedView();
        // areAnimatorsEnabled is false when the system animator duration scale is 0; the message
        // has already been shown by then.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        TextView textView = (TextView) quizCalendarView2.viewsByKey.get(levelId);
        if (textView == null) {
            return;
        }
        if (correct) {
            QuizCalendarView.popIn(textView, 0L);
            return;
        }
        Rect rect = new Rect();
        // getLocalVisibleRect fills rect with the map's visible part in its own coordinates, and
        // returns false when no part is on screen.
        if (!quizCalendarView2.getLocalVisibleRect(rect)) {
            return;
        }
        if (moved) {
            Rect rect2 = this.sourceRect;
            // The coin flies only when the source rectangle is known, overlaps the visible area,
            // and sits above the level's view.
            if (rect2 != null && Rect.intersects(rect2, rect) && textView.getTop() > rect2.top) {
                // Fly a coin from the source rect towards the level, stopping at the visible bottom edge
                int distance = Math.min(textView.getTop(), rect.bottom - quizCalendarView2.dp(12)) - rect2.top;
                if (distance < 0) {
                    distance = 0;
                }
                float left = textView.getLeft() - rect2.left;
                float translationY = distance;
                // The horizontal shift is scaled by the share of the vertical gap actually
                // travelled, so the coin stays on the line toward the level. For example, 120 ×
                // 464 / 600 = 92.8. The divisor is positive because of the top check above.
                float translationX = left * translationY / (textView.getTop() - rect2.top);
                float padding = 7.0f * quizCalendarView2.density;
                TextView coinView = new TextView(quizCalendarView2.getContext());
                coinView.setText(String.valueOf(count));
                coinView.setTypeface(quizCalendarView2.numberFont);
                // Two-digit counts get a 30sp font; counts of 100 or more drop to 20sp so they fit
                // the coin.
                coinView.setTextSize(count < 100 ? 30.0f : 20.0f);
                coinView.setGravity(17);
                coinView.setPadding(0, 0, 0, (int) padding);
                coinView.setTextColor(coin.text);
                coinView.setBackground(new BotAvatarDrawable(coin.face, coin.rim, coin.shine, padding, false));
                coinView.setImportantForAccessibility(2);
                // The coin is measured exactly at the source rectangle's size and laid out at its
                // position, because overlay views get no layout pass of their own.
                coinView.measure(View.MeasureSpec.makeMeasureSpec(rect2.width(), 1073741824), View.MeasureSpec.makeMeasureSpec(rect2.height(), 1073741824));
                coinView.layout(rect2.left, rect2.top, rect2.right, rect2.bottom);
                quizCalendarView2.getOverlay().add(coinView);
                quizCalendarView2.pressedView = coinView;
                // After a 160 ms delay the coin moves, fades out and shrinks to 84% over 760 ms,
                // slowing as it goes.
                coinView.animate().translationX(translationX).translationY(translationY).alpha(0.0f).scaleX(0.84f).scaleY(0.84f).setStartDelay(160L).setDuration(760L).setInterpolator(new DecelerateInterpolator()).withEndAction(new DispatchTask(9, quizCalendarView2, coinView)).start();
                return;
            }
        }
        // Reached for wrong or review answers, and for moved answers without a usable source
        // rectangle; the shake runs only when the map's context is a GateActivityBase.
        GateActivityBase host = null;
        Context context = quizCalendarView2.getContext();
        if (context instanceof GateActivityBase) {
            host = (GateActivityBase) context;
        }
        if (host != null) {
            host.shake$LorreVel_app_release(textView);
        }
    }
}
