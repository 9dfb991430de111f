package app.velbetra.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Process;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import java.lang.reflect.Proxy;
import org.robolectric.Robolectric;
import app.lorrevel.ui2.AppManagementSelection;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.QuotaCalculator;
import app.lorrevel.ui2.ResumeTransform;
import app.lorrevel.ui2.SelectionMode;
import app.lorrevel.ui2.ServiceRegistry;
import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;
import org.robolectric.shadows.ShadowLooper;

/** Test setup done the app's way: usage access, ordinary control on, the parent's app pick. */
public final class MonitorSetup {
    public static final String GAME = "com.example.game";

    /** Usage access granted; control on with phone monitoring (ResumeTransform, as ControlManager does); GAME managed. */
    public static LorreVel controlOn(Application app) {
        LorreVel store = freshStore(app);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        store.updateState(new ResumeTransform(true, store, 0, 0, true));
        store.applyPackageSelection(store.currentSelection(),
                new AppManagementSelection(Set.of(GAME), Set.of(), SelectionMode.CHECKED, Set.of()),
                Collections.emptySet(), new QuotaCalculator(app, store).computeUsage());
        return store;
    }

    /** The store as a new process reads it (Robolectric keeps statics between tests); control is off. */
    public static LorreVel freshStore(Application app) {
        LorreVel.instance = null;
        ServiceRegistry.lastObservation = null;
        return LorreVel.getInstance(app);
    }

    /** Idles the main looper (and lets IO threads run) until [get] gives a value or about 5 s pass. */
    public static <T> T await(Supplier<T> get) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            T value = get.get();
            if (value != null) return value;
            Thread.sleep(100);
        }
        return null;
    }

    public static Intent nextStartedActivity(Application app) {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Binds MathLockService as the accessibility service and connects it as the system does. */
    public static MathLockService connectAccessibility() throws Exception {
        MathLockService service = Robolectric.buildService(MathLockService.class,
                new Intent("android.accessibilityservice.AccessibilityService")).create().bind().get();
        // The system connects the bound client (IAccessibilityServiceClient.init), which calls onServiceConnected.
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                MonitorSetup.class.getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class},
                (p, m, args) -> m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent())).init(connection, 1, new Binder());
        await(() -> service.getConnected() ? true : null);
        return service;
    }

    /** A window-state event for [pkg] in front, as the system sends it. */
    public static void windowOf(MathLockService service, String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        event.setEventTime(SystemClock.uptimeMillis());
        service.onAccessibilityEvent(event);
    }

    private MonitorSetup() {}
}
