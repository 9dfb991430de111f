/*
 * Builds a quiz map as absolutely positioned children of a FrameLayout: for each LearningDay in
 * focusScreen, rebuild() adds a day header and then one numbered coin per LearningLevel, whose
 * horizontal position follows a sine of the running coin index, with optional hint bubbles,
 * pulsing halos, result badges and decorations. Each coin's center goes into points, and onDraw
 * joins consecutive centers with a wide track under a dotted stroke. rebuild() keys its inputs and
 * width into lastState and returns early when nothing changed; otherwise it cancels every looping
 * animator in roundPosMap before re-adding views. shownKeys carries the correct coins from one
 * build to the next so newly correct ones pop in, and the attach, detach and size callbacks post
 * deferred work or stop animators.
 */
package app.lorrevel.ui2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.velbetra.android.lorrevel.ChildHomeActivity;

import kotlin.Pair;
import kotlin.Triple;

import cn.zilvbaoapp.android.R;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

// Quiz map: one numbered coin per question, laid out on a sine wave, grouped by day headers
// and joined by a dotted path.
public final class QuizCalendarView extends FrameLayout {
    /**
     * Three-argument callback, read and written only through getOnPlay and setOnPlay in this
     * class.
     */
    public kotlin.jvm.functions.Function3 onPlay;
    /**
     * Backing field for getOnTimedPlay and setOnTimedPlay.
     */
    public kotlin.jvm.functions.Function0 diff;
    public kotlin.jvm.functions.Function0 onLevelUp;
    /**
     * Pair(date, quizId) keys of the correct coins from the previous rebuild; null until the first
     * build completes, which keeps the first build from popping in every correct coin.
     */
    public HashSet shownKeys;
    public kotlin.jvm.functions.Function0 onMapLayout;
    /**
     * Top y of today's day header in the last build; stays 0 when no LearningDay equals focusX.
     */
    public int todayTop;
    /**
     * y just past today's last coin row, set after today's coins are placed.
     */
    public int todayBottom;
    /**
     * y just below the hint bubble above the focused coin. Inside rebuild it also works as a flag:
     * while it is still 0, no coin of today has taken the focus yet. If no coin takes it, it falls
     * back to todayTop.
     */
    public int focusY;
    public Integer previousLastY;
    /**
     * Reference date compared with each day; when null, rebuild removes all views and stops.
     */
    public LocalDate focusX;
    /**
     * When true and there is no activeQuizId, today's open coins become answerable ahead of time.
     */
    public boolean quizPref;
    /**
     * Only chooses between the two waiting texts, on the hint bubble and in the coin's content
     * description.
     */
    public boolean controlEnabled;
    public String activeQuizId;
    /**
     * Width at the last rebuild that passed the state check; onSizeChanged compares new widths
     * against it.
     */
    public int lastWidth;
    /**
     * Pair of (focusScreen, focusX, quizPref) and (width, controlEnabled, activeQuizId) from the
     * last build; equal input makes rebuild a no-op.
     */
    public Pair lastState;
    /**
     * View living in this view's overlay, not in its children; clearPressedView removes it.
     */
    public TextView pressedView;
    public Typeface numberFont;
    /**
     * Read as a list of LearningDay by rebuild.
     */
    public List focusScreen;
    /**
     * Pair(PointF coin center, Boolean reached) in build order, in content coordinates;
     * drawConnectors reads consecutive entries.
     */
    public final ArrayList points;
    /**
     * Every infinitely repeating animator started during a build (bounces and halo pulses), kept
     * so rebuild and detach can cancel them.
     */
    public final ArrayList roundPosMap;
    /**
     * Today's coin views keyed by quiz id, in placement order.
     */
    public final LinkedHashMap viewsByKey;
    /**
     * Shared palette for failed coins; every other palette is created per coin in rebuild.
     */
    public final CoinLook wrongLook;
    /**
     * Reused for both connector strokes; round caps and joins soften the ends of each segment.
     */
    public final Paint paint;
    /**
     * Single Path reused for every connector segment and reset before each one.
     */
    public final Path quizAudio;
    public final float density;
    /**
     * Lazily created value that getDots casts to DashPathEffect, so the effect object is built
     * once, on first draw.
     */
    public final kotlin.Lazy quizTarget;

    public QuizCalendarView(ChildHomeActivity activity) {
        super(activity);
        this.numberFont = Typeface.DEFAULT_BOLD;
        this.focusScreen = d1.s_2.a;
        this.points = new ArrayList();
        this.roundPosMap = new ArrayList();
        this.viewsByKey = new LinkedHashMap();
        this.wrongLook = new CoinLook(Color.rgb(249, 226, 224), Color.rgb(227, 183, 180), Color.rgb(155, 70, 64), Color.argb(150, 255, 255, 255));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        this.paint = p;
        this.quizAudio = new Path();
        this.density = this.getResources().getDisplayMetrics().density;
        // ViewGroups skip onDraw by default; this is required for the connector path to be painted
        // under the coins.
        this.setWillNotDraw(false);
        // Without these, bounce offsets, overshooting pop-ins and the badge drawn 2dp above a coin
        // would be clipped at the view edges.
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.quizTarget = kotlin.LazyKt.lazy(new d1.ActionCallable(15, this));
    }

