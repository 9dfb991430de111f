/*
 * Builds and drives an in-page AI comment bubble, or, through the map constructor, serves as a
 * key-value store that forwards updates to LiveData kept per key. The Object-typed fields hold
 * views and a Context in the first case and maps in the second, so the view methods work only on a
 * view-built panel and putValue only on a map-built one. show picks one reward or penalty line
 * from an AnswerOutcome, fills the views and makes the row visible.
 */
package app.lorrevel.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.lorrevel.ui2.AnswerOutcome;
import app.lorrevel.ui2.CategoryPresets;
import app.lorrevel.ui2.ClickDispatcher;
import app.lorrevel.ui2.ColorPalette;

import app.callbacks.ValueListener;

import androidx.lifecycle.MutableLiveData;

import cn.zilvbaoapp.android.R;

import d1.y;

import monitor.DispatchTask;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import y1.i_2;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AiCommentPanel {
    public final Object context;
    public final Object container;
    public final Object messageView;
    public final Object penaltyView;
    public final Object revealButton;

    /**
     * Appends a horizontal row of avatar and bubble to root with a 14dp top margin; the row starts
     * GONE (visibility 8) until show runs, and the read-aloud label gets a ClickDispatcher holding
     * onReadAloud and this panel.
     */
    public AiCommentPanel(LinearLayout root, Function1 onReadAloud) {
        Context context = root.getContext();
        this.context = context;
        LinearLayout linearLayout = new LinearLayout(context);
        this.container = linearLayout;
        linearLayout.setOrientation(0);
        // 48 is Gravity.TOP, so the avatar lines up with the bubble's top edge.
        linearLayout.setGravity(48);
        linearLayout.setVisibility(8);

        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(1);
        linearLayout2.setPadding(dp(12), dp(9), dp(12), dp(9));
        linearLayout2.setBackground(createBackground(-1, 16, ColorPalette.slate200));

        TextView textView = createTextView("", 15, ColorPalette.slate900);
        textView.setLineSpacing(dp(4), 1.0f);
        this.messageView = textView;

        TextView textView2 = createTextView("", 13, ColorPalette.slate900);
        textView2.setPadding(0, dp(6), 0, 0);
        textView2.setTypeface(Typeface.DEFAULT_BOLD);
        textView2.setVisibility(8);
        this.penaltyView = textView2;

        TextView textView3 = createTextView("朗读", 13, ColorPalette.indigo700);
        textView3.setContentDescription("朗读 AI 点评");
        textView3.setMinHeight(dp(44));
        textView3.setGravity(16);
        textView3.setFocusable(true);
        Drawable drawable = context.getDrawable(R.drawable.qg_ic_volume);
        // mutate gives this view its own drawable state so the tint does not spread to other users
        // of the resource; bounds are set by hand because setCompoundDrawablesRelative draws with
        // the drawable's current bounds.
        Drawable mutate = drawable != null ? drawable.mutate() : null;
        if (mutate != null) {
            mutate.setTint(ColorPalette.indigo700);
            mutate.setBounds(0, 0, dp(17), dp(17));
        }
        textView3.setCompoundDrawablesRelative(mutate, null, null, null);
        textView3.setCompoundDrawablePadding(dp(5));
        textView3.setOnClickListener(new ClickDispatcher(1, onReadAloud, this));
        textView3.setVisibility(8);
        this.revealButton = textView3;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = dp(14);
        root.addView(linearLayout, layoutParams);

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.zlb_ai_buddy);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackground(createBackground(ColorPalette.indigo50, 19, null));
        // Clipping to the 19dp-radius background makes the 38dp-square avatar a circle.
        imageView.setClipToOutline(true);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the avatar.
        imageView.setImportantForAccessibility(2);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(dp(38), dp(38));
        layoutParams2.setMarginEnd(dp(8));
        linearLayout.addView(imageView, layoutParams2);
        linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(0, -2, 1.0f));

        TextView textView4 = createTextView("Lamu 的点评", 12, ColorPalette.indigo700);
        textView4.setTypeface(Typeface.DEFAULT_BOLD);
        textView4.setPadding(0, 0, 0, dp(4));
        linearLayout2.addView(textView4);
        linearLayout2.addView(textView);
        linearLayout2.addView(textView2);
        linearLayout2.addView(textView3, new LinearLayout.LayoutParams(-2, -2));
        linearLayout2.addView(createTextView("AI生成可能有误 请核实", 10, ColorPalette.slate500));
    }

    /**
     * Seeds the store from y.f0(initialState), which putValue later casts to LinkedHashMap; the
     * two observer maps start empty, as does the map in container.
     */
    public AiCommentPanel(Map initialState) {
        Intrinsics.checkNotNullParameter(initialState, "initialState");
        this.context = y.f0(initialState);
        this.messageView = new LinkedHashMap();
        this.penaltyView = new LinkedHashMap();
        this.revealButton = new ValueListener(1, this);
        this.container = new LinkedHashMap();
    }

    /**
     * Returns to the empty, hidden state, clearing the message and hiding the penalty line and
     * read-aloud label along with the row.
     */
    public void hide() {
        ((LinearLayout) this.container).setVisibility(8);
        ((TextView) this.messageView).setText("");
        ((TextView) this.penaltyView).setVisibility(8);
        ((TextView) this.revealButton).setVisibility(8);
    }

    /**
     * Converts dp to pixels by truncating value times density: at density 2.75, 12 gives 33 and 17
     * gives 46 (from 46.75).
     */
    public int dp(int value) {
        return (int) (value * ((Context) this.context).getResources().getDisplayMetrics().density);
    }

    /**
     * Swaps the message for a withdrawal notice and hides the read-aloud label; the penalty line
     * keeps whatever state it had.
     */
    public void showRetracted() {
        ((TextView) this.messageView).setText("这条 AI 解析已撤回。");
        ((TextView) this.messageView).setVisibility(0);
        ((TextView) this.revealButton).setVisibility(8);
        ((LinearLayout) this.container).setVisibility(0);
    }

    /**
     * Stores value under key, then pushes it to the LiveData registered under that key in either
     * observer map, if any; LiveData.setValue must run on the main thread.
     */
    public void putValue(Object value, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        ((LinkedHashMap) this.context).put(key, value);
        MutableLiveData observer = (MutableLiveData) ((LinkedHashMap) this.messageView).get(key);
        if (observer != null) {
            observer.setValue(value);
        }
        MutableLiveData observer2 = (MutableLiveData) ((LinkedHashMap) this.penaltyView).get(key);
        if (observer2 != null) {
            observer2.setValue(value);
        }
    }

    public void show(String message, boolean reveal, AnswerOutcome outcome) {
        String text = "";
        if (outcome != null) {
            // One line is chosen by priority: pause, then quota change, then delay change. A pause
            // rounds up to whole minutes, so 90000 ms gives (90000 + 59999) / 60000 = 2.
            long pauseMillis = outcome.pauseDuration;
            if (pauseMillis > 0) {
                text = ((LinearLayout) this.container).getContext().getString(R.string.lorrevel_ai_penalty_pause, (pauseMillis + 59999) / 60000 + " 分钟");
                Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
            } else {
                long deltaMillis = outcome.quotaChange;
                if (deltaMillis < 0) {
                    // A deduction is shown as positive whole minutes rounded down: -150000 ms
                    // shows 2.
                    text = ((LinearLayout) this.container).getContext().getString(R.string.lorrevel_ai_penalty_deduct, Long.valueOf((-deltaMillis) / 60000));
                    Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                } else if (deltaMillis > 0) {
                    text = ((LinearLayout) this.container).getContext().getString(R.string.lorrevel_ai_reward_time, Long.valueOf(deltaMillis / 60000));
                    Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                } else {
                    long delayMillis = outcome.delayChange;
                    // A zero or negative delay with no pause or quota change leaves the text
                    // empty.
                    if (delayMillis > 0) {
                        text = ((LinearLayout) this.container).getContext().getString(R.string.lorrevel_ai_reward_delay, Long.valueOf(delayMillis / 60000));
                        Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                    }
                }
            }
        }
        // When i_2.q0 holds for both the message and the outcome text nothing is updated; only
        // with reveal set is the panel hidden, otherwise earlier content stays.
        if (i_2.q0(message) && i_2.q0(text)) {
            if (reveal) {
                hide();
            }
            return;
        }
        // Must be read before the container is made visible below, or it would always be false.
        boolean wasHidden = ((LinearLayout) this.container).getVisibility() != 0;
        ((TextView) this.messageView).setText(message);
        ((TextView) this.messageView).setVisibility(i_2.q0(message) ? 8 : 0);
        ((TextView) this.penaltyView).setText(text);
        ((TextView) this.penaltyView).setTextColor((outcome != null && outcome.correct ? CategoryPresets.success : CategoryPresets.error).fg);
        ((TextView) this.penaltyView).setVisibility(i_2.q0(text) ? 8 : 0);
        ((TextView) this.revealButton).setVisibility(reveal && !i_2.q0(message) ? 0 : 8);
        ((LinearLayout) this.container).setVisibility(0);
        // only when the panel has just become visible
        if (wasHidden) {
            ((LinearLayout) this.container).post(new DispatchTask(8, this));
        }
    }

    /**
     * Rounded fill with an optional border; max keeps the stroke at least 1px where dp(1)
     * truncates to 0, e.g. at density 0.75.
     */
    public GradientDrawable createBackground(int color, int cornerDp, Integer strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(cornerDp));
        if (strokeColor != null) {
            drawable.setStroke(Math.max(dp(1), 1), strokeColor);
        }
        return drawable;
    }

    /**
     * The single-float setTextSize treats sizeSp as scaled pixels.
     */
    public TextView createTextView(String text, float sizeSp, int textColor) {
        TextView textView = new TextView((Context) this.context);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(textColor);
        return textView;
    }

}
