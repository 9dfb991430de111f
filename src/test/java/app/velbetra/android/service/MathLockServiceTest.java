package app.velbetra.android.service;

import static app.velbetra.android.service.MonitorSetup.GAME;
import static app.velbetra.android.service.MonitorSetup.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import app.lorrevel.ui2.GateSettings;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.QuotaCalculator;
import app.velbetra.android.lorrevel.QuizActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The accessibility watcher, bound and connected as the system does, reports windows to the monitor. */
@RunWith(RobolectricTestRunner.class)
public class MathLockServiceTest {
    private Application app;
    private MathLockService service;

    @Before
    public void bindServices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LorreVel store = MonitorSetup.controlOn(app);
        // Play mode with a quiz interval of 0 minutes: a managed app needs a quiz round first.
        store.updateManualMode("play", new GateSettings(0, 30, 131064), new QuotaCalculator(app, store).computeUsage());
        Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        service = MonitorSetup.connectAccessibility();
    }

    private void windowOf(String pkg) {
        MonitorSetup.windowOf(service, pkg);
    }

    @Test
    public void managedAppInFrontGetsTheQuiz() throws Exception {
        windowOf(GAME);

        Intent started = await(() -> MonitorSetup.nextStartedActivity(app));
        assertEquals(QuizActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(GAME, started.getStringExtra("timed-return-package"));
    }

    @Test
    public void launcherKeyboardAndTheAppItselfChangeNothing() throws Exception {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example.ime/.Ime");

        for (String pkg : new String[] {"com.example.launcher", "com.example.ime", app.getPackageName()}) {
            windowOf(pkg);
            assertNull(pkg, await(() -> MonitorSetup.nextStartedActivity(app)));
        }
    }
}
