package app.lorrevel.ui2;

import app.velbetra.android.MainApplication;
import familyserver.FamilyServer;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests against the family-server stand-in: one server per test class on a free port, the app's
 * setting pointed at it, and the test-only AndroidKeyStore installed.
 */
public abstract class FamilyServerCase {
    public static FamilyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FamilyServer();
        System.setProperty("lorrevel.familyServer", server.start(0));
        TestKeyStore.install();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("lorrevel.familyServer");
    }

    /**
     * Registers a parent through the account form's own requests (start, captcha, send, submit,
     * claim) and returns what claimFlow returns; a non-null [pin] is set with the claim.
     */
    public static AccountIdentity registerByRequests(FamilyServer server, String phone, String password, String pin) throws Exception {
        ParentAccountManager account = ((MainApplication) RuntimeEnvironment.getApplication()).receiverProvider.getValue();
        AccountFlow flow = account.startFlow(ManagementAction.LOGIN, true);
        JSONObject captcha = ParentAccountManager.postToApi(12, "captcha", null,
                new JSONObject().put("flow", flow.id).put("mode", "register"), account);
        JSONObject sent = ParentAccountManager.postToApi(12, "send", null, new JSONObject().put("flow", flow.id)
                .put("mode", "register").put("captchaId", captcha.getString("captchaId"))
                .put("captchaAnswer", server.lastCaptchaAnswer).put("phone", phone).put("agreementVersion", "1"), account);
        ParentAccountManager.postToApi(12, "submit", null, new JSONObject().put("flow", flow.id).put("mode", "register")
                .put("phone", phone).put("password", password).put("challenge", sent.getString("challenge"))
                .put("code", server.lastSmsCode), account);
        return account.claimFlow(flow, pin);
    }
}
