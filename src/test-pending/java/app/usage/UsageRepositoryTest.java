package app.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * Pending until app.valranix.AppUtils (aggregateUsageSessions) is in the build: move to src/test.
 * Usage events as UsageStatsManager reports them are folded into foreground time per app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsageRepositoryTest {
    private static void add(ShadowUsageStatsManager usage, String pkg, int type, long time) {
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setClass(pkg + ".Main").setEventType(type).setTimeStamp(time).build());
    }

    @Test
    public void foregroundStretchesAreSummedPerAppAndOtherAppsLeftOut() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        long t0 = 1_700_000_000_000L;
        add(usage, "com.example.game", UsageEvents.Event.ACTIVITY_RESUMED, t0);
        add(usage, "com.example.game", UsageEvents.Event.ACTIVITY_PAUSED, t0 + 60_000);
        add(usage, "com.example.video", UsageEvents.Event.ACTIVITY_RESUMED, t0 + 60_001);
        add(usage, "com.example.video", UsageEvents.Event.ACTIVITY_PAUSED, t0 + 90_001);
        add(usage, "com.example.game", UsageEvents.Event.ACTIVITY_RESUMED, t0 + 100_000);
        add(usage, "com.example.game", UsageEvents.Event.ACTIVITY_PAUSED, t0 + 130_000);

        Map<String, Long> used = new UsageRepository(app)
                .queryUsage(t0 - 1_000, t0 + 200_000, Set.of("com.example.game"));

        assertEquals(Long.valueOf(90_000), used.get("com.example.game"));
        assertFalse(used.containsKey("com.example.video"));
    }
}
