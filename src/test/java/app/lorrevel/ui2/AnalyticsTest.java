package app.lorrevel.ui2;

import static app.lorrevel.ui2.FamilySyncTest.waitFor;
import static org.junit.Assert.assertTrue;

import app.velbetra.android.MainApplication;
import java.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Usage analytics upload (J18) against the family-server stand-in, with and without the parent's consent. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends FamilyServerCase {
    static UsageTracker tracker() {
        return (UsageTracker) ((MainApplication) RuntimeEnvironment.getApplication()).serviceProvider.getValue();
    }

    /** A catalog question as the remote bank stores it. */
    static QuizQuestion catalogQuestion() throws Exception {
        return Dialogs.parseQuestion(new JSONObject("{\"id\":\"q-1\",\"type\":\"choice\",\"answer\":\"B\",\"text\":\"\",\"options\":[],"
                + "\"content\":{\"catalogId\":\"m1-001\",\"stem\":[{\"type\":\"text\",\"value\":\"3 + 4 = ?\"}],"
                + "\"options\":[[{\"type\":\"text\",\"value\":\"6\"}],[{\"type\":\"text\",\"value\":\"7\"}]],\"solution\":[]}}"));
    }

    @Test
    public void withConsentEventsAreReportedWithoutNothingIsSent() throws Exception {
        String refused = FamilySyncTest.signIn(server, "13900000021");
        UsageTracker tracker = tracker();
        tracker.recordUsage("use", LocalDate.now(), catalogQuestion());
        tracker.flushUsage();
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(server.data.reports(refused).isEmpty());

        // The parent's consent switch turns it on (its first upload has nothing yet); uses recorded
        // later go up as "report" with the next upload, at most one each 30 s.
        tracker.setSessionEnabled(refused, true);
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(server.data.reports(refused).isEmpty());
        tracker.recordUsage("use", LocalDate.now(), catalogQuestion());
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        tracker.recordUsage("use", LocalDate.now(), catalogQuestion());
        waitFor(() -> !server.data.reports(refused).isEmpty());
        assertTrue(server.data.reports(refused).get(0).toString(), server.data.reports(refused).get(0).toString().contains("m1-001"));
    }
}
