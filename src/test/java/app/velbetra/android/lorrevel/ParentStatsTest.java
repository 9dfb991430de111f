package app.velbetra.android.lorrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import app.lorrevel.ui2.LorreVel;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import app.velbetra.android.service.MonitorService;
import app.velbetra.android.service.MonitorSetup;
import org.robolectric.RobolectricTestRunner;

/** The parent stats screen (ParentStatsActivity): today's figures and the last seven days. */
@RunWith(RobolectricTestRunner.class)
public class ParentStatsTest {
    @Before
    public void freshProcess() {
        ParentScreens.freshProcess();
    }

    private static void answer(LorreVel session, boolean correct) {
        session.updateState(state -> {
            try {
                LorreVel.recordAnswerHistory(LocalDate.now(), (JSONObject) state, correct);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    private static app.lorrevel.ui2.UsageChartDrawable chart(View view) {
        if (view.getBackground() instanceof app.lorrevel.ui2.UsageChartDrawable) return (app.lorrevel.ui2.UsageChartDrawable) view.getBackground();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                app.lorrevel.ui2.UsageChartDrawable found = chart(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void todayAndTheLastSevenDaysComeFromRecordedAnswersAndUsage() throws Exception {
        LorreVel session = ParentScreens.grant();
        answer(session, true);
        answer(session, true);
        answer(session, false);
        long now = System.currentTimeMillis();
        // The child used a managed app for 25 minutes (the usage source reads UsageStatsManager).
        UsageStatsManager usm = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent("com.example.game", now - 25 * 60_000L - 30_000L, UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(usm).addEvent("com.example.game", now - 1, UsageEvents.Event.ACTIVITY_PAUSED);
        session.usageHistory.recordUsage(now - 30 * 60_000L, now, Collections.singleton("com.example.game"), ZoneId.systemDefault());

        ParentStatsActivity stats = ParentScreens.open(ParentStatsActivity.class);
        View root = ParentScreens.window(stats);
        assertTrue(ParentScreens.dump(root), ParentScreens.until(() -> ParentScreens.find(root, "今日管控用时 25 分钟") != null));
        assertNotNull(ParentScreens.find(root, "共作答 3 次 · 答对 2 次"));
        assertNotNull(ParentScreens.find(root, "正确率 67%"));
        assertNotNull(ParentScreens.find(root, "安排再答 0 道"));
        // The seven-day list: six earlier days without answers, then today.
        String all = ParentScreens.dump(root);
        String sevenDays = all.substring(all.indexOf("近7天概况"));
        assertEquals(6, sevenDays.split("共作答 0 次 · 答对 0 次", -1).length - 1);
        assertTrue(sevenDays.contains("共作答 3 次 · 答对 2 次"));
        // The chart draws the same days and each day's controlled time.
        assertTrue(ParentScreens.until(() -> chart(root) != null));
        app.lorrevel.ui2.UsageChartDrawable chart = chart(root);
        assertEquals(7, chart.bars.size());
        assertEquals(2, ((app.lorrevel.ui2.DailyAnswers) chart.bars.get(6)).correct);
        assertEquals(3L, chart.total);
        assertEquals(7, chart.line.size());
        assertTrue(((Number) chart.line.get(6)).longValue() >= 25 * 60_000L);
        // The AI report part shows its state: off until the parent enables study analysis.
        assertNotNull(ParentScreens.find(root, "AI学情分析尚未开启，请在「系统设置一AI智能」中启用"));
    }

    @Test
    public void aGameKeptInFrontAcrossUsageSamplesIsCountedInFull() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        LorreVel store = MonitorSetup.controlOn(app);
        long start = System.currentTimeMillis() + 100;
        UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
        shadowOf(usm).addEvent(MonitorSetup.GAME, start, UsageEvents.Event.ACTIVITY_RESUMED);
        Thread.sleep(1200);
        // The monitor's check takes a sample; 学习统计 takes the next one, the game still in front.
        ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        MonitorSetup.await(() -> store.usageHistory.loadDayFile(LocalDate.now()).optJSONObject("apps"));
        monitor.destroy();
        Thread.sleep(1000);
        View root = ParentScreens.window(ParentScreens.open(ParentStatsActivity.class));
        assertTrue(ParentScreens.until(() -> chart(root) != null));

        JSONObject day = store.usageHistory.loadDayFile(LocalDate.now());
        long counted = day.getJSONObject("apps").getLong(MonitorSetup.GAME);
        assertEquals(day.getLong("through") - start, counted);
        assertEquals(counted, ((Number) chart(root).line.get(6)).longValue());
    }
}
