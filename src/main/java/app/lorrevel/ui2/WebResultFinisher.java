/*
 * Receives a string result from web content and closes the local bank activity unless that result
 * is exactly "true". Nothing happens once the activity is finishing or destroyed.
 */
package app.lorrevel.ui2;

import android.app.Activity;
import android.webkit.ValueCallback;

import app.velbetra.android.lorrevel.LocalBankActivity;
import kotlin.jvm.internal.Intrinsics;

public final class WebResultFinisher implements ValueCallback {
    public final LocalBankActivity activity;

    public WebResultFinisher(LocalBankActivity localBankActivity) {
        this.activity = localBankActivity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        Activity localBankActivity = this.activity;
        // Skipping here avoids calling finish on an activity that is already going away.
        if (localBankActivity.isFinishing() || localBankActivity.isDestroyed()) {
            return;
        }
        // Only the exact text "true" keeps the activity open; null or any other value closes it.
        if (!Intrinsics.areEqual(str, "true")) {
            localBankActivity.finish();
        }
    }
}
