package app.lorrevel.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import app.velbetra.android.MainApplication;
import app.velbetra.android.lorrevel.LocalBankActivity;
import app.velbetra.android.lorrevel.QuizActivity;
import app.velbetra.android.lorrevel.QuizHomeActivity;
import familyserver.FamilyServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The local web editor (J13), the bank screen (J14), the public catalog (J16) and remote management (J17). */
@RunWith(RobolectricTestRunner.class)
public class LanServerTest {
    static final String GAME = "com.example.game";
    static FamilyServer family;
    static int phone;
    Context app;
    LorreVel store;
    AdminServer admin;

    @BeforeClass
    public static void startFamily() throws Exception {
        family = new FamilyServer();
        System.setProperty("lorrevel.familyServer", family.start(0));
        TestKeyStore.install();
    }

    @AfterClass
    public static void stopFamily() {
        family.stop();
        System.clearProperty("lorrevel.familyServer");
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LorreVel.instance = null;
        store = LorreVel.getInstance(app);
        admin = ((MainApplication) app).lockProvider.getValue();
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        game.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(game);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(GAME, GAME + ".Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(GAME, GAME + ".Main"),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
    }

    @After
    public void tearDown() {
        if (admin.getSession() != null) admin.getSession().close();
    }

    /** Registers a parent account on this device through the account flow the sign-in form runs. */
    String signIn() throws Exception {
        ParentAccountManager account = ((MainApplication) app).receiverProvider.getValue();
        String number = "1390000" + String.format("%04d", ++phone);
        FamilyServerCase.registerByRequests(family, number, "secret123", null);
        assertTrue(account.isOwnerSignedIn(account.getOwner()));
        return number;
    }

    static final class Reply {
        int status;
        JSONObject body;
        String cookie;
    }

    static Reply call(String origin, String method, String path, Object body, String token, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8);
        reply.body = text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("text", text);
        String setCookie = connection.getHeaderField("Set-Cookie");
        reply.cookie = setCookie == null ? null : setCookie.split(";")[0];
        return reply;
    }

