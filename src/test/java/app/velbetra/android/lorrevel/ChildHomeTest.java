package app.velbetra.android.lorrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import app.lorrevel.ui2.ChildModeController;
import app.lorrevel.ui2.FamilyServerCase;
import app.lorrevel.ui2.FirstRunPhase;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.ParentAuthGate;
import app.velbetra.android.MainApplication;
import app.velbetra.android.device.QuizDeviceAdminReceiver;
import app.velbetra.android.service.MonitorService;
import familyserver.FamilyServer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import app.lorrevel.ui2.AppManagementSelection;
import app.lorrevel.ui2.SelectionMode;
import app.lorrevel.ui2.TestKeyStore;

/** The child desktop: its apps and hints, child mode on and off, the floating home button, the kept phone apps. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ChildHomeTest.UserControlShadow.class)
public class ChildHomeTest {
    /** Robolectric's device policy with the user-control list (API 30) that its shadow lacks. */
    @org.robolectric.annotation.Implements(DevicePolicyManager.class)
    public static class UserControlShadow extends org.robolectric.shadows.ShadowDevicePolicyManager {
        private List<String> userControlDisabled = new ArrayList<>();

        @org.robolectric.annotation.Implementation(minSdk = 30)
        protected List<String> getUserControlDisabledPackages(ComponentName admin) {
            return new ArrayList<>(userControlDisabled);
        }

        @org.robolectric.annotation.Implementation(minSdk = 30)
        protected void setUserControlDisabledPackages(ComponentName admin, List<String> packages) {
            userControlDisabled = new ArrayList<>(packages);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private FamilyServer server;

    /** Each test is a fresh process: the gate store of the one before is not kept. */
    @org.junit.Before
    public void freshGateStore() {
        LorreVel.instance = null;
    }

    private org.robolectric.android.controller.ServiceController<MonitorService> monitor;
    private org.robolectric.android.controller.ActivityController<CompatibleChildHomeActivity> pinned;

    @After
    public void stopServer() {
        if (server != null) server.stop();
        if (monitor != null) monitor.destroy();
    }

    /** A launcher app the parent leaves free, and the desktop opened with the return hints. */
    @Test
    public void desktopShowsAllowedAppsHintsAndOpensAnApp() {
        installLauncherApp("com.example.game", "Game");
        allowFree("com.example.game");
        Intent home = new Intent(app, ChildHomeActivity.class)
                .putExtra("lorrevel.returnHint", "TIME").putExtra("lorrevel.openApps", true);
        // Read before the first idle: by then Robolectric's clock is past the hint's six seconds and it is hidden again.
        org.robolectric.android.controller.ActivityController<ChildHomeActivity> started =
                Robolectric.buildActivity(ChildHomeActivity.class, home).create().start().postCreate(null).resume();
        ChildHomeActivity desktop = started.get();
        assertEquals(View.VISIBLE, desktop.returnHint.getVisibility());
        assertEquals("今天的可用时间用完了，答题可以获得更多能量。", desktop.returnHint.getText().toString());
        started.visible();
        waitFor(() -> desktop.appsList.getChildCount() > 0 && desktop.appsList.getChildAt(0) instanceof ViewGroup);

        assertEquals(View.VISIBLE, desktop.appsScroll.getVisibility());
        assertFalse(desktop.getDayEntries().isEmpty());
        View row = desktop.appsList.getChildAt(0);
        assertEquals("Game", row.getContentDescription());

        row.performClick();
        startedApp(desktop, "com.example.game");
    }

    /** Start control with a fresh parent approval, then stop it: lock task, the lock-task list and the uninstall block come and go. */
    @Test
    public void childModeOnAndOff() throws Exception {
        ChildModeController controller = readyForControl();
        ChildHomeActivity launcher = Robolectric.buildActivity(ChildHomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(app, ChildHomeActivity.class)).setup().get();
        ChildHomeActivity desktop = startControl(launcher, controller);

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        assertTrue(LorreVel.getInstance(app).isEnabled()); // the quiz gate is on with the lock
        assertTrue(controller.isLockEnforced());
        assertTrue(dpm.isUninstallBlocked(owner(), app.getPackageName()));
        assertTrue(dpm.isLockTaskPermitted(app.getPackageName()));
        assertFalse(controller.isSettingUp());
        assertNotNull(((MainApplication) app).receiverProvider.getValue().currentApproval());

        // Stop: the parent confirms (the PIN dialog's grant), and everything is restored.
        ParentAuthGate.verifyUser(LorreVel.getInstance(app).getAuthRevision());
        desktop.powerButton.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog stop = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !controller.isGranted() && !desktop.isSwitching());
        assertFalse(controller.isLockEnforced());
        assertFalse(LorreVel.getInstance(app).isEnabled());
        assertFalse(dpm.isUninstallBlocked(owner(), app.getPackageName()));
        assertFalse(controller.hasPendingState());
    }

    /** Without a signed-in parent there is no approval: the message shows and nothing changes. */
    @Test
    public void startWithoutParentApprovalIsRefused() throws Exception {
        ChildModeController controller = readyForControl(false);
        ChildHomeActivity desktop = Robolectric.buildActivity(ChildHomeActivity.class).setup().get();
        pressStart(desktop, controller);
        waitFor(() -> !desktop.isSwitching() && toastText() != null);

        assertEquals("请先登录家长账号", toastText());
        assertFalse(controller.hasPendingState());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, app.getSystemService(ActivityManager.class).getLockTaskModeState());
        assertFalse(app.getSystemService(DevicePolicyManager.class).isUninstallBlocked(owner(), app.getPackageName()));
    }

    /** In child mode an app opened from the desktop gets the floating home button, which brings the child home. */
    @Test
    public void floatingHomeButtonBringsTheChildHome() throws Exception {
        installLauncherApp("com.example.game", "Game");
        allowFree("com.example.game");
        ChildModeController controller = readyForControl();
        ChildHomeActivity launcher = Robolectric.buildActivity(ChildHomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(app, ChildHomeActivity.class)).setup().get();
        ChildHomeActivity desktop = startControl(launcher, controller);
        desktop.selectTab(true);
        waitFor(() -> desktop.appsList.getChildCount() > 0 && "Game".equals(desktop.appsList.getChildAt(0).getContentDescription()));

        ((org.robolectric.shadows.ShadowViewRootImpl) Shadow.extract(desktop.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        desktop.appsList.getChildAt(0).performClick();
        startedApp(desktop, "com.example.game");
        // Android's part: the game comes in front (the system's usage record) and the desk pauses. The monitor's
        // check, each second, then finds the game with none of the app's activities resumed and keeps the button.
        shadowOf(app.getSystemService(android.app.usage.UsageStatsManager.class)).addEvent("com.example.game",
                System.currentTimeMillis(), android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED);
        pinned.pause();
        Button[] back = new Button[1];
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            back[0] = null;
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(android.view.WindowManager.class))).getViews()) {
                if (view instanceof Button && "返回".contentEquals(((Button) view).getText())) back[0] = (Button) view;
            }
            return back[0] != null;
        });

        desktop.finish();
        back[0].performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(ChildHomeActivity.class.getName(), home.getComponent().getClassName());
    }

    /** The phone app stays on the desktop and opens in child mode; the uninstaller of this app is known. */
    @Test
    public void phoneStaysReachableAndUninstallIntentResolves() throws Exception {
        installLauncherApp("com.android.dialer", "Phone");
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.android.dialer");
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity");
        installApp("com.android.packageinstaller", "Installer", true);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter delete = new IntentFilter(Intent.ACTION_DELETE);
        delete.addCategory(Intent.CATEGORY_DEFAULT);
        delete.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, delete);

        ChildModeController controller = readyForControl();
        ChildHomeActivity desktop = startControl(Robolectric.buildActivity(ChildHomeActivity.class).setup().get(), controller);
        desktop.selectTab(true);
        waitFor(() -> desktop.appsList.getChildCount() > 0 && "Phone".equals(desktop.appsList.getChildAt(0).getContentDescription()));
        assertTrue(controller.isEssentialPackage("com.android.dialer"));
        // In child mode a tap on the phone opens it.
        ((org.robolectric.shadows.ShadowViewRootImpl) Shadow.extract(desktop.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        desktop.appsList.getChildAt(0).performClick();
        startedApp(desktop, "com.android.dialer");
        assertTrue(controller.getAllowlists().uninstallers.contains("com.android.packageinstaller"));
        Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", app.getPackageName(), null));
        assertEquals("com.android.packageinstaller",
                app.getPackageManager().resolveActivity(uninstall, 0).activityInfo.packageName);
    }

    // ---- the way a device is prepared: device owner, the permissions, the monitor, the parent ----

    public ChildModeController readyForControl() throws Exception {
        return readyForControl(true);
    }

    private ComponentName owner() {
        return new ComponentName(app, QuizDeviceAdminReceiver.class);
    }

    private ChildModeController readyForControl(boolean signIn) throws Exception {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(owner());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/app.velbetra.android.service.MathLockService");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        server = new FamilyServer();
        System.setProperty("lorrevel.familyServer", server.start(0));
        if (signIn) signInParent();
        return ((MainApplication) app).repositoryProvider.getValue();
    }

    /** Registers a parent the way the sign-in page does, and sets the PIN with it. */
    private void signInParent() throws Exception {
        TestKeyStore.install();
        LorreVel gate = LorreVel.getInstance(app);
        assertTrue(gate.setFirstRunPhase(gate.getFirstRunPhase(), FirstRunPhase.ACCOUNT));
        assertNotNull(FamilyServerCase.registerByRequests(server, "13800001111", "parent-pass", "246810"));
        assertTrue(gate.hasPin());
    }

    private void pressStart(ChildHomeActivity desktop, ChildModeController controller) {
        waitFor(controller::getInitialized_get);
        desktop.powerButton.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Presses start; the desktop gives way to the pinned child home (CompatibleChildHomeActivity), which is returned. */
    public ChildHomeActivity startControl(ChildHomeActivity desktop, ChildModeController controller) {
        pressStart(desktop, controller);
        waitFor(() -> controller.isGranted() && !desktop.isSwitching());
        assertNull(toastText(), toastText());
        // The start asks for the monitor service, which Android then creates.
        Intent monitor = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), monitor.getComponent().getClassName());
        this.monitor = Robolectric.buildService(MonitorService.class, monitor).create();
        Intent next = shadowOf(desktop).getNextStartedActivity();
        assertEquals(CompatibleChildHomeActivity.class.getName(), next.getComponent().getClassName());
        pinned = Robolectric.buildActivity(CompatibleChildHomeActivity.class, next).setup();
        waitFor(controller::isLockEnforced);
        return pinned.get();
    }

    private void installApp(String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 1000);
        info.applicationInfo.nonLocalizedLabel = label;
        if (system) info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void installLauncherApp(String pkg, String label) {
        installApp(pkg, label, true);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The parent frees the app (usable without a quiz), as the app selection page saves it. */
    private void allowFree(String pkg) {
        LorreVel gate = LorreVel.getInstance(app);
        java.util.Set<String> none = new java.util.HashSet<>();
        java.util.Set<String> free = new java.util.HashSet<>(java.util.Collections.singleton(pkg));
        gate.applyPackageSelection(gate.currentSelection(),
                new AppManagementSelection(none, free, SelectionMode.CHECKED, none), none, null);
        assertTrue(gate.getFreePackages().contains(pkg));
    }

    /** Waits until [desktop] starts an activity of [pkg]; the pinned home may be brought up again meanwhile. */
    private static void startedApp(ChildHomeActivity desktop, String pkg) {
        boolean[] opened = new boolean[1];
        waitFor(() -> {
            for (Intent next; (next = shadowOf(desktop).getNextStartedActivity()) != null; ) {
                opened[0] |= pkg.equals(next.getComponent().getPackageName());
            }
            return opened[0];
        });
    }

    public static void waitFor(BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 100 && !met; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            met = condition.getAsBoolean();
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not met in time; last message: " + toastText(), met);
    }

    /** The text of the app's latest message (a toast with the logo and the text). */
    private static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        List<String> found = QuizActivityTest.texts(toast.getView(), new ArrayList<>());
        return found.isEmpty() ? null : String.join("", found);
    }

}

