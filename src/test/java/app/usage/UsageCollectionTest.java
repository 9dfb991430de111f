package app.usage;

import static app.velbetra.android.service.MonitorSetup.GAME;
import static app.velbetra.android.service.MonitorSetup.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.LorreVelHelper;
import app.velbetra.android.service.MonitorService;
import app.velbetra.android.service.MonitorSetup;
import java.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** The monitor folds the system's usage events into per-day, per-app time, and the daily limit counts it. */
@RunWith(RobolectricTestRunner.class)
public class UsageCollectionTest {
    private static void add(ShadowUsageStatsManager usage, String pkg, int type, long time) {
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setClass(pkg + ".Main").setEventType(type).setTimeStamp(time).build());
    }

    @Test
    public void managedAppTimeIsRecordedForTheDayAndTakenOffTheDailyLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LorreVel store = MonitorSetup.controlOn(app);
        long t0 = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        add(usage, GAME, UsageEvents.Event.ACTIVITY_RESUMED, t0 + 100);
        add(usage, GAME, UsageEvents.Event.ACTIVITY_PAUSED, t0 + 700);
        add(usage, "com.example.video", UsageEvents.Event.ACTIVITY_RESUMED, t0 + 701);
        add(usage, "com.example.video", UsageEvents.Event.ACTIVITY_PAUSED, t0 + 1000);
        add(usage, GAME, UsageEvents.Event.ACTIVITY_RESUMED, t0 + 1100);
        add(usage, GAME, UsageEvents.Event.ACTIVITY_PAUSED, t0 + 1150);
        Thread.sleep(1200);

        // The monitor's check collects usage (MonitorService.syncUsage).
        Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        LocalDate today = LocalDate.now();
        JSONObject apps = await(() -> store.usageHistory.loadDayFile(today).optJSONObject("apps"));

        assertEquals(650L, apps.optLong(GAME));
        assertFalse(apps.has("com.example.video"));
        assertEquals(Long.valueOf(30 * 60_000L - 650L), LorreVelHelper.sharedInstance.buildStatus(app).totalRemaining);
    }
}
