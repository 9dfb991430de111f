/*
 * Asks for the parent's password before the user can continue to a protected system-settings
 * target, and keeps the window out of screenshots. The activity finishes at once unless the
 * session is enabled and the target extra is non-blank. Without a stored PIN it only shows a
 * prompt to set one first; with a PIN it opens the password dialog, whose last callback carries
 * the target. leave goes home only while the session is enabled, then always finishes.
 */
package app.velbetra.android.lorrevel;

import android.os.Bundle;
import android.widget.LinearLayout;

import b.u;

import app.lorrevel.ui2.ActivityCallbackAction;
import app.lorrevel.ui2.GateActivityBase;
import app.lorrevel.ui2.GateTask;
import app.lorrevel.ui2.LorreVelHelper;

import d1.ActionCallable;

import kotlin.text.StringsKt;

import kotlin.Pair;

public final class ProtectedSettingsActivity extends GateActivityBase {

    public static final int STABILITY = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this screen out of screenshots and screen recordings.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        String target = getIntent().getStringExtra("lorrevel.protectedSettingsTarget");
        // The null check comes before isBlank, so a missing extra never reaches it.
        if (!getSession().isEnabled() || target == null || StringsKt.isBlank(target)) {
            finish();
            return;
        }
        getOnBackPressedDispatcher().addCallback(this, new u(5, this));
        ActivityCallbackAction leaveAction = new ActivityCallbackAction(0, this, ProtectedSettingsActivity.class, "leave", "leave()V", 0, 0, 3);
        LinearLayout page = GateActivityBase.createSheet(this, "系统设置受保护", "请由家长验证后继续。", false, new Pair("返回", leaveAction), null, null, 52);
        if (!getSession().hasPin()) {
            GateActivityBase.addTitle(this, page, "请先返回自律宝设置家长管理密码。", 0, 12);
        } else {
            GateActivityBase.showPasswordDialog(this, false, (kotlin.jvm.functions.Function0) new ActionCallable(14, this), null, (kotlin.jvm.functions.Function0) new GateTask(16, this, target), 27);
        }
    }

    public final void leave() {
        if (getSession().isEnabled()) {
            LorreVelHelper.Companion.launchHome(LorreVelHelper.defaultInstance, this, null, null, false, false, false);
        }
        finish();
    }
}
