package app.lorrevel.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import app.velbetra.android.MainApplication;
import app.velbetra.android.lorrevel.RemoteBankJob;
import familyserver.FamilyServer;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Family sync (J15) against the family-server stand-in: remote bank commands and the private bank. */
@RunWith(RobolectricTestRunner.class)
public class FamilySyncTest extends FamilyServerCase {
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("not reached", condition.getAsBoolean());
    }

    static ParentAccountManager account() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).receiverProvider.getValue();
    }

    /** Registers and signs a parent in through the account form's own requests (start, captcha, send, submit, claim). */
    static String signIn(FamilyServer server, String phone) throws Exception {
        String uid = registerByRequests(server, phone, "secret123", null).uid;
        assertEquals(uid, account().getOwner());
        return uid;
    }

    /** Job parameters as JobScheduler hands them to the service (a hidden constructor; values unused by the job). */
    static JobParameters jobParameters() throws Exception {
        Constructor<?> constructor = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) if (c.getParameterCount() > 1) constructor = c;
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class) args[i] = 8207;
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == String.class) args[i] = null;
        }
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }

    static void runJob() throws Exception {
        RemoteBankJob job = Robolectric.buildService(RemoteBankJob.class).create().get();
        assertTrue(job.onStartJob(jobParameters()));
        waitFor(() -> !job.syncJob.isActive());
    }

    static JSONObject row(JSONObject day, String id) throws Exception {
        JSONArray questions = day.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) if (questions.getJSONObject(i).getString("id").equals(id)) return questions.getJSONObject(i);
        return null;
    }

    @Test
    public void privateBankSyncsBothWaysAndKeepsBothSidesOfAConflict() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uid = signIn(server, "13900000002");
        LorreVel gate = LorreVel.getInstance(app);
        gate.updateState(new monitor.PackageFilter(2, uid)); // what the hub's cloud-sync switch applies
        String day = gate.getCurrentDate().toString();

        // Up: today's local questions reach the cloud.
        runJob();
        JSONObject cloud = server.data.privateDay(uid, day);
        assertNotNull(row(cloud, "sample-2"));

        // Down: a question another device added comes to this one.
        JSONObject added = new JSONObject(row(cloud, "sample-2").toString()).put("id", "cloud-added").put("text", "云端新增的题");
        account().postOwnerRequest(uid, "pbPatch", new JSONObject().put("day", day).put("expected", cloud.getLong("revision"))
                .put("compact", true).put("upserts", new JSONArray().put(added)).put("removed", new JSONArray()));
        runJob();
        assertNotNull(row(gate.getBankForDay(gate.getCurrentDate()), "cloud-added"));

        // Both sides change one question: the cloud's text wins and the local one is kept as a conflict copy, on both sides.
        gate.updateState(state -> {
            try {
                row((JSONObject) state, "sample-2").put("text", "本机改的题");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
        cloud = server.data.privateDay(uid, day);
        JSONObject changed = new JSONObject(row(cloud, "sample-2").toString()).put("text", "云端改的题");
        account().postOwnerRequest(uid, "pbPatch", new JSONObject().put("day", day).put("expected", cloud.getLong("revision"))
                .put("compact", true).put("upserts", new JSONArray().put(changed)).put("removed", new JSONArray()));
        runJob();
        JSONObject local = gate.getBankForDay(gate.getCurrentDate());
        assertEquals("云端改的题", row(local, "sample-2").getString("text"));
        String texts = local.getJSONArray("questions").toString() + server.data.privateDay(uid, day).getJSONArray("questions");
        assertEquals(texts, 2, texts.split("本机改的题", -1).length - 1);
    }

    @Test
    public void remoteBankCommandIsPulledAppliedProjectedAndAcked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uid = signIn(server, "13900000001");
        LorreVel gate = LorreVel.getInstance(app);
        String today = gate.getCurrentDate().toString();
        long seq = server.data.queueCommand(uid, today, "append", Arrays.asList("m1-001", "m1-002"));

        // The sync the app started with pulls once the network comes up (the system calls its callback).
        assertTrue(((MainApplication) app).preferencesProvider.isInitialized());
        for (android.net.ConnectivityManager.NetworkCallback callback
                : org.robolectric.Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(1));
        }
        waitFor(() -> !server.data.acks(uid).isEmpty());
        JSONObject ack = server.data.acks(uid).get(0);
        assertEquals(seq, ack.getLong("seq"));
        assertEquals("applied", ack.getString("result"));
        List<?> ids = gate.catalogIdsOf(gate.getCurrentDate());
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList("m1-001", "m1-002")));

        // That sync scheduled the periodic job 8207.
        JobInfo info = app.getSystemService(JobScheduler.class).getPendingJob(8207);
        assertEquals(RemoteBankJob.class.getName(), info.getService().getClassName());
        assertTrue(info.isPeriodic() && info.isPersisted());
        assertEquals(15 * 60 * 1000L, info.getIntervalMillis());
    }

    @Test
    public void signingInOnTheDeskPullsAQueuedCommandWithNoNetworkChange() throws Exception {
        // The parent's account, signed out on this phone; the family website queues a command for it.
        String uid = signIn(server, "13900000003");
        account().reset();
        long seq = server.data.queueCommand(uid, LorreVel.getInstance(RuntimeEnvironment.getApplication()).getCurrentDate().toString(),
                "append", Arrays.asList("m1-001"));

        View form = ParentAccountTest.openLoginForm(ParentAccountTest.home());
        ParentAccountTest.find(form, EditText.class, "手机号").setText("13900000003");
        ParentAccountTest.find(form, EditText.class, "登录密码").setText("secret123");
        ParentAccountTest.find(form, CheckBox.class, "").setChecked(true);
        ParentAccountTest.find(form, Button.class, "登录").performClick();
        waitFor(() -> !server.data.acks(uid).isEmpty());
        assertEquals(seq, server.data.acks(uid).get(0).getLong("seq"));
    }
}
