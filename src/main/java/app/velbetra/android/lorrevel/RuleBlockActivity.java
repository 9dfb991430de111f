/*
 * Shows the screen that stands in front of a controlled app, in one of two layouts chosen by the
 * "rest-only" extra: a bare rest card, or a checking card with a back action and a button that
 * returns to the app. While resumed, it posts refreshTask on the main thread and sets
 * isForeground; onPause undoes both. Text updates land in titleView and messageView, and leave
 * sends the user home and removes this task.
 */
package app.velbetra.android.lorrevel;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.u;

import cn.zilvbaoapp.android.R;

import app.lorrevel.ui2.ActivityCallbackAction;
import app.lorrevel.ui2.ColorPalette;
import app.lorrevel.ui2.GateActivityBase;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.LorreVelHelper;
import app.lorrevel.ui2.PollingTask;

import kotlin.Pair;

public final class RuleBlockActivity extends GateActivityBase {

    /**
     * Set to true in onResume and to false in onPause. Because it is volatile, each write is
     * visible to reads on other threads.
     */
    public static volatile boolean isForeground;

    public TextView titleView;
    public TextView messageView;
    public boolean restMode;
    public boolean checkRunning;

    /**
     * isWideLayout returns this field, so it is always true here.
     */
    public final boolean pinRequired = true;
    /**
     * The handler is bound to the main looper, so refreshTask runs on the UI thread that owns the
     * views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PollingTask refreshTask = new PollingTask(5, this);

    /** The gate store the polling loop reads the mode, progress and pause time from. */
    public final LorreVel getSettings() {
        return getSession();
    }

    @Override
    public final boolean isWideLayout() {
        return pinRequired;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showContent(getIntent().getBooleanExtra("rest-only", false));
        getOnBackPressedDispatcher().addCallback(this, new u(7, this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        isForeground = true;
        mainHandler.post(refreshTask);
    }

    @Override
    public final void onPause() {
        isForeground = false;
        // The callbacks are removed before super.onPause, so no queued run of refreshTask starts
        // while the screen is paused.
        mainHandler.removeCallbacks(refreshTask);
        super.onPause();
    }

    public final void showContent(boolean restOnly) {
        restMode = restOnly;
        LinearLayout sheet;
        if (restOnly) {
            // The rest layout has no title, subtitle or back action, and is centered vertically.
            sheet = GateActivityBase.createSheet(this, "", "", false, null, null, null, 60);
            sheet.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            ActivityCallbackAction backAction = new ActivityCallbackAction(0, this, RuleBlockActivity.class, "leave", "leave()V", 0, 0, 9);
            sheet = GateActivityBase.createSheet(this, "先等一下", "这只影响家长选来管控的 App。电话仍可使用。", false, new Pair("返回", backAction), null, null, 52);
        }
        // The first element of the returned pair is the card that the title and message are added
        // to.
        LinearLayout animCardClip = (LinearLayout) createLoadingRings(sheet, Color.rgb(167, 139, 250), Color.rgb(99, 102, 241)).getFirst();
        // The rest layout shows "先休息一下" (take a rest); the other layout starts with "正在检查……"
        // (checking).
        TextView title = GateActivityBase.addTitle(this, animCardClip, restOnly ? "先休息一下" : "正在检查……", 24, 8);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(18), 0, dp(4));
        titleView = title;
        TextView message = addBodyText(animCardClip, "", 16, ColorPalette.slate500);
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(12), 0, dp(12), dp(10));
        messageView = message;
        if (!restOnly) {
            // Weighted spacer pushes the button to the bottom of the sheet.
            sheet.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1.0f));
            Integer bookIcon = R.drawable.qg_ic_book;
            ActivityCallbackAction leaveAction = new ActivityCallbackAction(0, this, RuleBlockActivity.class, "leave", "leave()V", 0, 0, 8);
            GateActivityBase.addButton(this, sheet, "返回自律宝", false, null, bookIcon, leaveAction, 28);
        }
    }

    public static final void showMessage(RuleBlockActivity activity, String message) {
        activity.messageView.setText(message);
        // An empty message hides the view with GONE so it takes no space; any other text shows it.
        activity.messageView.setVisibility(!message.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public static final void leave(RuleBlockActivity activity) {
        LorreVelHelper.Companion.launchHome(LorreVelHelper.defaultInstance, activity, null, null, false, false, false);
        // finishAndRemoveTask also removes this task from the recent-apps list.
        activity.finishAndRemoveTask();
    }
}
