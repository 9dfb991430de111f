package app.velbetra.android.lorrevel;

import static app.velbetra.android.service.MonitorSetup.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import app.lorrevel.ui2.AppVisit;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.LorreVelHelper;
import app.lorrevel.ui2.ParentAuthGate;
import app.lorrevel.ui2.ServiceRegistry;
import app.usage.ForegroundObservation;
import app.velbetra.android.service.MonitorService;
import app.velbetra.android.service.MonitorSetup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Boot, update and unlock bring the monitor back as a foreground service while control is on. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ChildHomeTest.UserControlShadow.class)
public class MonitorRecoveryTest {
    private static final String[] ACTIONS = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_USER_UNLOCKED};

    @Test
    public void bootUpdateAndUnlockStartTheMonitorOnlyWhileControlIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MonitorSetup.freshStore(app);
        for (String action : ACTIONS) {
            app.sendBroadcast(new Intent(action));
            assertNull(action, await(() -> shadowOf(app).getNextStartedService()));
        }

        // The parent turns child mode on from the desktop; then the phone restarts (the store is read anew).
        ChildHomeTest device = new ChildHomeTest();
        try {
            device.startControl(Robolectric.buildActivity(ChildHomeActivity.class).setup().get(), device.readyForControl());
        } finally {
            device.stopServer();
        }
        MonitorSetup.freshStore(app);
        for (String action : ACTIONS) {
            app.sendBroadcast(new Intent(action));
            Intent started = await(() -> shadowOf(app).getNextStartedService());
            assertEquals(action, MonitorService.class.getName(), started.getComponent().getClassName());
        }
        // Android creates the service it was asked to start in the foreground: it posts notification 1001.
        org.robolectric.android.controller.ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class).create();
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        service.destroy();
    }

    @Test
    public void screenOffEndsTheParentGrantTheAppUnlockAndTheForegroundReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LorreVel store = MonitorSetup.controlOn(app);
        store.setPin("246810");
        long revision = store.getAuthRevision();
        ParentAuthGate.verifyUser(revision);
        org.robolectric.android.controller.ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class).create();
        // A finished round let the child into the game (QuizActivity's grant); the watcher saw it in front.
        LorreVelHelper.Companion.setUnlockGrant(new AppVisit(MonitorSetup.GAME, store.getRoundRevision(),
                SystemClock.elapsedRealtime() + 60_000L, true));
        ServiceRegistry.lastObservation = new ForegroundObservation(System.currentTimeMillis(), MonitorSetup.GAME, null);
        assertTrue(ParentAuthGate.isAuthorized(revision));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();

        assertFalse(ParentAuthGate.isAuthorized(revision));
        assertNull(LorreVelHelper.Companion.getUnlockGrant());
        assertNull(ServiceRegistry.lastObservation);
        monitor.destroy();
    }
}
