/*
 * Stand-in for the family server, which cannot be had. It serves the account operations the app
 * posts to /api/account (start, captcha, send, submit, claim, refresh, profile) on 127.0.0.1, the
 * data services of FamilyData beside them, and
 * keeps accounts, flows, captchas, SMS challenges, sessions and profiles in memory for as long as
 * it runs. A code it issues is the code it checks: a captcha is drawn into the PNG it returns,
 * and an SMS code is printed here instead of being sent. Errors are answered the way the app
 * reads them: {"error": "..."} with status 400, and 401 for a missing or expired token.
 *
 * Start: java -cp target/classes:<android-all jar> familyserver.FamilyServer [port]
 * (the README gives the full command); the app reaches it through -Dlorrevel.familyServer.
 */
package familyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public final class FamilyServer {
    /** A refused request: answered with this status and {"error": message}. */
    static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Account {
        final String uid;
        final String phone;
        byte[] salt;
        byte[] hash;
        JSONObject profile = new JSONObject().put("nickname", "").put("gender", "").put("grade", "");

        Account(String uid, String phone) throws JSONException {
            this.uid = uid;
            this.phone = phone;
        }
    }

    static final class Flow {
        final String id;
        final String secret;
        final String action;
        final boolean nativeFlow;
        final String owner;
        final Map<String, String> captchas = new HashMap<>();
        String approvedUid;
        JSONObject pin;

        Flow(String id, String secret, String action, boolean nativeFlow, String owner) {
            this.id = id;
            this.secret = secret;
            this.action = action;
            this.nativeFlow = nativeFlow;
            this.owner = owner;
        }
    }

    static final class Challenge {
        final String flow;
        final String mode;
        final String phone;
        final String code;
        final long expiresAt;

        Challenge(String flow, String mode, String phone, String code, long expiresAt) {
            this.flow = flow;
            this.mode = mode;
            this.phone = phone;
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    static final class Session {
        final String uid;
        final String token;
        final String refresh;
        final long expires;

        Session(String uid, String token, String refresh, long expires) {
            this.uid = uid;
            this.token = token;
            this.refresh = refresh;
            this.expires = expires;
        }
    }

    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");
    // Digits 0-9 in a 3x5 dot font, one string of 15 cells per digit, row by row.
    private static final String[] GLYPHS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
    };

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByPhone = new HashMap<>();
    private final Map<String, Account> accountsByUid = new HashMap<>();
    private final Map<String, Flow> flows = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Session> sessionsByToken = new HashMap<>();
    private final Map<String, Session> sessionsByRefresh = new HashMap<>();
    /** How long an access token lives; a test may shorten it to see the app refresh. */
    public volatile long tokenLifetimeMillis = 2 * 60 * 60 * 1000L;
    /** The last SMS code and captcha answer issued, as a phone or a person would read them. */
    public volatile String lastSmsCode;
    public volatile String lastCaptchaAnswer;
    private HttpServer http;
    private SSLContext trust;
    /** Remote bank, private bank, catalog, feedback, analytics and releases (FamilyData). */
    public final FamilyData data = new FamilyData(this);

    /** The account a live access token belongs to, or null. */
    synchronized String uidFor(String token) {
        Session session = token == null ? null : sessionsByToken.get(token);
        return session == null || session.expires <= System.currentTimeMillis() ? null : session.uid;
    }

    /** Starts on 127.0.0.1 and the given port (0 picks a free one); returns the base address. */
    public synchronized String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        return "http://127.0.0.1:" + serve();
    }

    /**
     * Starts over HTTPS (the app takes releases only from https addresses) with a fresh
     * self-signed certificate for 127.0.0.1 made by the JDK's keytool; returns the base address.
     * {@link #trust()} trusts that certificate alone, as a device does once it is installed.
     */
    public synchronized String startHttps(int port) throws Exception {
        File store = File.createTempFile("familyserver", ".p12");
        store.delete();
        char[] pass = "standin".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "familyserver", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(store)) {
            keys.load(in, pass);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, pass);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("familyserver", keys.getCertificate("familyserver"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        trust = SSLContext.getInstance("TLS");
        trust.init(null, trustManagers.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(server));
        http = https;
        return "https://127.0.0.1:" + serve();
    }

    /** A client context that trusts the certificate of {@link #startHttps}. */
    public SSLContext trust() {
        return trust;
    }

    private int serve() {
        http.createContext("/api/account", this::handle);
        http.createContext("/api/remote-bank", data::handleRemoteBank);
        http.createContext("/api/question-catalog", data::handleCatalog);
        http.createContext("/api/feedback", data::handleFeedback);
        http.createContext("/api/analytics", data::handleAnalytics);
        http.createContext("/api/releases/android/", data::handleReleases);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Refused(405, "只接受 POST");
            JSONObject body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Refused(400, "请求格式不正确");
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            synchronized (this) {
                reply = dispatch(body.optString("op"), body, token);
            }
            status = 200;
        } catch (Refused refused) {
            status = refused.status;
            reply = error(refused.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = error("请求缺少字段");
        } catch (Exception e) {
            status = 500;
            reply = error("服务器内部错误");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    JSONObject dispatch(String op, JSONObject body, String token) throws Exception {
        switch (op) {
            case "start": return start(body);
            case "captcha": return captcha(body);
            case "send": return send(body);
            case "submit": return submit(body);
            case "claim": return claim(body);
            case "refresh": return refresh(body);
            case "profile": return profile(body, token);
            default: throw new Refused(404, "未知操作");
        }
    }

    private JSONObject start(JSONObject body) throws Exception {
        String action = body.getString("action");
        if (!action.equals("login") && !action.equals("enable") && !action.equals("recover")
                && !action.equals("recover-management")) {
            throw new Refused(400, "操作无效");
        }
        String owner = body.optString("owner", "");
        if (action.equals("recover-management") && !accountsByUid.containsKey(owner)) {
            throw new Refused(400, "这台手机绑定的家长账号不存在");
        }
        String secret = body.getString("secret");
        if (secret.length() != 43) throw new Refused(400, "流程密钥无效");
        Flow flow = new Flow(randomToken(24), secret, action, body.getBoolean("native"), owner);
        flows.put(flow.id, flow);
        return new JSONObject().put("flow", flow.id);
    }

    private Flow openFlow(JSONObject body) throws Exception {
        Flow flow = flows.get(body.getString("flow"));
        if (flow == null) throw new Refused(400, "操作已过期，请重新开始");
        return flow;
    }

    private JSONObject captcha(JSONObject body) throws Exception {
        Flow flow = openFlow(body);
        String mode = body.getString("mode");
        if (!flow.nativeFlow || mode.equals("login")) throw new Refused(400, "当前操作不需要图形验证码");
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < 5; i++) answer.append((char) ('0' + random.nextInt(10)));
        String id = randomToken(16);
        flow.captchas.put(id, answer.toString());
        lastCaptchaAnswer = answer.toString();
        System.out.println("[family-server] captcha " + id + ": " + answer);
        String png = Base64.getEncoder().encodeToString(drawDigits(answer.toString()));
        return new JSONObject().put("captchaId", id).put("imageDataUrl", "data:image/png;base64," + png);
    }

    private JSONObject send(JSONObject body) throws Exception {
        Flow flow = openFlow(body);
        String mode = body.getString("mode");
        if (!flow.nativeFlow || mode.equals("login")) throw new Refused(400, "当前操作不需要短信验证码");
        // A captcha answers one request, right or wrong.
        String expected = flow.captchas.remove(body.getString("captchaId"));
        if (expected == null || !expected.equalsIgnoreCase(body.getString("captchaAnswer"))) {
            throw new Refused(400, "图形验证码不正确，请换一张后重试");
        }
        String phone = body.getString("phone");
        if (!PHONE.matcher(phone).matches()) throw new Refused(400, "请输入有效的 11 位手机号");
        Account account = accountsByPhone.get(phone);
        if (mode.equals("register")) {
            if (account != null) throw new Refused(400, "这个手机号已注册，请直接登录");
            if (body.optString("agreementVersion").isEmpty()) throw new Refused(400, "请先阅读并同意协议");
        } else if (mode.equals("recover")) {
            if (account == null) throw new Refused(400, "这个手机号还没有注册");
        } else {
            throw new Refused(400, "操作无效");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        String challenge = randomToken(24);
        challenges.put(challenge, new Challenge(flow.id, mode, phone, code, System.currentTimeMillis() + 10 * 60 * 1000L));
        lastSmsCode = code;
        System.out.println("[family-server] SMS code for " + phone + ": " + code);
        return new JSONObject().put("challenge", challenge);
    }

    private JSONObject submit(JSONObject body) throws Exception {
        Flow flow = openFlow(body);
        if (flow.approvedUid != null) throw new Refused(400, "操作已完成");
        String mode = body.getString("mode");
        String phone = body.getString("phone");
        String password = body.getString("password");
        Account account = accountsByPhone.get(phone);
        if (mode.equals("login")) {
            if (account == null || account.hash == null || !MessageDigest.isEqual(account.hash, hash(password, account.salt))) {
                throw new Refused(400, "手机号或密码不正确");
            }
        } else if (mode.equals("register") || mode.equals("recover")) {
            Challenge challenge = challenges.get(body.optString("challenge"));
            if (challenge == null || !challenge.flow.equals(flow.id) || !challenge.mode.equals(mode)
                    || !challenge.phone.equals(phone) || challenge.expiresAt < System.currentTimeMillis()) {
                throw new Refused(400, "短信验证码已失效，请重新获取");
            }
            if (!challenge.code.equals(body.optString("code"))) throw new Refused(400, "短信验证码不正确");
            challenges.remove(body.getString("challenge"));
            boolean managementPin = flow.action.equals("recover-management");
            if (!managementPin && (password.length() < 6 || password.length() > 64)) {
                throw new Refused(400, "登录密码须为 6–64 位");
            }
            if (mode.equals("register")) {
                if (account != null) throw new Refused(400, "这个手机号已注册，请直接登录");
                account = new Account(UUID.randomUUID().toString(), phone);
                accountsByPhone.put(phone, account);
                accountsByUid.put(account.uid, account);
            } else if (account == null) {
                throw new Refused(400, "这个手机号还没有注册");
            }
            if (managementPin) {
                // Recovering the management PIN proves the phone of the device's own account and
                // hands back the new PIN's salt and hash; the login password stays as it was.
                if (!account.uid.equals(flow.owner)) throw new Refused(400, "请使用与这台手机绑定的家长账号");
                JSONObject pin = body.optJSONObject("pin");
                if (pin == null || !pin.optString("salt").matches("[a-f0-9]{32}") || !pin.optString("hash").matches("[a-f0-9]{64}")) {
                    throw new Refused(400, "管理密码数据无效");
                }
                flow.pin = new JSONObject().put("salt", pin.getString("salt")).put("hash", pin.getString("hash"));
            } else {
                account.salt = new byte[16];
                random.nextBytes(account.salt);
                account.hash = hash(password, account.salt);
                // A new password ends every session of the account.
                if (mode.equals("recover")) dropSessions(account.uid);
            }
        } else {
            throw new Refused(400, "操作无效");
        }
        if (flow.action.equals("recover-management") && flow.pin == null) throw new Refused(400, "请通过短信验证找回管理密码");
        flow.approvedUid = account.uid;
        return new JSONObject().put("approved", true);
    }

    private JSONObject claim(JSONObject body) throws Exception {
        Flow flow = openFlow(body);
        if (!flow.secret.equals(body.getString("secret"))) throw new Refused(400, "操作无效");
        if (flow.approvedUid == null) return new JSONObject().put("state", "waiting");
        flows.remove(flow.id);
        Account account = accountsByUid.get(flow.approvedUid);
        JSONObject reply = new JSONObject()
                .put("state", "approved")
                .put("action", flow.action)
                .put("native", flow.nativeFlow)
                .put("uid", account.uid)
                .put("phone", account.phone);
        if (flow.pin != null) reply.put("pin", flow.pin);
        if (flow.nativeFlow) {
            reply.put("session", sessionJson(newSession(account.uid)));
            reply.put("profile", account.profile);
        }
        return reply;
    }

    private JSONObject refresh(JSONObject body) throws Exception {
        Session old = sessionsByRefresh.remove(body.getString("refresh"));
        if (old == null) throw new Refused(401, "登录已过期，请重新登录");
        sessionsByToken.remove(old.token);
        return new JSONObject().put("session", sessionJson(newSession(old.uid)));
    }

    private JSONObject profile(JSONObject body, String token) throws Exception {
        Session session = token == null ? null : sessionsByToken.get(token);
        if (session == null || session.expires <= System.currentTimeMillis()) throw new Refused(401, "登录已过期，请重新登录");
        Account account = accountsByUid.get(session.uid);
        JSONObject next = body.optJSONObject("profile");
        if (next != null) {
            String nickname = next.optString("nickname");
            if (nickname.length() > 10) throw new Refused(400, "昵称最多 10 个字");
            account.profile = new JSONObject()
                    .put("nickname", nickname)
                    .put("gender", next.optString("gender"))
                    .put("grade", next.optString("grade"));
        }
        return new JSONObject().put("profile", account.profile);
    }

    private Session newSession(String uid) {
        Session session = new Session(uid, randomToken(32), randomToken(32), System.currentTimeMillis() + tokenLifetimeMillis);
        sessionsByToken.put(session.token, session);
        sessionsByRefresh.put(session.refresh, session);
        return session;
    }

    private void dropSessions(String uid) {
        sessionsByToken.values().removeIf(s -> s.uid.equals(uid));
        sessionsByRefresh.values().removeIf(s -> s.uid.equals(uid));
    }

    private JSONObject sessionJson(Session session) throws JSONException {
        Account account = accountsByUid.get(session.uid);
        return new JSONObject()
                .put("uid", session.uid)
                .put("phone", account.phone)
                .put("token", session.token)
                .put("refresh", session.refresh)
                .put("expires", session.expires);
    }

    private String randomToken(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private static byte[] hash(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10_000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    /** Draws the digits as dots 6 px wide on white, with a few grey noise dots, as a PNG. */
    private byte[] drawDigits(String digits) throws IOException {
        int scale = 6;
        int width = 16 + digits.length() * 4 * scale;
        int height = 16 + 5 * scale;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, random.nextInt(12) == 0 ? 0xC8C8C8 : 0xFFFFFF);
            }
        }
        for (int i = 0; i < digits.length(); i++) {
            String glyph = GLYPHS[digits.charAt(i) - '0'];
            for (int cell = 0; cell < 15; cell++) {
                if (glyph.charAt(cell) != '1') continue;
                int left = 8 + i * 4 * scale + (cell % 3) * scale;
                int top = 8 + (cell / 3) * scale;
                for (int dx = 0; dx < scale; dx++) {
                    for (int dy = 0; dy < scale; dy++) image.setRGB(left + dx, top + dy, 0x1E293B);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        FamilyServer server = new FamilyServer();
        String address = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[family-server] listening on " + address + " (run the app with -Dlorrevel.familyServer=" + address + ")");
    }
}
