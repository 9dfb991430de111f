package app.velbetra.android.lorrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import app.lorrevel.ui2.Candidate;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.AppManagementSelection;
import app.lorrevel.ui2.QuotaCalculator;
import app.lorrevel.ui2.SelectionMode;
import app.velbetra.android.service.MathLockService;
import android.accessibilityservice.AccessibilityService;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import app.lorrevel.ui2.ManagedApplication;
import app.lorrevel.ui2.Selected;
import android.widget.EditText;
import app.velbetra.android.MainApplication;
import app.velbetra.android.device.QuizDeviceAdminReceiver;
import common.AppSelectionItem;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** The managed-app screen (AppSelectionActivity): installed launchable apps, search, tabs, save. */
@RunWith(RobolectricTestRunner.class)
public class ManagedAppsTest {
    @Before
    public void freshProcess() {
        ParentScreens.freshProcess();
    }

    static final String GAME = "com.example.game", VIDEO = "com.example.video", BOOKS = "com.example.books", CHAT = "com.example.chat";

    /** Installs a launchable app in Robolectric's package manager. */
    static void install(String pkg, String label, int uid) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = packages.addActivityIfNotPresent(main);
        activity.exported = true;
        packages.addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        ApplicationInfo info = packages.getInternalMutablePackageInfo(pkg).applicationInfo;
        info.uid = uid;
        info.nonLocalizedLabel = label;
    }

    static void installFour() {
        install(GAME, "Game Park", 10101);
        install(VIDEO, "Video Box", 10102);
        install(BOOKS, "Books", 10103);
        install(CHAT, "Chat", 10104);
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static AppSelectionActivity openLoaded() throws Exception {
        AppSelectionActivity screen = ParentScreens.open(AppSelectionActivity.class);
        assertTrue(ParentScreens.until(() -> screen.controlActive));
        return screen;
    }

    /** Taps the candidate row of pkg, as a parent taps it in the list. */
    private static void tap(AppSelectionActivity screen, String pkg) {
        List<? extends AppSelectionItem> items = screen.visibleItems;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Candidate && ((Candidate) items.get(i)).app.packageName.equals(pkg)) {
                ListView list = screen.appList;
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(pkg + " is not offered");
    }

    private static Set<String> offered(AppSelectionActivity screen) {
        Set<String> names = new HashSet<>();
        for (AppSelectionItem item : screen.visibleItems) {
            if (item instanceof Candidate) names.add(((Candidate) item).app.packageName);
        }
        return names;
    }

    private static Set<String> picked(AppSelectionActivity screen) {
        Set<String> names = new HashSet<>();
        for (AppSelectionItem item : screen.visibleItems) {
            if (item instanceof Selected) for (Object app : ((Selected) item).apps) names.add(((ManagedApplication) app).packageName);
        }
        return names;
    }

    private static void search(AppSelectionActivity screen, String text) {
        ((EditText) ParentScreens.find(ParentScreens.window(screen), "搜索名称或包名")).setText(text);
        ShadowLooper.idleMainLooper();
    }

    private static DevicePolicyManager deviceOwner() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, QuizDeviceAdminReceiver.class));
        return dpm;
    }

    @Test
    public void pickedAppsAreSavedAndShownAgainAndLeftoverSuspensionsLifted() throws Exception {
        installFour();
        DevicePolicyManager dpm = deviceOwner();
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), QuizDeviceAdminReceiver.class);
        AppSelectionActivity screen = openLoaded();
        assertEquals(set(GAME, VIDEO, BOOKS, CHAT), offered(screen));
        search(screen, "vid");
        ShadowLooper.idleMainLooper();
        assertEquals(set(VIDEO), offered(screen));
        tap(screen, VIDEO);
        search(screen, "");
        tap(screen, GAME);
        tap(screen, BOOKS);
        ParentScreens.click(ParentScreens.window(screen), "免管控应用");
        tap(screen, CHAT);
        ParentScreens.click(ParentScreens.window(screen), "确定");
        assertTrue(ParentScreens.until(screen::isFinishing));
        LorreVel session = LorreVel.getInstance(screen);
        assertEquals(set(GAME, VIDEO, BOOKS), session.currentSelection().monitored);
        assertEquals(set(CHAT), session.currentSelection().free);

        // A child session left GAME and BOOKS suspended; the next save lifts it only where an app's place changed.
        dpm.setPackagesSuspended(admin, new String[]{GAME, BOOKS}, true);
        AppSelectionActivity again = openLoaded();
        assertEquals(set(GAME, VIDEO, BOOKS), picked(again));
        again.toggleApp(GAME, false); // the remove mark of GAME's chip (ClickDispatcher 5)
        ParentScreens.click(ParentScreens.window(again), "确定");
        assertTrue(ParentScreens.until(again::isFinishing));
        assertEquals(set(VIDEO, BOOKS), session.currentSelection().monitored);
        assertFalse(dpm.isPackageSuspended(admin, GAME));
        assertTrue(dpm.isPackageSuspended(admin, BOOKS));
    }

    @Test
    public void changesAreRefusedWhileControlIsOn() throws Exception {
        installFour();
        AppSelectionActivity screen = openLoaded();
        Object before = LorreVel.getInstance(screen).currentSelection();
        tap(screen, offered(screen).iterator().next());
        // Control goes on while the screen is open (the quiz gate, as ControlManager restores ordinary control): the save
        // is refused and nothing is stored.
        LorreVel store = LorreVel.getInstance(screen);
        store.updateState(new app.lorrevel.ui2.ResumeTransform(true, store, 0, 0, true));
        ParentScreens.click(ParentScreens.window(screen), "确定");
        ParentScreens.until(() -> ParentScreens.toast() != null);
        assertEquals("更新失败：请先关闭管控，再管理应用", ParentScreens.toast());
        assertEquals(before, LorreVel.getInstance(screen).currentSelection());
        // Opened while control is on, the screen refuses at once.
        AppSelectionActivity refused = ParentScreens.open(AppSelectionActivity.class);
        assertTrue(refused.isFinishing());
        assertEquals("请先关闭管控，再管理应用", ParentScreens.toast());
    }

    @Test
    public void launchCheckOpensEachManagedAppOnceAndRecordsIt() throws Exception {
        installFour();
        LorreVel session = ParentScreens.grant();
        Application app = RuntimeEnvironment.getApplication();
        session.applyPackageSelection(session.currentSelection(),
                new AppManagementSelection(set(GAME, VIDEO), set(), SelectionMode.CHECKED, set()), set(), new QuotaCalculator(app, session).computeUsage());
        // The accessibility service reports the app in front.
        MathLockService service = Robolectric.setupService(MathLockService.class);
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        // Started on top of another screen, as the child home opens it.
        ActivityController<AppLaunchCheckActivity> controller = Robolectric.buildActivity(AppLaunchCheckActivity.class);
        shadowOf(controller.get()).setIsTaskRoot(false);
        AppLaunchCheckActivity check = controller.setup().get();
        ShadowLooper.idleMainLooper();
        Set<String> launched = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            ParentScreens.click(ParentScreens.window(check), "一键检查");
            Intent launch = shadowOf(check).getNextStartedActivity();
            String pkg = launch.getComponent() != null ? launch.getComponent().getPackageName() : launch.getPackage();
            launched.add(pkg);
            controller.pause();
            AccessibilityNodeInfo front = AccessibilityNodeInfo.obtain();
            front.setPackageName(pkg);
            shadowOf(service).setRootInActiveWindow(front);
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(pkg);
            event.setClassName(pkg + ".Main");
            event.setEventTime(SystemClock.uptimeMillis());
            service.onAccessibilityEvent(event);
            ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
            controller.resume();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(set(GAME, VIDEO), launched);
        assertEquals("opened", check.getStatusStore().getStatuses().get(GAME));
        assertEquals("opened", check.getStatusStore().getStatuses().get(VIDEO));
        assertTrue(ParentScreens.find(ParentScreens.window(check), "可正常启动的APP 2/2。通常您需要打开一遍APP来保证正常启用。") != null);
    }
}
