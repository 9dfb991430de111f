/*
 * Builds, in code, a card for today's remaining energy: an hourglass drawable on the left and a
 * text column on the right. The column holds a title line with a badge and a large value, then a
 * translucent box with a status line and a hidden hint row that carries a progress bar. State
 * lives in usage. refresh cancels any pending update and pulse, hides the badge, and repaints the
 * value, hourglass fill and bar from usage. showMessage clears usage first and shows a placeholder
 * with a status text. A repeating linear animator feeds AnimatorUpdateHandler and is tied to the
 * card's attach state.
 */
package app.lorrevel.ui2;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.velbetra.android.lorrevel.ChildHomeActivity;
import d1.HashUtils;
import app.quiz.tasks.DispatchTask;

public final class DailyEnergyCard {
	/**
	 * Screen density, read once here and used by dp() for every size.
	 */
	public final float density;
	public final LinearLayout cardLayout;
	public final TextView valueView;
	public final TextView badgeView;
	public final TextView titleView;
	public final LinearLayout hintRow;
	public final TextView hintView;
	public final HourglassDrawable ringIcon;
	public final ProgressBarDrawable barIcon;
	public final ValueAnimator animator;
	public ValueAnimator pulseAnimator;
	/**
	 * A callback queued on cardLayout; refresh removes it before repainting so it cannot fire
	 * after newer data.
	 */
	public Runnable pendingUpdate;
	/**
	 * Current energy state; when it is null, refresh only cancels work and leaves value, hourglass
	 * and bar as they were.
	 */
	public ChildEnergy usage;
	public ChildHomeEventHandler usageState;

	public DailyEnergyCard(ChildHomeActivity activity, Typeface tf) {
		density = activity.getResources().getDisplayMetrics().density;

		ringIcon = new HourglassDrawable();

		valueView = new TextView(activity);
		valueView.setTextSize(35f);
		valueView.setTypeface(tf);
		valueView.setTextColor(0xff7b2ce0);
		valueView.setIncludeFontPadding(false);
		valueView.setMaxLines(1);

		badgeView = new TextView(activity);
		badgeView.setTextSize(13f);
		badgeView.setTypeface(tf);
		badgeView.setTextColor(Color.WHITE);
		badgeView.setGravity(Gravity.CENTER);
		badgeView.setIncludeFontPadding(false);
		badgeView.setPadding(dp(8), dp(3), dp(8), dp(3));
		GradientDrawable badgeBackground =
				new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT,
						new int[] {
								0xff34d399,
								0xff16a34a
						});
		badgeBackground.setCornerRadius(dp(12));
		badgeView.setBackground(badgeBackground);
		// The badge starts hidden, refresh hides it again, and screen readers skip it.
		badgeView.setVisibility(View.GONE);
		badgeView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

