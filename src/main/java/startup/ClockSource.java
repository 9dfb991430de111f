package startup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import app.velbetra.android.MainApplication;

/**
 * Tells the floating home button which of the app's own activities is in front: it is shown over
 * other apps only while none is (ChildDesktopButton.showForPackage).
 */
public final class ClockSource implements Application.ActivityLifecycleCallbacks {
    public final MainApplication app;

    public ClockSource(MainApplication app) {
        this.app = app;
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        this.app.getRepository().setActivityRef(new WeakReference<>(activity));
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        this.app.getRepository().clearActivity(activity);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
