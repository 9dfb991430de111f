/*
 * Feeds the app-selection list from the activity's visibleItems and builds a fresh view for each
 * row according to the item's type. Headings and info text become plain labels. A Selected row
 * becomes a strip of app cells, each with its own remove button. A Candidate row becomes a
 * tappable line with icon, name, optional detail and a plus icon. Count, items and ids all read
 * the same list, so visibleItems and this adapter must be changed and notified together. Taps and
 * removals are gated on the activity's canEditSelection().
 */
package app.lorrevel.ui2;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.velbetra.android.lorrevel.AppSelectionActivity;
import common.AppSelectionItem;

import cn.zilvbaoapp.android.R;

import java.util.List;

public final class AppSelectionAdapter extends BaseAdapter {
    /**
     * Supplies both the row data (visibleItems) and every view helper; the adapter keeps no state
     * of its own.
     */
    public final AppSelectionActivity activity;

    public AppSelectionAdapter(AppSelectionActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.BaseAdapter, android.widget.ListAdapter
    public final boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, so headings, info text
        // and Selected strips are not clickable.
        return false;
    }

    @Override // android.widget.BaseAdapter, android.widget.ListAdapter
    public final boolean isEnabled(int i) {
        AppSelectionActivity appSelectionActivity = this.activity;
        // Only Candidate rows can be tapped, and only while editing is allowed. For example, a
        // heading at position 0 gives false even while editing is on.
        return appSelectionActivity.canEditSelection() && (((List) appSelectionActivity.visibleItems).get(i) instanceof Candidate);
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return ((List) this.activity.visibleItems).size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        return (AppSelectionItem) ((List) this.activity.visibleItems).get(i);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        // The id is the position, so an item's id changes whenever entries before it are added or
        // removed.
        return i;
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view argument is never used; every call builds a new view tree, so nothing
        // from one row type is reused for another.
        TextView createLabel;
        AppSelectionActivity appSelectionActivity = this.activity;
        Object obj = ((List) appSelectionActivity.visibleItems).get(i);
        if (obj instanceof HeadingItem) {
            // Headings use 14 sp primary text with the medium typeface; info text further down
            // uses 13 sp secondary text.
            createLabel = AppSelectionActivity.Companion.createLabel(appSelectionActivity, ((HeadingItem) obj).text, 14, ColorPalette.textPrimary);
            createLabel.setTypeface(appSelectionActivity.getMediumTypeface());
        } else {
            if (!(obj instanceof TextInfo)) {
                if (obj instanceof Selected) {
                    // A Selected item holds several apps drawn side by side in one horizontal row,
                    // one vertical cell per app.
                    final List<ManagedApplication> apps = ((Selected) obj).apps;
                    final LinearLayout linearLayout = new LinearLayout(appSelectionActivity);
                    linearLayout.setOrientation(0);
                    for (final ManagedApplication managedApplication : apps) {
                        final LinearLayout linearLayout2 = new LinearLayout(appSelectionActivity);
                        linearLayout2.setOrientation(1);
                        linearLayout2.setGravity(1);
                        linearLayout2.setPadding(appSelectionActivity.dp(4), appSelectionActivity.dp(6), appSelectionActivity.dp(4), appSelectionActivity.dp(9));
                        FrameLayout frameLayout = new FrameLayout(appSelectionActivity);
                        // The 72x56 dp frame is larger than the 40 dp icon, leaving room at the
                        // top end corner for the removal badge.
                        linearLayout2.addView(frameLayout, new LinearLayout.LayoutParams(appSelectionActivity.dp(72), appSelectionActivity.dp(56)));
                        ImageView loadAppIcon = appSelectionActivity.loadAppIcon(managedApplication);
                        String label = managedApplication.label;
                        // Gravity 81 is bottom with horizontal centring, so the icon sits at the
                        // bottom middle of the frame.
                        frameLayout.addView(loadAppIcon, new FrameLayout.LayoutParams(appSelectionActivity.dp(40), appSelectionActivity.dp(40), 81));
                        TextView removal = new TextView(appSelectionActivity);
                        removal.setText("−");
                        // The content description names the app, so screen readers announce which
                        // app the minus sign removes.
                        removal.setContentDescription(appSelectionActivity.getString(R.string.lorrevel_remove_managed_app, new Object[]{label}));
                        removal.setTextSize(18.0f);
                        removal.setTypeface(Typeface.DEFAULT_BOLD);
                        ToneColors toneColors = CategoryPresets.error;
                        removal.setTextColor(toneColors.fg);
                        removal.setGravity(17);
                        removal.setBackground(GateActivityBase.rippleOver(appSelectionActivity, GateActivityBase.roundedBackground(appSelectionActivity, toneColors.bg, 18, null, 12), 18));
                        // The click listener is attached only while editing is allowed, and
                        // enabled and focusable follow the same check. A locked selection still
                        // shows the minus sign but ignores taps and focus.
                        if (appSelectionActivity.canEditSelection()) {
                            removal.setOnClickListener(new ClickDispatcher(5, appSelectionActivity, managedApplication));
                        }
                        removal.setEnabled(appSelectionActivity.canEditSelection());
                        removal.setFocusable(appSelectionActivity.canEditSelection());
                        // Gravity 8388661 is top combined with end, placing the badge in the upper
                        // end corner over the icon.
                        frameLayout.addView(removal, new FrameLayout.LayoutParams(appSelectionActivity.dp(38), appSelectionActivity.dp(34), 8388661));
                        TextView nameView = new TextView(appSelectionActivity);
                        nameView.setText(label);
                        nameView.setTextSize(13.0f);
                        nameView.setTextColor(ColorPalette.textPrimary);
                        nameView.setGravity(17);
                        nameView.setEllipsize(TextUtils.TruncateAt.END);
                        // Long names wrap to at most two lines and end in an ellipsis, keeping all
                        // cells the same height.
                        nameView.setMaxLines(2);
                        nameView.setPadding(0, appSelectionActivity.dp(4), 0, 0);
                        linearLayout2.addView(nameView, new LinearLayout.LayoutParams(-1, -2));
                        // Width 0 with weight 1 gives each cell an equal share of the row's width.
                        linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    }
                    // Pad the row with empty cells so it always spans three columns.
                    final int size = 3 - apps.size();
                    // For example, with 2 apps one Space is added, so the two cells take thirds
                    // rather than halves. With 3 or more apps, size is zero or negative and
                    // nothing is added.
                    for (int i2 = 0; i2 < size; i2++) {
                        linearLayout.addView(new Space(appSelectionActivity), new LinearLayout.LayoutParams(0, 1, 1.0f));
                    }
                    return linearLayout;
                }
                if (!(obj instanceof Candidate)) {
                    // An item that is none of heading, info text, Selected or Candidate ends in
                    // NoWhenBranchMatchedException.
                    throw new kotlin.NoWhenBranchMatchedException();
                }
                final ManagedApplication app = ((Candidate) obj).app;
                final String label2 = app.label;
                final LinearLayout linearLayout3 = new LinearLayout(appSelectionActivity);
                linearLayout3.setOrientation(0);
                linearLayout3.setGravity(16);
                linearLayout3.setPadding(appSelectionActivity.dp(10), appSelectionActivity.dp(7), appSelectionActivity.dp(10), appSelectionActivity.dp(7));
                // The 55 dp minimum keeps rows without a detail line as tall as rows with one.
                linearLayout3.setMinimumHeight(appSelectionActivity.dp(55));
                linearLayout3.addView(appSelectionActivity.loadAppIcon(app), new LinearLayout.LayoutParams(appSelectionActivity.dp(35), appSelectionActivity.dp(35)));
                LinearLayout linearLayout4 = new LinearLayout(appSelectionActivity);
                linearLayout4.setOrientation(1);
                linearLayout4.setPadding(appSelectionActivity.dp(11), 0, appSelectionActivity.dp(8), 0);
                // Weight 1 lets the text column take all the width left between the app icon and
                // the plus icon.
                linearLayout3.addView(linearLayout4, new LinearLayout.LayoutParams(0, -2, 1.0f));
                // The title's padding is cleared so the name and the detail line sit close
                // together.
                GateActivityBase.addTitle(appSelectionActivity, linearLayout4, label2, 15, 8).setPadding(0, 0, 0, 0);
                final String detail = ((Candidate) obj).detail;
                // The detail line is added only when it is non-empty; a null detail would fail at
                // length().
                if (detail.length() > 0) {
                    appSelectionActivity.addBodyText(linearLayout4, detail, 12, ColorPalette.textSecondary).setPadding(0, appSelectionActivity.dp(2), 0, 0);
                }
                ImageView imageView = new ImageView(appSelectionActivity);
                imageView.setImageDrawable(appSelectionActivity.tintedDrawable(R.drawable.qg_ic_plus, ColorPalette.accent));
                linearLayout3.addView(imageView, new LinearLayout.LayoutParams(appSelectionActivity.dp(20), appSelectionActivity.dp(20)));
                // The row sets no click listener of its own; taps go through the list's item click
                // handling, which isEnabled allows only for Candidates while editing.
                linearLayout3.setContentDescription(appSelectionActivity.getString(R.string.lorrevel_add_managed_app, new Object[]{label2}));
                return linearLayout3;
            }
            createLabel = AppSelectionActivity.Companion.createLabel(appSelectionActivity, ((TextInfo) obj).text, 13, ColorPalette.textSecondary);
        }
        return createLabel;
    }
}