		titleView = new TextView(activity);
		titleView.setTextSize(14f);
		titleView.setTextColor(0xff2d1f4e);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);

		barIcon = new ProgressBarDrawable();
		hintView = new TextView(activity);
		hintView.setTextSize(14f);
		hintView.setTypeface(tf);
		hintView.setGravity(Gravity.END);
		hintView.setTextColor(0xff458b08);
		hintView.setPadding(dp(7), 0, 0, 0);
		hintView.setMaxLines(1);

		hintRow = new LinearLayout(activity);
		hintRow.setGravity(Gravity.CENTER_VERTICAL);

		View bar = new View(activity);
		bar.setBackground(barIcon);
		bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// Zero width with weight 1 lets the bar take whatever width the hint text leaves.
		hintRow.addView(bar, new LinearLayout.LayoutParams(0, dp(8), 1));
		hintRow.addView(hintView, new LinearLayout.LayoutParams(-2, -2));

		hintRow.setPadding(0, dp(4), 0, 0);
		hintRow.setVisibility(View.GONE);

		cardLayout = new LinearLayout(activity);
		cardLayout.setGravity(Gravity.CENTER_VERTICAL);
		cardLayout.setPadding(dp(11), dp(8), dp(12), dp(8));

		GradientDrawable cardBackground =
				new GradientDrawable(
						GradientDrawable.Orientation.TL_BR,
						new int[] {
								0xfff7f1ff,
								0xffe9ddff
						});
		cardBackground.setCornerRadius(dp(25));
		cardBackground.setStroke(dp(1), 0xfffaf6ff);
		cardLayout.setBackground(cardBackground);
		ImageView ring = new ImageView(activity);
		ring.setImageDrawable(ringIcon);
		ring.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ring.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		LinearLayout.LayoutParams ringLayout = new LinearLayout.LayoutParams(dp(50), dp(92));
		ringLayout.setMarginEnd(dp(8));
		cardLayout.addView(ring, ringLayout);

		LinearLayout textBox = new LinearLayout(activity);
		textBox.setOrientation(LinearLayout.VERTICAL);
		cardLayout.addView(textBox, new LinearLayout.LayoutParams(0, -2, 1));

		// Narrow screens and large fonts stack the title above the number.
		boolean stackTitle =
				cardLayout.getResources().getConfiguration().screenWidthDp < 370
						|| cardLayout.getResources().getConfiguration().fontScale > 1.18f;
		LinearLayout titleLine = new LinearLayout(activity);
		// When stacked, the label spans the full width; side by side, it takes the leftover width
		// and the number row follows on its right.
		titleLine.setOrientation(stackTitle ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		titleLine.setGravity(Gravity.CENTER_VERTICAL);
		titleLine.setPadding(dp(2), 0, 0, dp(4));
		TextView label = new TextView(activity);
		label.setText("今日可用能量");
		label.setTextSize(15f);
		label.setTypeface(Typeface.DEFAULT_BOLD);
		label.setTextColor(0xff2d1f4e);
		titleLine.addView(
				label,
				stackTitle
						? new LinearLayout.LayoutParams(-1, -2)
						: new LinearLayout.LayoutParams(0, -2, 1));
		LinearLayout numberRow = new LinearLayout(activity);
		numberRow.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams badgeLayout = new LinearLayout.LayoutParams(-2, -2);
		badgeLayout.setMarginEnd(dp(6));
		numberRow.addView(badgeView, badgeLayout);
		numberRow.addView(valueView, new LinearLayout.LayoutParams(-2, -2));
		HashUtils.addWithSize(-2, -2, titleLine, numberRow);
		textBox.addView(titleLine);

		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(dp(10), dp(6), dp(9), dp(6));
		GradientDrawable boxBackground = new GradientDrawable();
		// The 0xcf alpha keeps the white box slightly see-through over the card gradient.
		boxBackground.setColor(0xcfffffff);
		boxBackground.setCornerRadius(dp(16));
		box.setBackground(boxBackground);
		textBox.addView(box, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout statusLine = new LinearLayout(activity);
		statusLine.setGravity(Gravity.CENTER_VERTICAL);
		ImageView brainIcon = new ImageView(activity);
		brainIcon.setImageDrawable(new PathIconDrawable());
		brainIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		LinearLayout.LayoutParams brainLayout = new LinearLayout.LayoutParams(dp(15), dp(19));
		brainLayout.setMarginEnd(dp(5));
		statusLine.addView(brainIcon, brainLayout);
		statusLine.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
		box.addView(statusLine, new LinearLayout.LayoutParams(-1, -2));
		HashUtils.addWithSize(-1, -2, box, hintRow);

		// Runs from 0 to 6 over 6000 ms, one unit per second, repeating without end.
		animator = ValueAnimator.ofFloat(0f, 6f);
		animator.setDuration(6000L);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new AnimatorUpdateHandler(0, this));
		cardLayout.addOnAttachStateChangeListener(new AnimatorAttachListener(this));

		// The card starts with a loading text and no usage.
		showMessage("正在读取今日能量…");
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 2.5 is 7.5 + 0.5 =
	 * 8.0, giving 8.
	 */
	public int dp(int value) {
		return (int) (value * density + 0.5f);
	}

	public void setValueText(String value) {
		// Strings over 7 characters, such as "1234 min" with 8, drop to 28 sp to fit the single
		// line.
		float size = value.length() > 7 ? 28f : 35f;
		this.valueView.setTextSize(size);
		SpannableString text = new SpannableString(value);
		// Shrinks the last three characters, "min", to 48 percent; flag 33 is
		// SPAN_EXCLUSIVE_EXCLUSIVE.
		if (value.endsWith(" min")) {
			text.setSpan(
					new RelativeSizeSpan(0.48f),
					value.length() - 3,
					value.length(),
					33);
		}
		this.valueView.setText(text);
	}

	public void refresh() {
		// Cancels the queued update and the pulse before reading usage, so repeated calls never
		// stack them.
		Runnable scheduledUpdate = pendingUpdate;
		if (scheduledUpdate != null) {
			cardLayout.removeCallbacks(scheduledUpdate);
		}
		pendingUpdate = null;
		if (pulseAnimator != null) {
			pulseAnimator.cancel();
		}
		pulseAnimator = null;
		badgeView.animate().cancel();
		badgeView.setVisibility(View.GONE);

		ChildEnergy state = usage;
		if (state != null) {
			Long seconds = state.remaining;
			// Rounds the remaining milliseconds up to whole minutes.
			Long remainingMinutes = seconds == null
					? null
					: seconds == 0L ? 0L : 1L + (seconds - 1L) / 60_000L;
			// For example, 60,001 ms gives 1 + 60,000 / 60,000 = 2 min. A disabled state or a null
			// remaining keeps the previous value text.
			if (!state.disabled && remainingMinutes != null) {
				setValueText(remainingMinutes + " min");
			}
		}
		if (state != null) {
			// The fraction fills the hourglass, and phase and glow restart from zero.
			float ratio = state.fraction();

			ringIcon.fillLevel = ratio;
			ringIcon.phase = 0f;
			ringIcon.glow = 0f;

			ringIcon.invalidateSelf();

			EnergyProgress daily = state.progress;
			// Done over goal as a float: 3 of 5 gives 0.6, while a goal of 0 yields Infinity, or
			// NaN when done is also 0.
			float difficultyRatio =
					daily == null
							? 0f
							: daily.done / (float) daily.goal;

			barIcon.progress = difficultyRatio;
			barIcon.invalidateSelf();
		}
	}

	/**
	 * Clearing usage first means refresh only cancels work; then the value shows a dash with no
	 * spoken description and the hourglass empties.
	 */
	public void showMessage(String text) {
		usage = null;
		refresh();
		valueView.setText("—");
		valueView.setContentDescription(null);
		titleView.setText(text);

		hintRow.setVisibility(View.GONE);

		ringIcon.fillLevel = 0f;
		ringIcon.phase = 0f;
		ringIcon.glow = 0f;

		ringIcon.invalidateSelf();
	}
}
