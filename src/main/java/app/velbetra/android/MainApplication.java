/*
 * The application object. It holds eight app services behind Kotlin lazies, each built from an
 * AccountOperation given this application and a distinct index 0 to 7, so a service is created
 * only on its first getValue(). On start it restores media, registers a screen-off receiver and an
 * activity lifecycle callback, and starts the question-bank sync. Field names do not match what
 * they hold, so the type parameters are the reliable guide.
 */
package app.velbetra.android;

import android.app.Application;
import android.content.IntentFilter;

import kotlin.Lazy;

import app.valranix.AppUtils;

import startup.AccountOperation;
import startup.Resume;
import startup.ClockSource;

import app.lorrevel.ui2.AiClient;
import app.lorrevel.ui2.GateHelpers;
import app.lorrevel.ui2.SyncManager;
import app.lorrevel.ui2.ChildDesktopButton;
import app.lorrevel.ui2.AdminServer;
import app.lorrevel.ui2.ChildModeController;
import app.lorrevel.ui2.UsageTracker;
import app.lorrevel.ui2.ParentAccountManager;
import app.lorrevel.ui2.StudyReportManager;
import app.lorrevel.ui2.UpdateManager;

public final class MainApplication extends Application {

    public static final int FLAGS;
    public final Lazy<ChildModeController> repositoryProvider;
    public final Lazy<ChildDesktopButton> settingsProvider;
    public final Lazy<AdminServer> lockProvider;
    public final Lazy<StudyReportManager> appListProvider;
    public final Lazy<ParentAccountManager> receiverProvider;
    public final Lazy<UpdateManager> launcherProvider;
    public final Lazy<SyncManager> preferencesProvider;
    public final Lazy<UsageTracker> serviceProvider;

    static {
        FLAGS = 0;
    }

    public MainApplication() {
        // lazy() with no mode argument is synchronized, so each service is built at most once,
        // even when it is first read from several threads.
        this.repositoryProvider = kotlin.LazyKt.lazy(new AccountOperation(this, 0));
        this.settingsProvider = kotlin.LazyKt.lazy(new AccountOperation(this, 1));
        this.lockProvider = kotlin.LazyKt.lazy(new AccountOperation(this, 2));
        this.appListProvider = kotlin.LazyKt.lazy(new AccountOperation(this, 3));
        this.receiverProvider = kotlin.LazyKt.lazy(new AccountOperation(this, 4));
        this.launcherProvider = kotlin.LazyKt.lazy(new AccountOperation(this, 5));
        this.preferencesProvider = kotlin.LazyKt.lazy(new AccountOperation(this, 6));
        this.serviceProvider = kotlin.LazyKt.lazy(new AccountOperation(this, 7));
    }

    /**
     * Despite its name, returns the ChildDesktopButton held by settingsProvider, creating it on
     * the first call.
     */
    public final ChildDesktopButton getRepository() {
        return (ChildDesktopButton) this.settingsProvider.getValue();
    }

    /** The child-mode controller, read by callers as {@code controller}. */
    public final Lazy<ChildModeController> getController() {
        return this.repositoryProvider;
    }

    /** The question-bank sync (remote banks, their items and images), read by callers as {@code bankRepository}. */
    public final Lazy<SyncManager> getBankRepository() {
        return this.preferencesProvider;
    }

    /**
     * The same SyncManager as getBankRepository, but getValue() forces it to be created.
     */
    public final SyncManager getPreferences() {
        return (SyncManager) this.preferencesProvider.getValue();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        new AiClient(this).restoreMedia();
        // Resume receives the SCREEN_OFF broadcast. The helper registers it as not exported.
        AppUtils.registerReceiverNotExported(this, new Resume(), new IntentFilter("android.intent.action.SCREEN_OFF"));
        registerActivityLifecycleCallbacks(new ClockSource(this));
        // The family sync starts with the app: its first pull, and its network callback's syncs.
        GateHelpers.bankRepository(this);
    }
}
