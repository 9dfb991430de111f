/*
 * Builds and controls one collapsible card for a feedback reply: a tappable header with title,
 * date line and chevron, above a body that renderParts fills with text and images. The constructor
 * assembles the views through the controller's activity, then calls updateStatus and
 * setExpanded(false), so every card starts collapsed. Header taps go to a ClickDispatcher holding
 * the controller and this view. isNew starts true for replies without readAt and drives the status
 * label and colour, and updateStatus must run again after it changes.
 */
package app.lorrevel.ui2;

import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.velbetra.android.lorrevel.FeedbackActivity;

import cn.zilvbaoapp.android.R;

import java.util.List;

public final class FeedbackReplyView {
    public final FeedbackRepliesController host;
    public final String messageId;
    public final LinearLayout rootLayout;
    public final LinearLayout headerLayout;
    public final TextView statusView;
    public final ImageView chevronView;
    public final LinearLayout bodyLayout;
    public final String dateText;
    public boolean isNew;

    public FeedbackReplyView(FeedbackRepliesController controller, FeedbackReplySummary summary) {
        host = controller;
        messageId = summary.id;
        LinearLayout outerLayout = controller.createLayout();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and height that follows the
        // content.
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(-1, -2);
        outerParams.topMargin = controller.activity.dp(8);
        outerLayout.setLayoutParams(outerParams);
        outerLayout.setBackground(GateActivityBase.roundedBackground(controller.activity,
                ColorPalette.slate100, 14, null, 12));
        rootLayout = outerLayout;
        LinearLayout headerRow = new LinearLayout(controller.activity);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        // Keeps the header at least 56dp tall even when the title and status lines are short.
        headerRow.setMinimumHeight(controller.activity.dp(56));
        headerRow.setPadding(controller.activity.dp(12), controller.activity.dp(8),
                controller.activity.dp(12), controller.activity.dp(8));
        headerRow.setBackground(GateActivityBase.rippleOver(controller.activity,
                GateActivityBase.roundedBackground(controller.activity, 0, 14, null, 12),
                14));
        headerRow.setFocusable(true);
        headerRow.setOnClickListener(new ClickDispatcher(8, controller, this));
        rootLayout.addView(headerRow, new LinearLayout.LayoutParams(-1, -2));
        headerLayout = headerRow;
        LinearLayout textColumn = controller.createLayout();
        headerLayout.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView titleView = GateActivityBase.addTitle(controller.activity, textColumn, summary.title, 16, 8);
        titleView.setTypeface(controller.activity.getMediumTypeface());
        // The date is formatted only once here, so later updateStatus calls reuse the same text.
        dateText = DateUtils.formatDateTime(controller.activity, summary.createdAt, 21);
        statusView = controller.activity.addBodyText(textColumn, "", 12, ColorPalette.slate500);
        ImageView arrow = new ImageView(controller.activity);
        arrow.setImageDrawable(controller.activity.tintedDrawable(R.drawable.qg_ic_chevron, ColorPalette.slate500));
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO; the header's state description, set in setExpanded,
        // conveys expanded or collapsed instead.
        arrow.setImportantForAccessibility(2);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(controller.activity.dp(18),
                controller.activity.dp(18));
        arrowParams.setMarginStart(controller.activity.dp(8));
        headerLayout.addView(arrow, arrowParams);
        chevronView = arrow;
        LinearLayout body = controller.createLayout();
        d1.c_2.g(-1, -2, rootLayout, body);
        body.setPadding(controller.activity.dp(12), 0, controller.activity.dp(12), controller.activity.dp(12));
        bodyLayout = body;
        // A reply counts as new until it has a readAt value.
        isNew = summary.readAt == null;
        titleView.setPadding(0, 0, 0, 0);
        statusView.setPadding(0, controller.activity.dp(3), 0, 0);
        // These calls come last because they read statusView, dateText, chevronView and
        // bodyLayout, which are all assigned above.
        updateStatus();
        setExpanded(false);
    }

    @SuppressWarnings("unchecked")
    public final void renderParts(List replyParts) {
        // Clearing first makes repeated calls replace the body rather than append to it.
        bodyLayout.removeAllViews();
        // Each element must be a MarkerState, and only TextItem and BitmapItem are handled. Any
        // other subtype throws NoWhenBranchMatchedException part-way through, leaving the parts
        // before it already added.
        for (MarkerState part : (List<MarkerState>) replyParts) {
            LinearLayout bodyLayout = this.bodyLayout;
            if (part instanceof TextItem) {
                String text = ((TextItem) part).text;
                host.activity.addBodyText(bodyLayout, text, 15, ColorPalette.slate900);
            } else if (part instanceof BitmapItem) {
                Bitmap bitmap = ((BitmapItem) part).bitmap;
                // A null bitmap shows a short failure message in its place rather than an empty
                // image.
                if (bitmap != null) {
                    FeedbackActivity activity = host.activity;
                    ImageView image = new ImageView(host.activity);
                    // adjustViewBounds keeps the aspect ratio while the width fills the body, and
                    // the height is capped at 560dp.
                    image.setAdjustViewBounds(true);
                    image.setMaxHeight(activity.dp(560));
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setContentDescription(activity.getString(R.string.feedback_reply_image));
                    image.setImageBitmap(bitmap);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(-1, -2);
                    imageParams.topMargin = activity.dp(6);
                    bodyLayout.addView(image, imageParams);
                } else {
                    FeedbackActivity activity = host.activity;
                    String failureText = activity.getString(R.string.feedback_reply_image_failed);
                    activity.addBodyText(bodyLayout, failureText, 13, ColorPalette.slate500);
                }
            } else {
                throw new kotlin.NoWhenBranchMatchedException();
            }
        }
    }

    public final void setExpanded(boolean expanded) {
        // 0 is View.VISIBLE and 8 is View.GONE, so a collapsed body takes no space.
        int visibility = expanded ? 0 : 8;
        bodyLayout.setVisibility(visibility);
        // Turning between -90 and 90 degrees flips the chevron by 180 degrees between the two
        // states.
        float rotation = expanded ? -90f : 90f;
        chevronView.setRotation(rotation);
        int descriptionRes = expanded ? R.string.feedback_reply_expanded : R.string.feedback_reply_collapsed;
        String description = host.activity.getString(descriptionRes);
        androidx.core.view.ViewCompat.setStateDescription(headerLayout, description);
    }

    public final void updateStatus() {
        String text;
        // New replies show the date inside the feedback_reply_new_date string in indigo; read ones
        // show the bare date in slate.
        if (isNew) {
            text = host.activity.getString(R.string.feedback_reply_new_date, dateText);
        } else {
            text = dateText;
        }
        statusView.setText(text);
        int color;
        if (isNew) {
            color = ColorPalette.indigo600;
        } else {
            color = ColorPalette.slate500;
        }
        statusView.setTextColor(color);
    }
}
