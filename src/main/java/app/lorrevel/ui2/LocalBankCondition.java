/*
 * Answers yes/no or revision questions about a LocalBankActivity, chosen by kind. Kind 0 is the
 * child bank editing switch state. Kind 1 is whether the bank can be used now. Kind 2 is a
 * one-time "waiting-bank" hint, and any other kind returns the child bank revision from the
 * intent.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.content.SharedPreferences;

import app.velbetra.android.lorrevel.LocalBankActivity;
import kotlin.jvm.internal.Intrinsics;

public final class LocalBankCondition implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final LocalBankActivity activity;

    public LocalBankCondition(LocalBankActivity localBankActivity, int i) {
        this.kind = i;
        this.activity = localBankActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.kind;
        LocalBankActivity localBankActivity = this.activity;
        switch (i) {
            case 0:
                // The state of the "允许孩子编辑题库" switch: the gate store's child bank editing grant.
                return Boolean.valueOf(localBankActivity.getSession().getChildBankAccessRevision() != null);
            case 1:
                // True only while the activity is resumed and canUseBank allows it.
                return Boolean.valueOf(localBankActivity.resumed && localBankActivity.canUseBank());
            case 2:
                if (localBankActivity.resumed && localBankActivity.canUseBank()) {
                    LorreVelHelper lorreVelHelper = LorreVelHelper.defaultInstance;
                    Context applicationContext = localBankActivity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    boolean marked;
                    // Holding the helper's monitor makes the read and the write of "waiting-bank"
                    // one step, so two callers cannot both get TRUE.
                    synchronized (lorreVelHelper) {
                        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("lorrevel-first-visit-hints", 0);
                        // The hint is shown only once, unless hints are skipped entirely.
                        if (!LorreVel.getInstance(applicationContext).isFirstRunGuideShown() && !sharedPreferences.getBoolean("waiting-bank", false)) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("waiting-bank", true);
                            // After the flag is set, later calls return FALSE; apply writes to
                            // disk in the background, but the in-memory preferences already show
                            // the new value.
                            editor.apply();
                            marked = true;
                        } else {
                            marked = false;
                        }
                    }
                    if (marked) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            default:
                // The -1 default is never returned, because without the extra the result becomes
                // null; for example an extra of 7 in child editor mode returns 7.
                Long valueOf = Long.valueOf(localBankActivity.getIntent().getLongExtra("child-bank-revision", -1L));
                // Null is returned outside child editor mode even when the extra is present.
                if (!localBankActivity.isChildEditor() || !localBankActivity.getIntent().hasExtra("child-bank-revision")) {
                    valueOf = null;
                }
                return valueOf;
        }
    }
}
