package app.velbetra.android.lorrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.ParentAuthGate;
import app.lorrevel.ui2.ResumeTransform;
import app.velbetra.android.MainApplication;
import familyserver.FamilyServer;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

/** App self-update (J21) from the parent hub against the family-server stand-in's releases. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final SSLSocketFactory systemTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
    private FamilyServer server;
    private String base;
    private Application app;
    private long build;
    private final byte[] apk = "PK update of cn.zilvbaoapp.android".getBytes();

    @Before
    public void startServer() throws Exception {
        server = new FamilyServer();
        base = server.startHttps(0);
        // The device trusts the stand-in's certificate (the app takes releases only over https).
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trust().getSocketFactory());
        System.setProperty("lorrevel.familyServer", base);
        app = RuntimeEnvironment.getApplication();
        build = ((MainApplication) app).launcherProvider.getValue().getBuildNumber();
        LorreVel session = LorreVel.getInstance(app);
        session.setPin("246810");
        ParentAuthGate.verifyUser(session.getAuthRevision());
    }

    @After
    public void stopServer() {
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTrust);
        System.clearProperty("lorrevel.familyServer");
    }

    @Test
    public void hubBadgeShowsAHigherReleaseOnly() throws Exception {
        server.data.publishRelease(build + 1, "2.0", app.getPackageName(), apk, base);
        QuizHomeActivity home = openHub();
        TextView badge = (TextView) find(window(home), "有更新");
        assertTrue(waitFor(() -> badge.getVisibility() == View.VISIBLE));
        // A lower version now; the automatic check is not due again for a day, so a new hub keeps the badge.
        server.data.publishRelease(build - 1, "1.0", app.getPackageName(), apk, base);
        home = openHub();
        TextView again = (TextView) find(window(home), "有更新");
        assertEquals(View.VISIBLE, again.getVisibility());
        click(window(home), "检查更新");
        assertTrue(waitFor(() -> "当前已是最新版本".equals(toast())));
        assertEquals(View.GONE, again.getVisibility());
        // No release at all (204) after a higher one.
        server.data.publishRelease(build + 2, "2.1", app.getPackageName(), apk, base);
        click(window(home), "检查更新");
        assertTrue(waitFor(() -> again.getVisibility() == View.VISIBLE));
        server.data.publishRelease(0, null, null, null, base);
        ShadowToast.reset();
        click(window(home), "检查更新");
        assertTrue(waitFor(() -> "当前已是最新版本".equals(toast())));
        assertEquals(View.GONE, again.getVisibility());
        // Control on: the check is refused.
        LorreVel session = LorreVel.getInstance(app);
        session.updateState(new ResumeTransform(true, session, 0, 0, true));
        click(window(home), "检查更新");
        assertTrue(waitFor(() -> "请先完全关闭管控，再更新自律宝".equals(toast())));
        session.updateState(new ResumeTransform(false, session, 0, 0, false));
    }

    @Test
    public void downloadInstallsAndTheReceiverShowsTheResult() throws Exception {
        signArchiveAs(app.getPackageName(), "own-signer");
        QuizHomeActivity home = openHub();
        int first = install(home);
        assertTrue(new File(app.getCacheDir(), "update.apk").exists());
        Intent status = statusBroadcast(first);
        // The installer needs the user: its confirm screen is opened from the hub.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        sendStatus(status, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertTrue(waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && confirm.getAction().equals(next.getAction());
        }));
        sendStatus(status, PackageInstaller.STATUS_FAILURE, null);
        assertTrue(waitFor(() -> "安装未完成，请在「检查更新」重试".equals(toast())));
        // A second run that the installer completes: nothing is shown and no install is pending.
        int second = install(home);
        ShadowToast.reset();
        sendStatus(statusBroadcast(second), PackageInstaller.STATUS_SUCCESS, null);
        assertFalse(app.getSharedPreferences("lorrevel-updates", 0).contains("installerSession"));
        assertNull(((MainApplication) app).launcherProvider.getValue().getInstallState().getValue());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void hashMismatchIsRefused() throws Exception {
        signArchiveAs(app.getPackageName(), "own-signer");
        server.data.publishRelease(build + 1, "2.0", app.getPackageName(), apk, base);
        byte[] damaged = apk.clone();
        damaged[0] = 'X';
        server.data.replaceReleaseApk(damaged);
        assertRefused("更新包校验失败，已停止安装");
    }

    @Test
    public void foreignApkIsRefused() throws Exception {
        signArchiveAs(app.getPackageName(), "someone-else");
        server.data.publishRelease(build + 1, "2.0", app.getPackageName(), apk, base);
        assertRefused("更新包签名与当前应用不一致，已停止安装");
    }

    private void assertRefused(String message) throws Exception {
        QuizHomeActivity home = openHub();
        startDownload(home);
        assertTrue(waitFor(() -> message.equals(toast())));
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> "app.velbetra.android.UPDATE_INSTALL_STATUS".equals(i.getAction())));
    }

    /**
     * Sets up the package manager as on a device: the installed app is signed by "own-signer"
     * (Robolectric gives the app no signer, and the app's check never matches an empty set), the
     * downloaded archive carries packageName and signer, installs from this app are allowed and
     * the device is online on a validated network.
     */
    private void signArchiveAs(String packageName, String signer) throws Exception {
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing("own-signer");
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signingInfo = signing(signer);
        shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "update.apk").getPath(), archive);
        shadowOf(pm).setCanRequestPackageInstalls(true);
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
    }

    private static SigningInfo signing(String signer) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{new Signature(signer.getBytes())});
        return info;
    }

    /** Publishes a higher release, downloads it from the hub and returns the committed session. */
    private int install(QuizHomeActivity home) throws Exception {
        server.data.publishRelease(build + 1, "2.0", app.getPackageName(), apk, base);
        int before = shadowOf(app).getBroadcastIntents().size();
        startDownload(home);
        assertTrue(waitFor(() -> shadowOf(app).getBroadcastIntents().size() > before));
        return app.getSharedPreferences("lorrevel-updates", 0).getInt("installerSession", -1);
    }

    private void startDownload(QuizHomeActivity home) throws Exception {
        click(window(home), "检查更新");
        assertTrue(waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), "下载并安装") != null;
        }));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The broadcast the committed session's status intent sent to AppUpdateReceiver. */
    private Intent statusBroadcast(int session) {
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(AppUpdateReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals("lorrevel-update://session/" + session, sent.getDataString());
        return sent;
    }

    /** Sends the status as the system installer fills it into the session's status intent. */
    private void sendStatus(Intent status, int code, Intent confirm) {
        Intent intent = new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, code);
        if (confirm != null) intent.putExtra(Intent.EXTRA_INTENT, confirm);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private QuizHomeActivity openHub() {
        QuizHomeActivity home = Robolectric.buildActivity(QuizHomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static View window(QuizHomeActivity home) {
        return home.getWindow().getDecorView();
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The message of the app's latest toast (its text sits in the toast's custom view). */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        if (toast.getView() == null) return ShadowToast.getTextOfLatestToast();
        View text = ((ViewGroup) toast.getView()).getChildAt(1);
        return ((TextView) text).getText().toString();
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
