/*
 * Shows the outcome of an answered quiz question. It builds a panel with a title, a message and a
 * continue button, appends it to the given parent layout, and can add a solution block to a
 * separate container. The constructor builds the panel hidden. showResult colours and fills the
 * panel from the AnswerOutcome and wires the button to the given action. If the question has
 * solution parts, it adds one view per part and registers a ScrollToViewListener for that block.
 * hide hides the panel, drops the click listener and removes the block. Calling showResult twice
 * without hide in between leaves the first block in the container.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zilvbaoapp.android.R;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class QuizResultPanel {
    public final Context context;
    public final LinearLayout container;
    public final Button continueButton;
    /**
     * Provides the file for each solution image part, looked up by the part's id.
     */
    public final ImageCache images;
    public final LinearLayout panel;
    public final ScrollView scrollView;
    /**
     * Set only when showResult adds a solution block and cleared by hide; null means there is
     * nothing to remove.
     */
    public LinearLayout solutionLayout;
    public final Function1 listener;
    public final TextView messageView;
    public final TextView titleView;

    /**
     * The first layout becomes the panel's parent and supplies the context; the second layout
     * receives the solution blocks.
     */
    public QuizResultPanel(LinearLayout linearLayout, LinearLayout linearLayout2, ScrollView scrollView, ImageCache imageStore, Function1 function1) {
        this.container = linearLayout2;
        this.scrollView = scrollView;
        this.images = imageStore;
        this.listener = function1;
        this.context = linearLayout.getContext();
        TextView textView = new TextView(this.context);
        textView.setTextSize(22.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setCompoundDrawablePadding(dp(8));
        // A polite live region, so screen readers announce the title when it changes.
        textView.setAccessibilityLiveRegion(1);
        this.titleView = textView;
        TextView textView2 = new TextView(this.context);
        textView2.setTextSize(14.0f);
        this.messageView = textView2;
        Button button = new Button(this.context);
        button.setText(R.string.lorrevel_answer_result_continue);
        button.setTextSize(18.0f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setAllCaps(false);
        button.setSoundEffectsEnabled(false);
        // White text, drawn over the tone-coloured background that showResult sets.
        button.setTextColor(-1);
        this.continueButton = button;
        LinearLayout linearLayout3 = new LinearLayout(this.context);
        linearLayout3.setOrientation(1);
        // Starts gone; showResult makes it visible.
        linearLayout3.setVisibility(8);
        linearLayout3.setPadding(dp(14), dp(8), dp(14), dp(8));
        linearLayout3.addView(textView);
        linearLayout3.addView(textView2);
        // The button fills the width (-1 is MATCH_PARENT) and is 48 dp tall.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, dp(48));
        layoutParams.topMargin = dp(6);
        linearLayout3.addView(button, layoutParams);
        linearLayout.addView(linearLayout3, new LinearLayout.LayoutParams(-1, -2));
        this.panel = linearLayout3;
    }

    public final void hide() {
        this.panel.setVisibility(8);
        this.continueButton.setOnClickListener(null);
        LinearLayout linearLayout = this.solutionLayout;
        if (linearLayout != null) {
            this.container.removeView(linearLayout);
        }
        this.solutionLayout = null;
    }

    /**
     * Converts dp to pixels by display density and truncates the result: 8 dp at density 2.75
     * gives 22 px.
     */
    public final int dp(int i) {
        return (int) (i * this.context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a new drawable on each call, so each caller gets its own background object.
     */
    public final GradientDrawable roundedBackground(int i) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(i);
        gradientDrawable.setCornerRadius(dp(16));
        return gradientDrawable;
    }

    public final void showResult(QuizQuestion quizQuestion, AnswerOutcome chatResult, Function0 action) {
        ToneColors colorPreset;
        boolean z = chatResult.correct;
        if (z) {
            colorPreset = CategoryPresets.success;
        } else {
            colorPreset = CategoryPresets.error;
        }
        // bg fills the panel; fg tints the title, the icon and the message and also fills the
        // continue button.
        int i = colorPreset.bg;
        int i2 = colorPreset.fg;
        this.panel.setBackground(roundedBackground(i));
        this.titleView.setText(z ? R.string.lorrevel_answer_result_correct : R.string.lorrevel_answer_result_wrong);
        this.titleView.setTextColor(i2);
        TextView textView = this.titleView;
        int i3 = z ? R.drawable.qg_ic_check_circle : R.drawable.qg_ic_x_circle;
        Drawable drawable = this.context.getDrawable(i3);
        Drawable icon;
        // mutate keeps the tint from spreading to other users of the same drawable resource. A
        // null drawable leaves the title without an icon.
        if (drawable != null && (icon = drawable.mutate()) != null) {
            icon.setTint(i2);
            icon.setBounds(0, 0, dp(23), dp(23));
        } else {
            icon = null;
        }
        textView.setCompoundDrawablesRelative(icon, null, null, null);
        this.messageView.setTextColor(i2);
        TextView textView2 = this.messageView;
        Context context = this.context;
        // reviewAdded takes priority over questionFinished. If neither is set, the text is empty
        // and the next line hides the message.
        textView2.setText(chatResult.reviewAdded ? context.getString(R.string.lorrevel_wrong_added_to_review) : chatResult.questionFinished ? context.getString(R.string.lorrevel_retries_exhausted) : "");
        TextView textView3 = this.messageView;
        textView3.setVisibility(textView3.getText().length() > 0 ? 0 : 8);
        this.continueButton.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(60, 255, 255, 255)), roundedBackground(i2), null));
        // Each call installs a new ClickDispatcher, built with 15, this panel and the action,
        // replacing any earlier listener; hide clears it.
        this.continueButton.setOnClickListener(new ClickDispatcher(15, this, action));
        this.panel.setVisibility(0);
        QuestionContent questionContent = quizQuestion.content;
        // A missing content or solution falls back to d1.s_2.a. An empty list returns after the
        // panel is shown, with no solution block.
        List list = questionContent != null ? questionContent.solution : null;
        if (list == null) {
            list = d1.s_2.a;
        }
        if (list.isEmpty()) {
            return;
        }
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setBackground(roundedBackground(-1));
        linearLayout.setPadding(dp(12), dp(12), dp(12), dp(12));
        TextView heading = new TextView(context);
        heading.setText(R.string.lorrevel_answer_solution);
        heading.setTextColor(ColorPalette.slate900);
        heading.setTextSize(19.0f);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        linearLayout.addView(heading);
        for (QuestionPart part : (List<QuestionPart>) list) {
            View view;
            // Any part that is not a TextValue is cast to ImageItem.
            if (part instanceof TextValue) {
                view = solutionText(((TextValue) part).value);
            } else {
                ImageItem imagePart = (ImageItem) part;
                Object result;
                try {
                    // Any exception from loading the file or building the view is caught, and the
                    // value from a.a_2.k is kept in result.
                    DownsampledBitmap preview = new DownsampledBitmap(this.images.fileFor(imagePart.id), true);
                    ImageView imageView = new ImageView(context);
                    result = imageView;
                    imageView.setImageBitmap(preview.bitmap);
                    imageView.setAdjustViewBounds(true);
                    String description = imagePart.alt;
                    // When y1.i_2.q0 returns true for the alt text, the content description
                    // becomes the open-preview string instead.
                    if (y1.i_2.q0(description)) {
                        description = imageView.getContext().getString(R.string.lorrevel_image_preview_open);
                    }
                    imageView.setContentDescription(description);
                    imageView.setFocusable(true);
                    // A tap hands the same DownsampledBitmap to a ClickDispatcher built with 16.
                    imageView.setOnClickListener(new ClickDispatcher(16, this, preview));
                } catch (Throwable th) {
                    result = a.a_2.k(th);
                }
                // An image that cannot be loaded is replaced by a text note.
                if (c1.e_2.a(result) != null) {
                    String string = context.getString(R.string.lorrevel_answer_solution_image_unavailable);
                    result = solutionText(string);
                }
                // The cast relies on result being a View on both paths: the ImageView or the
                // fallback TextView.
                view = (View) result;
            }
            LinearLayout.LayoutParams partParams = new LinearLayout.LayoutParams(-1, -2);
            partParams.topMargin = dp(8);
            linearLayout.addView(view, partParams);
        }
        // Stored before insertion so that hide can remove exactly this block.
        this.solutionLayout = linearLayout;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = dp(14);
        this.container.addView(linearLayout, layoutParams);
        // A ScrollToViewListener for the new block is added to the scroll view's layout-change
        // listeners each time a solution is shown.
        this.scrollView.addOnLayoutChangeListener(new ScrollToViewListener(this, linearLayout));
    }

    /**
     * Shared style for solution text and for the unavailable-image note: 16sp, slate900, and 4 dp
     * of extra line spacing.
     */
    public final TextView solutionText(String str) {
        TextView textView = new TextView(this.context);
        textView.setText(str);
        textView.setTextSize(16.0f);
        textView.setTextColor(ColorPalette.slate900);
        textView.setLineSpacing(dp(4), 1.0f);
        return textView;
    }
}
