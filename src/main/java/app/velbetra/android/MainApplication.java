package app.velbetra.android;

import android.app.Application;
import android.content.IntentFilter;

import core.LazyHolder;

import app.valranix.AppUtils;

import startup.AccountOperation;
import startup.Resume;
import startup.ClockSource;

import app.lorrevel.ui2.AiSessionStore;
import app.lorrevel.ui2.SyncManager;
import app.lorrevel.ui2.ChildDesktopButton;

/**
 * Each holder gets an AccountOperation with its own index, 0 to 7.
 */
public final class MainApplication extends Application {

    public static final int FLAGS;
    public final LazyHolder repositoryProvider;
    public final LazyHolder settingsProvider;
    public final LazyHolder lockProvider;
    public final LazyHolder appListProvider;
    public final LazyHolder receiverProvider;
    public final LazyHolder launcherProvider;
    public final LazyHolder preferencesProvider;
    public final LazyHolder serviceProvider;

    static {
        FLAGS = 0;
    }

    public MainApplication() {
        this.repositoryProvider = new LazyHolder(new AccountOperation(this, 0));
        this.settingsProvider = new LazyHolder(new AccountOperation(this, 1));
        this.lockProvider = new LazyHolder(new AccountOperation(this, 2));
        this.appListProvider = new LazyHolder(new AccountOperation(this, 3));
        this.receiverProvider = new LazyHolder(new AccountOperation(this, 4));
        this.launcherProvider = new LazyHolder(new AccountOperation(this, 5));
        this.preferencesProvider = new LazyHolder(new AccountOperation(this, 6));
        this.serviceProvider = new LazyHolder(new AccountOperation(this, 7));
    }

    public final ChildDesktopButton getRepository() {
        return (ChildDesktopButton) this.settingsProvider.getValue();
    }

    public final SyncManager getPreferences() {
        return (SyncManager) this.preferencesProvider.getValue();
    }

    @Override
    public final void onCreate() {
        // The SCREEN_OFF receiver is registered in code, because that broadcast is only delivered
        // to receivers registered at runtime.
        super.onCreate();
        new AiSessionStore(this).initialize();
        AppUtils.registerReceiverCompat(this, new Resume(), new IntentFilter("android.intent.action.SCREEN_OFF"));
        // Registered in onCreate so ClockSource sees the lifecycle of every activity in this
        // process.
        registerActivityLifecycleCallbacks(new ClockSource(this));
    }
}
