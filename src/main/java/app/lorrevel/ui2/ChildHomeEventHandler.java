/*
 * One-argument callback bound to a ChildHomeActivity, where mode picks the reaction: building the
 * power button in a toolbar, playing the energy sound on a tick, requesting app access, or
 * starting a sync for an account. Every branch returns Unit.
 */
package app.lorrevel.ui2;

import android.widget.LinearLayout;

import app.velbetra.android.lorrevel.ChildHomeActivity;

import kotlin.Unit;
import cn.zilvbaoapp.android.R;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ChildHomeEventHandler implements Function1 {
    public final int mode;
    public final ChildHomeActivity activity;

    public ChildHomeEventHandler(ChildHomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        Unit unit = Unit.INSTANCE;
        ChildHomeActivity home = this.activity;
        switch (this.mode) {
            case 0:
                LinearLayout bar = (LinearLayout) value;
                Intrinsics.checkNotNullParameter(bar, "bar");
                // The new button is wired to ChildHomeAction kind 4 and kept in powerButton, then
                // refreshed with updatePowerButton(false).
                home.powerButton = home.addIconButton(R.drawable.qg_ic_power, bar, "开启管控", (kotlin.jvm.functions.Function0) new ChildHomeAction(home, 4));
                home.updatePowerButton(false);
                return unit;
            case 1:
                Long tick = (Long) value;
                // The tick value is ignored; the sound plays only while the session is enabled and
                // the first-run guide has not been shown.
                if (home.getSessionState().isEnabled() && !home.getSessionState().isFirstRunGuideShown()) {
                    SoundEffects.instance.play(home, AnswerResult.ENERGY);
                }
                return unit;
            case 2:
                AccountIdentity it3 = (AccountIdentity) value;
                Intrinsics.checkNotNullParameter(it3, "it");
                // The identity is only null-checked, and a ChildHomeAction with kind 10 is passed
                // to requireAppsAccess.
                home.requireAppsAccess(new ChildHomeAction(home, 10));
                return unit;
            default:
                // Any mode other than 0 to 2 runs a sync for the given identity with the flag
                // true.
                AccountIdentity it4 = (AccountIdentity) value;
                Intrinsics.checkNotNullParameter(it4, "it");
                home.runSyncAction(true, it4);
                return unit;
        }
    }
}