    /** The RSA-OAEP proof lorrevel-entry.js makes with forge: the secret under the page key, labelled challenge:step. */
    static String proof(JSONObject challenge, String step, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(challenge.getString("key")))),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                        new PSource.PSpecified((challenge.getString("challenge") + ":" + step).getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8)));
    }

    static StringBuilder texts(android.view.View view, StringBuilder out) {
        if (view instanceof android.widget.TextView) out.append('[').append(((android.widget.TextView) view).getText()).append(']');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts(((android.view.ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The parent hub, opened behind the PIN; it starts its editor server. */
    QuizHomeActivity openHub() {
        ParentAuthGate.verifyUser(store.getAuthRevision());
        QuizHomeActivity home = Robolectric.buildActivity(QuizHomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** The parent hub's editor server, as the hub starts it. */
    LanServer hub() throws Exception {
        openHub();
        assertNotNull(admin.getSession());
        return admin.getSession();
    }

    static String pinStep(String origin, String cookie) throws Exception {
        JSONObject challenge = call(origin, "GET", "/api/entry", null, null, cookie).body;
        return call(origin, "POST", "/api/entry", new JSONObject().put("op", "pin").put("challenge", challenge.getString("challenge"))
                .put("proof", proof(challenge, "pin", "parent-pin")), null, cookie).body.getString("token");
    }

    /** Signs in on the hub page by account and PIN, as lorrevel-entry.js does; returns the cookie and the token. */
    String[] enterHub(String origin, String number) throws Exception {
        JSONObject challenge = call(origin, "GET", "/api/entry", null, null, null).body;
        String cookie = call(origin, "POST", "/api/entry", new JSONObject().put("op", "account").put("phone", number)
                .put("challenge", challenge.getString("challenge")).put("proof", proof(challenge, "account", "secret123")), null, null).cookie;
        return new String[] {cookie, pinStep(origin, cookie)};
    }

    @Test
    public void catalogIsBrowsedAndPickedThroughTheFamilyServerWithTheCache() throws Exception {
        String number = signIn();
        store.setPin("parent-pin");
        String origin = hub().origin;
        String[] entry = enterHub(origin, number);
        JSONObject directory = call(origin, "POST", "/api/question-catalog", new JSONObject().put("op", "directory"), entry[1], entry[0]).body;
        JSONObject book = directory.getJSONArray("books").getJSONObject(0);
        JSONArray items = call(origin, "POST", "/api/question-catalog", new JSONObject().put("op", "list").put("book", book.getString("id")),
                entry[1], entry[0]).body.getJSONArray("items");
        assertEquals(book.getInt("count"), items.length());
        String id = items.getJSONObject(0).getString("id");
        JSONObject picked = call(origin, "POST", "/api/question-catalog", new JSONObject().put("op", "cards").put("ids", new JSONArray().put(id)),
                entry[1], entry[0]).body;
        assertEquals(id, picked.getJSONArray("cards").getJSONObject(0).getString("id"));
        // The directory again: the stand-in answers unchanged and the cached copy is served.
        java.io.File cache = new java.io.File(app.getCacheDir(), "public-catalog-v1");
        assertTrue(cache.isDirectory() && cache.list().length > 0);
        assertEquals(directory.getJSONArray("books").toString(), call(origin, "POST", "/api/question-catalog",
                new JSONObject().put("op", "directory"), entry[1], entry[0]).body.getJSONArray("books").toString());
        // Without the token: 401.
        assertEquals(401, call(origin, "POST", "/api/question-catalog", new JSONObject().put("op", "directory"), null, entry[0]).status);
    }

    @Test
    public void browserSignsInAndChangesSettingsRulesAppsAndControl() throws Exception {
        String number = signIn();
        store.setPin("parent-pin");
        String origin = hub().origin;
        assertEquals("http://127.0.0.1:18765", origin);
        assertEquals(200, call(origin, "GET", "/", null, null, null).status);
        for (String asset : LanServer.ASSETS.keySet()) assertEquals(asset, 200, call(origin, "GET", asset, null, null, null).status);
        // Without the account cookie: 401.
        assertEquals(401, call(origin, "GET", "/api/settings", null, null, null).status);
        // The account step, then the PIN step, each with a fresh challenge.
        Reply challenge = call(origin, "GET", "/api/entry", null, null, null);
        Reply entered = call(origin, "POST", "/api/entry", new JSONObject().put("op", "account").put("phone", number)
                .put("challenge", challenge.body.getString("challenge")).put("proof", proof(challenge.body, "account", "secret123")), null, null);
        assertEquals(200, entered.status);
        String cookie = entered.cookie;
        // With the cookie but no token: 401.
        assertEquals(401, call(origin, "GET", "/api/settings", null, null, cookie).status);
        challenge = call(origin, "GET", "/api/entry", null, null, cookie);
        Reply wrong = call(origin, "POST", "/api/entry", new JSONObject().put("op", "pin")
                .put("challenge", challenge.body.getString("challenge")).put("proof", proof(challenge.body, "pin", "wrong-pin")), null, cookie);
        assertEquals(400, wrong.status); // the PIN step refuses with the gate's PIN message, no token
        assertFalse(wrong.body.has("token"));
        String token = pinStep(origin, cookie);

        JSONObject settings = call(origin, "GET", "/api/settings", null, token, cookie).body;
        JSONObject changed = new JSONObject(settings.toString()).put("roundSize", 3).put("baseline", settings)
                .put("weeklyBaseline", settings.get("weeklySchedule"));
        assertEquals("{\"saved\":true}", call(origin, "POST", "/api/settings", changed, token, cookie).body.toString());
        assertEquals(3, store.settingsForMode("manual").roundSize);
        JSONObject daily = call(origin, "GET", "/api/manual-rules", null, token, cookie).body.getJSONObject("daily");
        JSONObject rules = new JSONObject(daily.toString());
        rules.getJSONObject("settings").put("roundSize", 4);
        assertEquals(200, call(origin, "POST", "/api/manual-rules", new JSONObject().put("day", "daily").put("baseline", daily).put("rules", rules), token, cookie).status);
        assertEquals(4, store.windowRules(null).settings.roundSize);
        JSONObject selection = call(origin, "GET", "/api/apps", null, token, cookie).body.getJSONObject("selection");
        JSONObject draft = new JSONObject(selection.toString()).put("monitored", new JSONArray().put(GAME));
        assertEquals(200, call(origin, "POST", "/api/apps", new JSONObject().put("initial", selection).put("draft", draft), token, cookie).status);
        assertTrue(store.getPackages().contains(GAME));
        // Control: 开启管控 without a parent approval stored on the device (and without device-owner rights) is refused.
        Reply control = call(origin, "POST", "/api/control", new JSONObject().put("enabled", true), token, cookie);
        assertEquals(400, control.status);
        assertEquals("设备授权已到期，请重新点击开启并联网验证家长账号。", control.body.getString("error"));
        assertFalse(store.isEnabled());
        // 关闭管控 with the PIN stops control (nothing to restore here) and answers the status.
        assertEquals("off", call(origin, "POST", "/api/control", new JSONObject().put("enabled", false).put("password", "parent-pin"),
                token, cookie).body.getString("state"));
        assertEquals("off", call(origin, "GET", "/api/control", null, token, cookie).body.getString("state"));
    }

    /** A row of the question template as lorrevel-import.js turns it into a question. */
    static JSONObject row(String id, String text, String answer) throws Exception {
        return new JSONObject().put("id", id).put("text", text).put("type", "blank").put("options", new JSONArray())
                .put("answer", answer).put("answers", new JSONArray().put(answer));
    }

    @Test
    public void bankScreenUploadsEditsAddsAnImageAndClearsADay() throws Exception {
        store.setPin("parent-pin");
        // The hub's 本机题库 tile opens the bank screen, which stays open.
        QuizHomeActivity home = openHub();
        View tile = ParentAccountTest.find(home.getWindow().getDecorView(), android.widget.TextView.class, "本机题库");
        while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
        tile.performClick();
        LocalBankActivity screen = Robolectric.buildActivity(LocalBankActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        LanServer bank = screen.server;
        assertNotNull(bank);
        WebView web = screen.webView;
        assertEquals(bank.origin + "/", shadowOf(web).getLastLoadedUrl());
        // The page, once loaded, is handed the app's token.
        shadowOf(web).getWebViewClient().onPageFinished(web, bank.origin + "/");
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.lorrevelConnectLocal("));
        // Its entry script also takes the other call, made once the edit permission lapsed.
        assertTrue(call(bank.origin, "GET", "/assets/lorrevel-entry.js", null, null, null).body.getString("text")
                .contains("window.lorrevelLocalLoadFailed = function"));
        String token = new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]").getString(0);
        String day = "?day=" + store.getCurrentDate();
        assertTrue(call(bank.origin, "GET", "/", null, null, null).body.getString("text").contains("<html"));
        assertEquals(401, call(bank.origin, "GET", "/api/bank" + day, null, null, null).status);

        // Upload the day from the template's rows, read it back, edit one question with an image.
        JSONObject empty = call(bank.origin, "GET", "/api/bank" + day, null, token, null).body;
        JSONArray rows = new JSONArray().put(row("q-1", "2 + 3 = ?", "5")).put(row("q-2", "6 - 4 = ?", "2"));
        assertEquals(200, call(bank.origin, "POST", "/api/bank" + day, new JSONObject().put("revision", empty.optLong("revision")).put("questions", rows), token, null).status);
        JSONObject saved = call(bank.origin, "GET", "/api/bank" + day, null, token, null).body;
        assertEquals(2, saved.getJSONArray("questions").length());
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
        String image = call(bank.origin, "POST", "/api/images", new JSONObject().put("data", Base64.getEncoder().encodeToString(png)), token, null).body.getString("image");
        JSONArray edited = new JSONArray().put(row("q-1", "2 + 4 = ?", "6").put("image", image)).put(rows.get(1));
        assertEquals(200, call(bank.origin, "POST", "/api/bank" + day, new JSONObject().put("revision", saved.getLong("revision")).put("questions", edited), token, null).status);
        saved = call(bank.origin, "GET", "/api/bank" + day, null, token, null).body;
        assertEquals("2 + 4 = ?", saved.getJSONArray("questions").getJSONObject(0).getString("text"));
        assertEquals(200, call(bank.origin, "GET", "/api/images/" + saved.getJSONArray("questions").getJSONObject(0).getString("image"), null, token, null).status);

        // The editor closed, control on over a managed app: the child's quiz asks the edited question.
        screen.finish();
        store.updateState(state -> {
            try {
                ((JSONObject) state).put("enabled", true).put("packages", new JSONArray().put(GAME)).put("roundSize", 2).put("interval", 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
        assertEquals(BlockReason.QUIZ, LorreVelHelper.sharedInstance.buildStatus(app).reason);
        LorreVelHelper.launchForReason(app, BlockReason.QUIZ, GAME);
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, shadowOf((android.app.Application) app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        String screenTexts = texts(quiz.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(screenTexts, screenTexts.contains("[2 + 4 = ?]"));
        assertFalse(screenTexts, screenTexts.contains("图片无法显示")); // the picture shows
        store.updateState(state -> {
            ((JSONObject) state).remove("enabled");
            return kotlin.Unit.INSTANCE;
        });

        // Clear the day.
        assertEquals(200, call(bank.origin, "POST", "/api/bank/clear" + day, new JSONObject().put("revision", saved.getLong("revision")), token, null).status);
        assertEquals(0, call(bank.origin, "GET", "/api/bank" + day, null, token, null).body.optJSONArray("questions").length());
    }

    /** The website's request rides on the family sync's next pull; returns the reply the device posts back. */
    JSONObject manage(String owner, String operation, String method, JSONObject payload) throws Exception {
        int before = family.data.manageReplies(owner).size();
        family.data.queueManage(owner, operation, method, payload);
        SyncManager sync = ((MainApplication) app).preferencesProvider.getValue();
        waitFor(() -> {
            sync.launchSync(); // starts a pull unless one is running
            return family.data.manageReplies(owner).size() > before;
        });
        return family.data.manageReplies(owner).get(before);
    }

    @Test
    public void familyWebsiteManagesThroughTheSyncPull() throws Exception {
        signIn();
        store.setPin("parent-pin");
        String owner = ((MainApplication) app).receiverProvider.getValue().getOwner();
        JSONObject read = manage(owner, "settings", "GET", new JSONObject());
        assertEquals(200, read.getInt("status"));
        JSONObject settings = read.getJSONObject("body");
        JSONObject changed = new JSONObject(settings.toString()).put("roundSize", 5).put("baseline", settings)
                .put("weeklyBaseline", settings.get("weeklySchedule"));
        assertEquals(200, manage(owner, "settings", "POST", changed).getInt("status"));
        assertEquals(5, store.settingsForMode("manual").roundSize);
        // Outside SECTIONS / WRITE_SECTIONS, and a wrong PIN, are refused.
        JSONObject bank = manage(owner, "bank", "GET", new JSONObject());
        assertEquals(400, bank.getInt("status"));
        assertEquals("请在孩子设备完成此操作", bank.getJSONObject("body").getString("error"));
        assertEquals(400, manage(owner, "verify-entry", "POST", new JSONObject().put("password", "wrong-pin")).getInt("status"));
        assertEquals(200, manage(owner, "verify-entry", "POST", new JSONObject().put("password", "parent-pin")).getInt("status"));
        // 开启管控 acts for the signed-in parent; this phone then lacks device-owner rights.
        JSONObject control = manage(owner, "control", "POST", new JSONObject().put("enabled", true));
        assertEquals("请先在孩子手机的「设置 → 管控授权」完成设备管理授权。", control.getJSONObject("body").getString("error"));
        // A study request comes back sealed with the website's own key, bound to its id and type.
        byte[] key = new byte[32];
        new java.security.SecureRandom().nextBytes(key);
        JSONObject study = manage(owner, "study-reports", "GET", new JSONObject().put("studyKey", Base64.getEncoder().encodeToString(key)));
        assertEquals(200, study.getInt("status"));
        JSONObject box = study.getJSONObject("body");
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, Base64.getDecoder().decode(box.getString("iv"))));
        gcm.updateAAD((study.getString("id") + ":study-reports").getBytes(StandardCharsets.UTF_8));
        JSONObject reports = new JSONObject(new String(gcm.doFinal(Base64.getDecoder().decode(box.getString("sealed"))), StandardCharsets.UTF_8));
        assertTrue(reports.toString(), reports.has("daily") && reports.has("weekly"));
    }

    @Test
    public void bindToOtherThanLoopbackIsRefused() throws Exception {
        try {
            admin.createSession(InetAddress.getByName("0.0.0.0"), 0, null, null);
            throw new AssertionError("bound");
        } catch (IllegalArgumentException refused) {
            assertEquals("本机编辑器只能绑定到回环地址", refused.getMessage());
        }
    }
}