    /**
     * Starting from 55% scale and 40% alpha, grows the view back to full size over 460 ms after a
     * 120 ms + delayMs wait. The overshoot tension of 3 briefly pushes it past full size before
     * settling.
     */
    public static void popIn(View view, long delayMs) {
        // When system animations are off, the view is left untouched at full scale and alpha
        // instead of being stranded at 0.55.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        view.setScaleX(0.55f);
        view.setScaleY(0.55f);
        view.setAlpha(0.4f);
        view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setStartDelay(120 + delayMs)
                .setDuration(460)
                .setInterpolator(new OvershootInterpolator(3f))
                .start();
    }

    private final DashPathEffect getDots() {
        return (DashPathEffect) this.quizTarget.getValue();
    }

    /**
     * Horizontal swing in [-1, 1] for the n-th coin counted across all days, so the wave continues
     * across day headers. Example: index 0 gives sin(-1.2) ≈ -0.93, 1 gives -0.39, 2 gives 0.39, 3
     * gives 0.93; one full period spans about 7.85 coins.
     */
    public static final float waveOffset(int index) {
        return (float) Math.sin(index * 0.8 - 1.2);
    }

    /**
     * The parameter named delay is used as the duration: each half cycle takes that many ms, and
     * REVERSE with infinite repeats moves the view up by amplitude pixels and back, forever. The
     * animator is registered in roundPosMap because nothing else would stop it once the view is
     * removed.
     */
    public final void startBounce(View view, float amplitude, long delay) {
        float[] values = new float[]{0f, -amplitude};
        ObjectAnimator bounceAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, values);
        bounceAnimator.setDuration(delay);
        bounceAnimator.setRepeatCount(-1);
        bounceAnimator.setRepeatMode(ValueAnimator.REVERSE);
        bounceAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        bounceAnimator.start();
        this.roundPosMap.add(bounceAnimator);
    }

    /**
     * Cancels any view-property animation on the overlay view before detaching it; with no pressed
     * view it only clears the field.
     */
    public final void clearPressedView() {
        View pressed = this.pressedView;
        if (pressed != null) {
            pressed.animate().cancel();
            this.getOverlay().remove(pressed);
        }
        this.pressedView = null;
    }

    /**
     * Header row of two equal-weight 2dp lines that share the leftover width, with a rounded label
     * bubble between them. Today gets green text, a tinted bubble and an outline; future days get
     * lighter grey text than past days.
     */
    public final LinearLayout makeDayHeader(LocalDate day, LocalDate today) {
        int dividerColor;
        boolean isToday = day.equals(today);
        boolean isFuture = day.compareTo(today) > 0;
        LinearLayout banner = new LinearLayout(this.getContext());
        banner.setOrientation(LinearLayout.HORIZONTAL);
        // 16 is Gravity.CENTER_VERTICAL, so the thin lines line up with the middle of the taller
        // label.
        banner.setGravity(16);
        dividerColor = isToday ? Color.rgb(196, 236, 218) : Color.rgb(226, 229, 236);

        int finalDividerColor = dividerColor;
        View leftLine = new View(banner.getContext());
        leftLine.setBackgroundColor(finalDividerColor);
        LinearLayout.LayoutParams leftLineParams = new LinearLayout.LayoutParams(0, this.dp(2), 1f);
        banner.addView(leftLine, leftLineParams);
        TextView label = new TextView(banner.getContext());
        StringBuilder labelBuilder = new StringBuilder();
        labelBuilder.append(day.getYear()).append("年").append(day.getMonthValue()).append("月").append(day.getDayOfMonth()).append("日");
        if (isToday) {
            labelBuilder.append(" · 今天");
        }

        StringBuilder builder = labelBuilder;
        label.setText(builder.toString());
        label.setTextSize(15f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setGravity(17);
        label.setTextColor(isToday ? Color.rgb(22, 163, 106) : (isFuture ? Color.rgb(176, 182, 196) : Color.rgb(140, 147, 163)));
        label.setPadding(this.dp(14), this.dp(6), this.dp(14), this.dp(6));
        GradientDrawable bubbleBackground = new GradientDrawable();
        bubbleBackground.setCornerRadius(18f * this.density);
        // -1 is opaque white in ARGB int form.
        bubbleBackground.setColor(isToday ? Color.rgb(232, 250, 241) : -1);
        if (isToday) {
            bubbleBackground.setStroke(this.dp(1), Color.rgb(196, 236, 218));
        }

        GradientDrawable background = bubbleBackground;
        label.setBackground(background);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.setMarginStart(this.dp(10));
        labelParams.setMarginEnd(this.dp(10));
        banner.addView(label, labelParams);
        View rightLine = new View(banner.getContext());
        rightLine.setBackgroundColor(finalDividerColor);
        LinearLayout.LayoutParams rightLineParams = new LinearLayout.LayoutParams(0, this.dp(2), 1f);
        banner.addView(rightLine, rightLineParams);
        return banner;
    }

    /**
     * Truncates toward zero rather than rounding: at density 2.75, dp(6) is 16 (16.5 truncated).
     */
    public final int dp(int value) {
        return (int) ((value) * this.density);
    }

    /**
     * Draws one curved segment between each pair of consecutive coin centers, so fewer than two
     * points draws nothing.
     */
    public final void drawConnectors(Canvas canvas) {
        ArrayList pointsSnapshot = this.points;
        int pointCount = pointsSnapshot.size();
        for (int pointIndex = 1; pointIndex < pointCount; pointIndex++) {
            PointF pointStart = (PointF) ((Pair) pointsSnapshot.get(pointIndex - 1)).getFirst();
            Pair tmpMsg = (Pair) pointsSnapshot.get(pointIndex);
            PointF pointEnd = (PointF) tmpMsg.getFirst();
            // This flag is the reached value rebuild stored for the segment's end coin (its date
            // is on or before today), and it picks green over grey for both strokes.
            boolean correct = (Boolean) tmpMsg.getSecond();
            // Control points sit half the vertical gap away from each end, so the curve leaves and
            // enters each coin vertically. Example: start y 100 and end y 300 give an offset of
            // 100, so both control points have y 200.
            float curveOff = 0.5f * (pointEnd.y - pointStart.y);
            Path path2 = this.quizAudio;
            path2.reset();
            path2.moveTo(pointStart.x, pointStart.y);
            path2.cubicTo(pointStart.x, pointStart.y + curveOff, pointEnd.x, pointEnd.y - curveOff, pointEnd.x, pointEnd.y);
            Paint paint2 = this.paint;
            // The dash effect from the previous segment's top stroke must be cleared, or the wide
            // track would also be dotted.
            paint2.setPathEffect(null);
            float scale = this.density;
            paint2.setStrokeWidth(18f * scale);
            int red;
            int green;
            int blue;
            // wide pale track underneath
            if (correct) {
                red = 222;
                green = 247;
                blue = 235;
            } else {
                red = 239;
                green = 241;
                blue = 246;
            }
            paint2.setColor(Color.rgb(red, green, blue));
            canvas.drawPath(path2, paint2);
            // dotted line on top
            paint2.setPathEffect(this.getDots());
            paint2.setStrokeWidth(8f * scale);
            if (correct) {
                red = 110;
                green = 214;
                blue = 168;
            } else {
                red = 205;
                green = 210;
                blue = 220;
            }
            paint2.setColor(Color.rgb(red, green, blue));
            canvas.drawPath(path2, paint2);
        }
    }

    /**
     * Rebuilds every child from scratch, and only when the content width is positive and the
     * inputs or the view state differ from lastState. A call made while the width is 0 records
     * nothing, so a later call with a real width still runs.
     */
    public final void rebuild() {
        Triple dataKey = new Triple(this.focusScreen, this.focusX, this.quizPref);
        Triple viewKey = new Triple(this.getWidth(), this.controlEnabled, this.activeQuizId);
        Pair state = new Pair(dataKey, viewKey);
        if (this.getWidth() <= 0 || state.equals(this.lastState)) {
            return;
        }

        this.lastState = state;
        this.lastWidth = this.getWidth();
        // Looping animators must be cancelled before removeAllViews, or they would keep animating
        // detached views.
        ArrayList animators = this.roundPosMap;
        Iterator it = animators.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            ((Animator) element).cancel();
        }

        animators.clear();
        this.removeAllViews();
        ArrayList pointList = this.points;
        pointList.clear();
        LinkedHashMap keyedViews = this.viewsByKey;
        keyedViews.clear();
        LocalDate today = this.focusX;
        // Returning here leaves the map empty, because all views and points were already cleared
        // above.
        if (today == null) {
            return;
        }

        // Content width inside the padding; coin x values and points use this space, which matches
        // FrameLayout placing children at padding plus margin and onDraw translating by the
        // padding.
        float width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int ballWidth = this.dp(76);
        int ballHeight = this.dp(70);
        float depth = 7f * this.density;
        // Half-width of the wave: the smaller of a quarter of the content width and 100dp.
        // Example: width 1000 px at density 3 gives min(250, 300) = 250, so coin centers range
        // over 500 ± 250.
        float amplitude = Math.min(0.25f * width, 100f * this.density);
        int rowStep = this.dp(98);
        int widthInt = (int) width;
        // Keeps the EXACTLY and AT_MOST specs valid even if the padding exceeds the width.
        int measureWidth = widthInt < 1 ? 1 : widthInt;
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int exactWidthSpec = View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY);
        int atMostWidthSpec = View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.AT_MOST);
        int top = this.dp(6);
        HashSet shownNow = new HashSet();
        // Per-build outputs are reset so values from a previous build never leak into this one.
        this.previousLastY = null;
        this.todayTop = 0;
        this.todayBottom = 0;
        this.focusY = 0;
        int total = 0;
        // Total coin count over all days, used to tell whether a coin has a following neighbour in
        // the decoration test.
        for (Object entry : this.focusScreen) {
            total += ((LearningDay) entry).levels.size();
        }

        // Starting at -4 lets the very first coin qualify for a decoration, since 0 - (-4) = 4 is
        // at least 3.
        int lastDecorIndex = -4;
        int ballIndex = 0;
        int decorCount = 0;
        for (LearningDay learningDay : (List<LearningDay>) this.focusScreen) {
            LocalDate date = learningDay.day;
            ArrayList roundDots = learningDay.levels;
            boolean isToday = date.equals(today);

            // index of today's question that should be answered now, or -1
            int activeIndex = -1;
            // Only today can hold the active question: it is the first level whose id matches
            // activeQuizId and that is neither correct nor has a correction.
            if (isToday && this.activeQuizId != null) {
                int count = roundDots.size();
                for (int k = 0; k < count; k++) {
                    LearningLevel candidate = (LearningLevel) roundDots.get(k);
                    if (candidate.id.equals(this.activeQuizId) && !candidate.correct && candidate.correction == null) {
                        activeIndex = k;
                        break;
                    }
                }
            }

            if (isToday) {
                this.todayTop = top;
            }

            View dayHeader = this.makeDayHeader(date, today);
            dayHeader.measure(exactWidthSpec, unspecifiedSpec);
            // Header height is at least 36dp, even when the measured bubble is shorter.
            int headerHeight = Math.max(this.dp(36), dayHeader.getMeasuredHeight());
            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(-1, headerHeight);
            layoutParam.topMargin = top;
            this.addView(dayHeader, layoutParam);
            int y = this.dp(22) + headerHeight + top;
            // An empty day still gets a hint line and 48dp of space, so the next header does not
            // sit right under this one.
            if (roundDots.isEmpty()) {
                TextView emptyHint = new TextView(this.getContext());
                emptyHint.setText(isToday ? "今天还没有安排题目" : "这天没有安排题目");
                emptyHint.setTextSize(13f);
                emptyHint.setTextColor(ColorPalette.slate500);
                emptyHint.setGravity(17);
                FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-1, -2);
                hintParams.topMargin = y;
                this.addView(emptyHint, hintParams);
                y += this.dp(48);
            }

            int roundCount = roundDots.size();
            for (int idx = 0; idx < roundCount; idx++) {
                LearningLevel currentItem = (LearningLevel) roundDots.get(idx);
                int number = idx + 1;
                boolean correct = currentItem.correct;
                String quizId = currentItem.id;
                boolean fromReview = currentItem.fromMistakes;
                boolean retriesExhausted = currentItem.retriesExhausted;
                QuestionStatus retryState = currentItem.reanswer;
                RequestState correction = currentItem.correction;
                // A coin counts as failed when it has a correction in any state, or when retries
                // are exhausted by either flag.
                boolean failed = correction != null || retryState == QuestionStatus.EXHAUSTED || retriesExhausted;
                // Open means still to be answered; a coin waiting for a re-answer stays closed
                // unless it is today's active question.
                boolean open = !correct && !failed && (retryState != QuestionStatus.WAITING || idx == activeIndex);
                boolean isFocus;
                // With an active question, only that coin takes the focus. Otherwise the first
                // open coin of today takes it, detected by focusY still being 0, since placing the
                // hint bubble sets focusY to a positive value.
                if (isToday && open) {
                    if (activeIndex >= 0) {
                        isFocus = idx == activeIndex;
                    } else {
                        isFocus = this.focusY == 0;
                    }
                } else {
                    isFocus = false;
                }

                boolean playNow = isFocus && this.activeQuizId != null;
                // Answerable means playable now: either the focused active question, or, with no
                // active question and quizPref on, any open coin of today.
                boolean answerable = playNow || (isToday && this.activeQuizId == null && this.quizPref && open);
                // Waiting is the focused coin that cannot be played yet; it gets the green look
                // and a hint, but no click.
                boolean waiting = isFocus && !answerable;
                boolean reached = date.compareTo(today) <= 0;
                boolean wrongQuestion = fromReview || retryState != null;

                // Order decides the look: failed beats everything, then review or retry coins get
                // orange shades (solved, playable or waiting, or idle), and plain coins are bright
                // green when playable or waiting, pale green when solved, grey otherwise.
                CoinLook palette;
                if (failed) {
                    palette = this.wrongLook;
                } else if (wrongQuestion && correct && reached) {
                    palette = new CoinLook(Color.rgb(255, 224, 189), Color.rgb(236, 184, 132), Color.rgb(176, 93, 26), Color.argb(150, 255, 255, 255));
                } else if (wrongQuestion && (answerable || waiting)) {
                    palette = new CoinLook(Color.rgb(255, 157, 56), Color.rgb(215, 108, 25), -1, Color.argb(110, 255, 255, 255));
                } else if (wrongQuestion) {
                    palette = new CoinLook(Color.rgb(247, 196, 147), Color.rgb(221, 160, 104), Color.rgb(160, 91, 39), Color.argb(150, 255, 255, 255));
                } else if (!answerable && !waiting) {
                    if (correct && reached) {
                        palette = new CoinLook(Color.rgb(200, 242, 222), Color.rgb(150, 220, 186), Color.rgb(36, 160, 104), Color.argb(150, 255, 255, 255));
                    } else {
                        palette = new CoinLook(Color.rgb(229, 232, 238), Color.rgb(201, 206, 216), Color.rgb(160, 167, 182), Color.argb(150, 255, 255, 255));
                    }
                } else {
                    palette = new CoinLook(Color.rgb(34, 204, 142), Color.rgb(17, 160, 108), -1, Color.argb(90, 255, 255, 255));
                }

                float center = width / 2;
                // Example: content width 1000, amplitude 250, first coin (wave -0.93) gives x ≈
                // 267. The left edge uses integer half of ballWidth.
                float x = waveOffset(ballIndex) * amplitude + center;
                int ballLeft = (int) (x - ballWidth / 2);

                // The focused coin gets a bouncing bubble 10dp above its row; y is then pushed
                // below the bubble, so the coin itself moves down, and focusY records that
                // position.
                if (isFocus) {
                    TextView timedHint = new TextView(this.getContext());
                    // Texts, in order: play now, can answer early, waiting for the next question,
                    // or turn on control first.
                    timedHint.setText(playNow ? "现在答题"
                            : answerable ? "可以提前答题"
                            : this.controlEnabled ? "等待下一题" : "请先开启管控");
                    timedHint.setTextSize(14f);
                    timedHint.setTypeface(Typeface.DEFAULT_BOLD);
                    timedHint.setGravity(17);
                    timedHint.setMinimumWidth(this.dp(108));
                    timedHint.setMinimumHeight(this.dp(32));
                    timedHint.setTextColor(Color.rgb(17, 160, 108));
                    // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO; the coin's content description already
                    // carries this status.
                    timedHint.setImportantForAccessibility(2);
                    GradientDrawable timedHintBubbleBackground = new GradientDrawable();
                    timedHintBubbleBackground.setCornerRadius(12f * this.density);
                    timedHintBubbleBackground.setColor(-1);
                    timedHintBubbleBackground.setStroke(this.dp(2), Color.rgb(196, 236, 218));
                    timedHint.setBackground(timedHintBubbleBackground);
                    timedHint.setPadding(this.dp(10), this.dp(4), this.dp(10), this.dp(4));
                    float elevation = 4f * this.density;
                    timedHint.setElevation(elevation);
                    // The bounce height reuses the 4dp elevation value, and each up or down leg
                    // takes 900 ms.
                    this.startBounce(timedHint, elevation, 900L);
                    timedHint.measure(atMostWidthSpec, unspecifiedSpec);
                    int timedHintY = y - this.dp(10);
                    int timedHintMaxX = measureWidth - timedHint.getMeasuredWidth();
                    if (timedHintMaxX < 0) {
                        timedHintMaxX = 0;
                    }

                    FrameLayout.LayoutParams timedHintParams = new FrameLayout.LayoutParams(timedHint.getMeasuredWidth(), timedHint.getMeasuredHeight());
                    // The centered left edge is passed to i0.k_2.s together with 0 and the largest
                    // left margin that still fits the bubble inside measureWidth.
                    timedHintParams.leftMargin = i0.k_2.s((int) x - timedHint.getMeasuredWidth() / 2, 0, timedHintMaxX);
                    timedHintParams.topMargin = timedHintY;
                    this.addView(timedHint, timedHintParams);
                    int hintBottom = timedHint.getMeasuredHeight() + timedHintY;
                    y = this.focusY = this.dp(6) + hintBottom;
                }

                // Three rings are added before the coin, so the coin is drawn over them. Each ring
                // grows to 155% by 170% and fades from 0.9 to 0 over 2700 ms; start delays of 0,
                // 900 and 1800 ms release a new ring every 900 ms.
                if (answerable) {
                    // The ring covers the coin minus the depth band: its top is depth/2 lower and
                    // it is depth shorter than the coin.
                    int haloTop = (int) depth / 2 + y;
                    int haloHeight = (int) (ballHeight - depth);
                    int haloColor = wrongQuestion ? Color.rgb(255, 157, 56) : Color.rgb(34, 204, 142);
                    for (int haloIndex = 0; haloIndex < 3; haloIndex++) {
                        View haloRing = new View(this.getContext());
                        haloRing.setImportantForAccessibility(2);
                        GradientDrawable haloDot = new GradientDrawable();
                        haloDot.setShape(GradientDrawable.OVAL);
                        haloDot.setColor(Color.argb(22, Color.red(haloColor), Color.green(haloColor), Color.blue(haloColor)));
                        haloDot.setStroke(this.dp(2), Color.argb(150, Color.red(haloColor), Color.green(haloColor), Color.blue(haloColor)));
                        haloRing.setBackground(haloDot);
                        haloRing.setAlpha(0f);
                        FrameLayout.LayoutParams haloParams = new FrameLayout.LayoutParams(ballWidth, haloHeight);
                        haloParams.leftMargin = ballLeft;
                        haloParams.topMargin = haloTop;
                        this.addView(haloRing, haloParams);
                        ObjectAnimator haloPulse = ObjectAnimator.ofPropertyValuesHolder(haloRing,
                                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.55f),
                                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.7f),
                                PropertyValuesHolder.ofFloat(View.ALPHA, 0.9f, 0f));
                        haloPulse.setDuration(2700L);
                        haloPulse.setStartDelay(haloIndex * 2700L / 3);
                        haloPulse.setRepeatCount(-1);
                        haloPulse.setInterpolator(new DecelerateInterpolator(1.4f));
                        haloPulse.start();
                        animators.add(haloPulse);
                    }
                }

                TextView numberView = new TextView(this.getContext());
                numberView.setText(String.valueOf(number));
                numberView.setTypeface(numberFont);
                numberView.setGravity(17);
                numberView.setMaxLines(1);
                // Three-digit numbers drop to 20sp so they fit in the 76dp coin on a single line.
                numberView.setTextSize(number < 100 ? 30f : 20f);
                numberView.setTextColor(palette.text);
                if (answerable) {
                    numberView.setShadowLayer(2f * this.density, 0f, 1.5f * this.density, palette.rim);
                }

                int depthPx = (int) depth;
                // Bottom padding of depth pixels centers the digits above the depth band, matching
                // the coin center stored in points below.
                numberView.setPadding(0, 0, 0, depthPx);
                // The pressed entry must come first: the empty state set matches every state, so
                // if it came first the pressed look would never show.
                StateListDrawable coinStates = new StateListDrawable();
                coinStates.addState(new int[]{android.R.attr.state_pressed}, new BotAvatarDrawable(palette.face, palette.rim, palette.shine, depth, true));
                coinStates.addState(new int[0], new BotAvatarDrawable(palette.face, palette.rim, palette.shine, depth, false));
                numberView.setBackground(coinStates);

                String status;
                // Status priority: correction (ordinal 0 means pending, any other value means
                // corrected), then correct, then both retry-exhausted forms, then retry state,
                // then playable, waiting or not yet open.
                if (correction != null) {
                    Context context = numberView.getContext();
                    status = context.getString(correction.ordinal() == 0
                            ? R.string.lorrevel_wrong_pending_correction
                            : R.string.lorrevel_wrong_corrected);
                } else if (currentItem.correct) {
                    status = "已答对";
                } else if (retriesExhausted) {
                    status = numberView.getContext().getString(R.string.lorrevel_retries_exhausted);
                } else if (retryState == QuestionStatus.EXHAUSTED) {
                    status = "再答次数已用完";
                } else if (retryState != null && answerable) {
                    status = "可以再答";
                } else if (retryState != null) {
                    status = "等待再答";
                } else if (answerable) {
                    status = "可以作答";
                } else if (waiting) {
                    if (this.controlEnabled) {
                        status = "等待下一题";
                    } else {
                        status = "请先开启管控";
                    }
                } else {
                    status = "未开启";
                }

                // Spoken label: month, day, question number, an optional wrong-question tag, then
                // the status.
                numberView.setContentDescription(date.getMonthValue() + "月" + date.getDayOfMonth() + "日第 "
                        + number + " 题 · " + (!wrongQuestion ? "" : "错题 · ") + status);
                // Only answerable coins can take focus or clicks; other coins stay inert for touch
                // and focus navigation.
                numberView.setFocusable(answerable);
                numberView.setClickable(answerable);
                if (answerable) {
                    numberView.setOnTouchListener(new PaddingTouchListener(depthPx));
                    // Both branches install the same click forwarder; the only difference is that
                    // playNow turns off the system click sound.
                    if (playNow) {
                        numberView.setSoundEffectsEnabled(false);
                        numberView.setOnClickListener(new ClickForwarder2(new DateCallback(this, date, number, currentItem), 0));
                    } else {
                        numberView.setOnClickListener(new ClickForwarder2(new DateCallback(this, date, number, currentItem), 0));
                    }
                }

                FrameLayout.LayoutParams numberParams = new FrameLayout.LayoutParams(ballWidth, ballHeight);
                numberParams.leftMargin = ballLeft;
                numberParams.topMargin = y;
                this.addView(numberView, numberParams);
                // Only today's coins are indexed by quiz id; the map is rebuilt from empty on each
                // build.
                if (isToday) {
                    keyedViews.put(quizId, numberView);
                }

                // Including the date keeps the same quiz id on different days tracked separately.
                Pair shownKey = new Pair(date, quizId);
                if (correct) {
                    shownNow.add(shownKey);
                }

                // newly solved since the previous build: play the pop-in animation
                HashSet previousShown;
                // Pops in only coins that are correct on a reached day and absent from the
                // previous build's keys; a null shownKeys (first build) suppresses every pop-in.
                boolean justSolved = correct && reached && (previousShown = this.shownKeys) != null && !previousShown.contains(shownKey);
                if (justSolved) {
                    popIn(numberView, 0L);
                }

                // Reached days get a small badge at the coin's top-right corner: a cross on red
                // when failed, a check on green when correct. Its pop-in starts 260 ms after the
                // coin's.
                if ((correct || failed) && reached) {
                    ImageView badge = new ImageView(this.getContext());
                    int iconRes = failed ? R.drawable.qg_ic_close : R.drawable.qg_ic_check;
                    Drawable icon = badge.getContext().getDrawable(iconRes);
                    Drawable tinted = null;
                    if (icon != null) {
                        // mutate() gives this badge its own drawable state, so tinting it white
                        // does not recolor other users of the same resource.
                        tinted = icon.mutate();
                        if (tinted != null) {
                            tinted.setTint(-1);
                        }
                    }

                    badge.setImageDrawable(tinted);
                    badge.setPadding(this.dp(4), this.dp(4), this.dp(4), this.dp(4));
                    GradientDrawable badgeBackground = new GradientDrawable();
                    badgeBackground.setShape(GradientDrawable.OVAL);
                    badgeBackground.setColor(failed ? Color.rgb(188, 86, 77) : Color.rgb(34, 197, 94));
                    badgeBackground.setStroke(this.dp(2), -1);
                    badge.setBackground(badgeBackground);
                    badge.setElevation(2f * this.density);
                    badge.setImportantForAccessibility(2);
                    if (justSolved) {
                        popIn(badge, 260L);
                    }

                    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(this.dp(24), this.dp(24));
                    badgeParams.leftMargin = ballLeft + ballWidth - this.dp(20);
                    badgeParams.topMargin = y - this.dp(2);
                    this.addView(badge, badgeParams);
                }

                // A finished correction adds a label just under the coin, and the row later grows
                // by 28dp to make room for it.
                boolean corrected = correction == RequestState.DONE;
                if (corrected) {
                    int labelWidth = this.dp(104);
                    TextView correctedLabel = new TextView(this.getContext());
                    correctedLabel.setText(R.string.lorrevel_wrong_corrected);
                    correctedLabel.setTextSize(11f);
                    correctedLabel.setTypeface(Typeface.DEFAULT_BOLD);
                    correctedLabel.setGravity(17);
                    correctedLabel.setTextColor(palette.text);
                    correctedLabel.setImportantForAccessibility(2);
                    FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(labelWidth, this.dp(20));
                    // Centered under the coin, then passed to i0.k_2.s with 0 and the widest left
                    // margin that keeps the 104dp label inside widthInt.
                    int labelLeft = (int) x - labelWidth / 2;
                    int labelMaxLeft = widthInt - labelWidth;
                    if (labelMaxLeft < 0) {
                        labelMaxLeft = 0;
                    }

                    labelParams.leftMargin = i0.k_2.s(labelLeft, 0, labelMaxLeft);
                    labelParams.topMargin = y + ballHeight;
                    this.addView(correctedLabel, labelParams);
                }

                // Center of the coin face, which excludes the depth band: y plus (ballHeight -
                // depth) / 2.
                PointF coinCenter = new PointF(x, (ballHeight - depth) / 2f + y);
                pointList.add(new Pair(coinCenter, reached));
                // For days before today, y is recorded when idx equals the value a.a_2.r returns
                // for this day's list; a later past day overwrites an earlier one.
                if (date.compareTo(today) < 0 && idx == a.a_2.r(roundDots)) {
                    this.previousLastY = y;
                }

                // decoration beside the wave where it swings furthest out, at least 3 coins apart
                float swing = Math.abs(waveOffset(ballIndex));
                if (swing >= 0.5f && swing >= Math.abs(ballIndex > 0 ? waveOffset(ballIndex - 1) : 0f)
                        && swing >= Math.abs(ballIndex < total - 1 ? waveOffset(ballIndex + 1) : 0f)
                        && ballIndex - lastDecorIndex >= 3) {
                    // The picture goes on the side opposite the coin, with slightly different
                    // widths and vertical offsets per side.
                    boolean ballOnRight = waveOffset(ballIndex) > 0f;
                    int decorIndex = decorCount;
                    decorCount = decorIndex + 1;
                    int decorWidth = this.dp(!ballOnRight ? 136 : 128);
                    ImageView decor = new ImageView(this.getContext());
                    // Cycles through 14 pictures; even slots are desaturated to 88%.
                    int slot = Math.floorMod(decorIndex, 14);
                    decor.setImageResource((new int[]{R.drawable.zlb_limu_1, R.drawable.zlb_lamu_1,
                            R.drawable.zlb_limu_2, R.drawable.zlb_lamu_2, R.drawable.zlb_limu_3,
                            R.drawable.zlb_lamu_3, R.drawable.zlb_limu_4, R.drawable.zlb_lamu_4,
                            R.drawable.zlb_limu_5, R.drawable.zlb_lamu_5, R.drawable.zlb_limu_6,
                            R.drawable.zlb_lamu_6, R.drawable.zlb_limu_7, R.drawable.zlb_lamu_7})[slot]);
                    if (Math.floorMod(decorIndex, 14) % 2 == 0) {
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0.88f);
                        decor.setColorFilter(new ColorMatrixColorFilter(matrix));
                    }

                    decor.setAdjustViewBounds(true);
                    decor.setImportantForAccessibility(2);
                    int decorLeft;
                    if (ballOnRight) {
                        decorLeft = this.dp(4);
                    } else {
                        // Right-aligned with a 4dp gap, but never given a negative margin on
                        // narrow widths.
                        decorLeft = widthInt - decorWidth - this.dp(4);
                        if (decorLeft < 0) {
                            decorLeft = 0;
                        }
                    }

                    FrameLayout.LayoutParams decorParams = new FrameLayout.LayoutParams(decorWidth, -2);
                    decorParams.leftMargin = decorLeft;
                    decorParams.topMargin = y - this.dp(!ballOnRight ? 10 : 18);
                    // Index 0 puts the decoration beneath every other child, connectors aside, so
                    // coins and halos draw over it.
                    this.addView(decor, 0, decorParams);
                    this.startBounce(decor, 5f * this.density, 1800L);
                    lastDecorIndex = ballIndex;
                }

                // Each coin row advances 98dp; a finished correction adds 28dp for its label, any
                // other correction state adds 10dp.
                y += rowStep;
                if (corrected) {
                    y += this.dp(28);
                } else if (correction != null) {
                    y += this.dp(10);
                }

                ballIndex++;
            }

            if (isToday) {
                this.todayBottom = y;
                // If no coin of today took the focus, callers reading getFocusY get the top of
                // today's header instead.
                if (this.focusY == 0) {
                    this.focusY = this.todayTop;
                }
            }

            // The next day's header starts 4dp below the last row.
            top = this.dp(4) + y;
        }

        // The view's minimum height covers everything placed, plus 16dp; the requestLayout below
        // lets parents pick it up.
        this.setMinimumHeight(this.dp(16) + top);
        HashSet previous = this.shownKeys;
        boolean hasNewlySolved = false;
        // Unlike justSolved, this check ignores reached: any correct key missing from the previous
        // set, on any date, counts.
        if (previous != null && !shownNow.isEmpty()) {
            for (Object key : shownNow) {
                if (!previous.contains(key)) {
                    hasNewlySolved = true;
                    break;
                }
            }
        }

        // The set from this build becomes the baseline for the next build's pop-in and
        // newly-solved checks.
        this.shownKeys = shownNow;
        if (hasNewlySolved) {
            // Runs DeferredInvoker code 1 after a 120 ms delay when something became correct since
            // the last build.
            this.postDelayed(new DeferredInvoker(this, 1), 120L);
        }

        this.addOnLayoutChangeListener(new MapLayoutListener(this));
        // Layout is requested because the minimum height and the children changed; invalidate
        // redraws the connectors from the new points.
        this.requestLayout();
        this.invalidate();
    }

    public final int getFocusY() {
        return this.focusY;
    }

    public final Typeface getNumberFont() {
        return this.numberFont;
    }

    public final kotlin.jvm.functions.Function0 getOnLevelUp() {
        return this.onLevelUp;
    }

    public final kotlin.jvm.functions.Function0 getOnMapLayout() {
        return this.onMapLayout;
    }

    public final kotlin.jvm.functions.Function3 getOnPlay() {
        return this.onPlay;
    }

    public final kotlin.jvm.functions.Function0 getOnTimedPlay() {
        return this.diff;
    }

    public final Integer getPreviousLastY() {
        return this.previousLastY;
    }

    public final int getTodayBottom() {
        return this.todayBottom;
    }

    public final int getTodayTop() {
        return this.todayTop;
    }

    /**
     * Only a view that built before gets lastState cleared, which guarantees the next rebuild
     * passes its equality check. This matters because detaching cancelled every looping animator.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.lastState != null) {
            this.lastState = null;
            // Posts DeferredInvoker code 2 to run after the attach completes.
            this.post(new DeferredInvoker(this, 2));
        }
    }

    /**
     * Animators are cancelled but not removed from roundPosMap; rebuild clears the list.
     */
    @Override
    public final void onDetachedFromWindow() {
        this.clearPressedView();
        Iterator it = this.roundPosMap.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            ((Animator) element).cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At least two coin centers are needed for one segment.
        if (this.points.size() < 2) {
            return;
        }
        float offsetX = this.getPaddingLeft();
        float offsetY = this.getPaddingTop();
        int canvasSave = canvas.save();
        // points are in content coordinates, so the canvas is shifted by the padding;
        // restoreToCount undoes the shift even if drawing throws.
        canvas.translate(offsetX, offsetY);
        try {
            this.drawConnectors(canvas);
        } finally {
            canvas.restoreToCount(canvasSave);
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && width != this.lastWidth) {
            post(new DeferredInvoker(this, 0));
        }
    }

    /**
     * numberFont is not part of lastState, so a new font reaches the coins only at the next
     * rebuild whose inputs or width differ.
     */
    public final void setNumberFont(Typeface font) {
        this.numberFont = font;
    }

    public final void setOnLevelUp(kotlin.jvm.functions.Function0 listener) {
        this.onLevelUp = listener;
    }

    public final void setOnMapLayout(kotlin.jvm.functions.Function0 listener) {
        this.onMapLayout = listener;
    }

    public final void setOnPlay(kotlin.jvm.functions.Function3 callback) {
        this.onPlay = callback;
    }

    public final void setOnTimedPlay(kotlin.jvm.functions.Function0 listener) {
        this.diff = listener;
    }
}
