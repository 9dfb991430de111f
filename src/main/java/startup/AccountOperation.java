package startup;

import app.lorrevel.ui2.AdminServer;
import app.lorrevel.ui2.ChildDesktopButton;
import app.lorrevel.ui2.ChildModeController;
import app.lorrevel.ui2.ParentAccountManager;
import app.lorrevel.ui2.StudyReportManager;
import app.lorrevel.ui2.SyncManager;
import app.lorrevel.ui2.UpdateManager;
import app.lorrevel.ui2.UsageTracker;
import app.velbetra.android.MainApplication;

import kotlin.jvm.functions.Function0;

/**
 * The initializer of MainApplication's lazy providers; the index picks what each one holds.
 */
public final class AccountOperation implements Function0 {
    public final MainApplication app;
    public final int index;

    public AccountOperation(MainApplication app, int index) {
        this.app = app;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                return new ChildModeController(this.app);
            case 1:
                return new ChildDesktopButton(this.app);
            case 2:
                return new AdminServer(this.app);
            case 3:
                return new StudyReportManager(this.app);
            case 4:
                return new ParentAccountManager(this.app);
            case 5:
                return new UpdateManager(this.app);
            case 6:
                return new SyncManager(this.app);
            default:
                return new UsageTracker(this.app);
        }
    }
}
