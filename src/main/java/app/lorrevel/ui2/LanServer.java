/*
 * Serves a loopback-only HTTP/1.1 management endpoint, one request per socket, with fixed security
 * headers and `Connection: close`. handleClient parses and vets each request: header size, exact
 * Host and Origin, query shape, path allow-lists, JSON content type and, when entryAuth is set,
 * the parent-account cookie. It then passes API calls to route. route works in two phases. Under
 * the shared lock, and the store monitor when parentAuth is set, it checks running, delegated
 * authorization and the session token, then either builds the reply or records slow work. That
 * slow work runs after the monitors are released and re-checks the session under lock before it
 * commits. close() clears running, so later route calls fail.
 */
package app.lorrevel.ui2;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.valranix.AppUtils;
import app.quiz.tasks.QuizTaskLambda;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import monitor.DeferredAction;
import monitor.DispatchTask;
import monitor.MonitorFactory;
import monitor.TextMapper;
import kotlin.text.Charsets;

/**
 * 本地 HTTP 服务：提供管理页面、静态资源和 /api 接口，并校验 Host、Origin 与管理令牌。
 */
public final class LanServer implements Closeable {

    /**
     * Insertion-ordered set of section names; iteration follows the order written here.
     */
    public static final Set<String> SECTIONS = new LinkedHashSet<>(Arrays.asList(
            "stats", "settings", "manual-rules", "quick-modes", "apps", "control", "permissions",
            "child-bank-access", "auto-review", "ai"));
    /**
     * A second insertion-ordered name set. It shares most entries with SECTIONS, lacks stats and
     * permissions, and adds action names such as reset-total, password and verify-entry.
     */
    public static final Set<String> WRITE_SECTIONS = new LinkedHashSet<>(Arrays.asList(
            "settings", "manual-rules", "quick-modes", "apps", "control", "child-bank-access", "auto-review", "ai",
            "ai-test", "reset-total", "clear-penalty", "extend-total", "pause-managed", "password", "verify-entry"));
    /**
     * isMethodAllowed matches these by exact string equality, not as prefixes. A delegated editor
     * may use any method on exactly /api/bank, /api/mistakes and /api/images, while sub-paths such
     * as /api/images/<name> need their own rule there.
     */
    public static final Set<String> SCOPED_PREFIXES = new LinkedHashSet<>(Arrays.asList(
            "/api/bank", "/api/mistakes", "/api/images"));
    // 请求路径 -> (资源文件, Content-Type)
    public static final Map<String, Pair<String, String>> ASSETS;

    static {
        // Built in a LinkedHashMap so entries keep this order. Keys are exact request paths
        // without the query, looked up in handleClient for GET only; each value pairs the resource
        // name given to assetTransform with the Content-Type header sent.
        Map<String, Pair<String, String>> assets = new LinkedHashMap<>();
        assets.put("/assets/xlsx.full.min.js",
                new Pair<>("vendor/xlsx.full.min.js", "application/javascript; charset=utf-8"));
        assets.put("/assets/lorrevel-import.js",
                new Pair<>("lorrevel-import.js", "application/javascript; charset=utf-8"));
        assets.put("/assets/lorrevel-bulk-actions.svg", new Pair<>("lorrevel-bulk-actions.svg", "image/svg+xml"));
        assets.put("/assets/lorrevel-bulk-upload.svg", new Pair<>("lorrevel-bulk-upload.svg", "image/svg+xml"));
        assets.put("/assets/zlb-admin-icon.webp", new Pair<>("zlb-admin-icon.webp", "image/webp"));
        assets.put("/assets/zlb-bank-hint-lamu.webp", new Pair<>("zlb-bank-hint-lamu.webp", "image/webp"));
        assets.put("/assets/zlb-touch-icon.png", new Pair<>("zlb-touch-icon.png", "image/png"));
        assets.put("/assets/lorrevel-bank.js",
                new Pair<>("lorrevel-bank.js", "application/javascript; charset=utf-8"));
        assets.put("/assets/lorrevel-catalog.js",
                new Pair<>("lorrevel-catalog.js", "application/javascript; charset=utf-8"));
        assets.put("/assets/lorrevel-picker.html",
                new Pair<>("lorrevel-picker.html", "text/html; charset=utf-8"));
        assets.put("/assets/lorrevel-picker-live.js",
                new Pair<>("lorrevel-picker-live.js", "application/javascript; charset=utf-8"));
        assets.put("/assets/lorrevel-crop.js",
                new Pair<>("lorrevel-crop.js", "application/javascript; charset=utf-8"));
        assets.put("/assets/lorrevel-mistakes.js",
                new Pair<>("lorrevel-mistakes.js", "application/javascript; charset=utf-8"));
        assets.put("/assets/lorrevel-admin.js",
                new Pair<>("lorrevel-admin.js", "application/javascript; charset=utf-8"));
        assets.put("/assets/lorrevel-entry.js",
                new Pair<>("lorrevel-entry.js", "application/javascript; charset=utf-8"));
        assets.put("/assets/forge.min.js",
                new Pair<>("vendor/forge-1.4.4.min.js", "application/javascript; charset=utf-8"));
        assets.put("/assets/lorrevel-study.js",
                new Pair<>("lorrevel-study.js", "application/javascript; charset=utf-8"));
        assets.put("/assets/lorrevel-rules.js",
                new Pair<>("lorrevel-rules.js", "application/javascript; charset=utf-8"));
        // Entries need not live under /assets/: any exact path listed here is served the same way,
        // here with a spreadsheet content type.
        assets.put("/templates/LorreVel-question-template.xlsx",
                new Pair<>("templates/LorreVel-question-template.xlsx",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        ASSETS = assets;
    }

    /**
     * The store every handler reads and writes (PIN, bank, mistakes, rules, usage limits); its
     * monitor is the second lock route takes when parentAuth is set, and the save helpers
     * synchronize on it directly.
     */
    public final LorreVel store;
    public final String indexHtml;
    /**
     * Returns a UsageSnapshot; the save helpers invoke it before taking the store monitor, so
     * usage is read outside that block.
     */
    public final Function0 usageProvider;
    public final Function0 appsProvider;
    public final QuizTaskLambda appsStore;
    public final Function0 controlProvider;
    /**
     * load(Boolean.FALSE) turns control off inside the locks, while load(Boolean.TRUE) is called
     * only after route has released them.
     */
    public final AdminHandler controlHandler;
    /**
     * Called outside the locks with an account-flow request and the auth revision captured while
     * locked; the JSONObject it returns is the whole reply.
     */
    public final kotlin.jvm.functions.Function2 jsonHandler;
    public final AdminHandler settingsHandler;
    public final kotlin.jvm.functions.Function1 sessionInfo;
    /**
     * Plain connection check for ai-test, bank-ai-check and other checks that no pending update
     * waits on; its result is cast to Boolean.
     */
    public final kotlin.jvm.functions.Function1 aiChecker;
    /**
     * Non-null marks a delegated editor. route then also locks the store, re-runs isAuthorized on
     * every call and limits methods through isMethodAllowed; it also selects the injected home
     * page.
     */
    public final Function0 parentAuth;
    /**
     * When set, the constructor requires parentAuth too, and isAuthorized passes only while the
     * store's child bank access value equals this id.
     */
    public final Long childId;
    /**
     * Maps an ASSETS resource name to the exact bytes written for that asset.
     */
    public final AdminHandler assetTransform;
    /**
     * Holds the one current token together with the authority and revision it was issued for;
     * createToken overwrites all three at once.
     */
    public final AuthTokenHolder session;
    /**
     * Loaded with the POST body, or null for GET, on /api/study-reports when study analysis is not
     * being switched on.
     */
    public final AdminHandler aiConfigHandler;
    public final Function0 reviewProvider;
    public final Function0 aiConfigured;
    /**
     * Used instead of aiChecker when a connection check gates a pending update (aiTurn), such as
     * enabling study analysis or an AI toggle.
     */
    public final kotlin.jvm.functions.Function1 aiTester;
    public final QuizTaskLambda contentStore;
    /**
     * Re-validates a deferredKey after a slow AI check, before the pending update is allowed to
     * run.
     */
    public final kotlin.jvm.functions.Function1 deferredHandler;
    /**
     * Non-null switches on account-cookie gating: /api/login is refused, PIN checks go through
     * /api/entry, and requests without a valid account session get 401 unless they are account
     * recovery.
     */
    public final ParentAccountManager2 entryAuth;
    public final kotlin.jvm.functions.Function1 directoryHandler;
    /**
     * Serves POST /api/bank; createToken clears its sessions map each time a new token is issued.
     */
    public final BankUploadManager bankSaver;
    /**
     * Null when no address was given; then no listener thread starts, and route is reachable only
     * through dispatch.
     */
    public final ServerSocket serverSocket;
    public final String authority;
    /**
     * The only Origin header value accepted; it is built from authority so the two checks agree.
     */
    public final String origin;
    /**
     * Concurrent set of sockets that close() shuts down one by one before clearing it.
     */
    public final ConcurrentHashMap.KeySetView<Socket, Boolean> clients;
    /**
     * Guards route's checks, the post-check re-validation and PIN-plus-token steps; route always
     * takes it before the store monitor.
     */
    public final Object lock;
    /**
     * Starts true; close() flips it to false exactly once, after which route throws and deferred
     * steps answer 401.
     */
    public final AtomicBoolean running;
    /**
     * Pool of 2 to 4 threads with a 12-slot queue. ThreadPoolExecutor adds threads past 2 only
     * when the queue is full, and its default policy rejects work beyond 4 busy threads plus 12
     * queued. Extra idle threads end after 20 seconds.
     */
    public final ThreadPoolExecutor workers;

    /**
     * Binds the socket here so authority can include the real local port, and validates the
     * address and the childId rule before any thread starts.
     */
    public LanServer(
            LorreVel store,
            InetAddress serverAddress,
            String indexHtml,
            Function0 usageProvider,
            Function0 appsProvider,
            QuizTaskLambda appsStore,
            Function0 controlProvider,
            AdminHandler controlHandler,
            kotlin.jvm.functions.Function2 jsonHandler,
            AdminHandler settingsHandler,
            kotlin.jvm.functions.Function1 sessionInfo,
            kotlin.jvm.functions.Function1 aiChecker,
            int preferredPort,
            Function0 parentAuth,
            Long childId,
            AdminHandler assetTransform,
            AuthTokenHolder session,
            AdminHandler aiConfigHandler,
            Function0 reviewProvider,
            Function0 aiConfigured,
            kotlin.jvm.functions.Function1 aiTester,
            QuizTaskLambda contentStore,
            kotlin.jvm.functions.Function1 deferredHandler,
            ParentAccountManager2 entryAuth,
            kotlin.jvm.functions.Function1 directoryHandler) throws IOException {
        this.store = store;
        this.indexHtml = indexHtml;
        this.usageProvider = usageProvider;
        this.appsProvider = appsProvider;
        this.appsStore = appsStore;
        this.controlProvider = controlProvider;
        this.controlHandler = controlHandler;
        this.jsonHandler = jsonHandler;
        this.settingsHandler = settingsHandler;
        this.sessionInfo = sessionInfo;
        this.aiChecker = aiChecker;
        this.parentAuth = parentAuth;
        this.childId = childId;
        this.assetTransform = assetTransform;
        this.session = session;
        this.aiConfigHandler = aiConfigHandler;
        this.reviewProvider = reviewProvider;
        this.aiConfigured = aiConfigured;
        this.aiTester = aiTester;
        this.contentStore = contentStore;
        this.deferredHandler = deferredHandler;
        this.entryAuth = entryAuth;
        this.directoryHandler = directoryHandler;
        // bankSaver gets two kinds of callback: one that reads the store's date, and bridges that
        // call back into this class by method name and signature.
        this.bankSaver = new BankUploadManager(
                new DeferredAction(0, store, LorreVel.class,
                        "today", "today$LorreVel_app_release()Ljava/time/LocalDate;", 0, 0, 22),
                new BridgeCallHandler(2, this, LanServer.class,
                        "requireCurrentBank", "requireCurrentBank(JLjava/time/LocalDate;)V", 0, 0, 1),
                new BridgeCallHandler(2, this, LanServer.class,
                        "saveBank", "saveBank(Lorg/json/JSONObject;Ljava/time/LocalDate;)Lorg/json/JSONObject;", 0, 0, 2));
        String resolvedHost = null;
        ServerSocket candidateSocket;
        // A null address skips binding entirely, and with it the childId/parentAuth requirement
        // below.
        if (serverAddress != null) {
            // Non-loopback addresses are refused before any socket is created, so the server can
            // never listen on a network interface.
            if (!serverAddress.isLoopbackAddress()) {
                throw new IllegalArgumentException("本机编辑器只能绑定到回环地址");
            }
            // A child-scoped server needs parentAuth, because isAuthorized returns false whenever
            // parentAuth is null.
            if (childId != null && parentAuth == null) throw new IllegalArgumentException("Failed requirement.");
            candidateSocket = new ServerSocket();
            try {
                // Address reuse lets a restart bind the same port again; the backlog argument asks
                // for at most 8 pending connections.
                candidateSocket.setReuseAddress(true);
                candidateSocket.bind(new InetSocketAddress(serverAddress, preferredPort), 8);
            } catch (Exception error) {
                // A failed bind closes the socket so no descriptor leaks; close errors are dropped
                // and the original bind error is rethrown.
                try {
                    candidateSocket.close();
                } catch (Throwable closeError) {
                    // 绑定失败时关闭失败可忽略
                }
                throw error;
            }
        } else {
            candidateSocket = null;
        }
        this.serverSocket = candidateSocket;
        if (serverAddress != null) {
            resolvedHost = serverAddress.getHostAddress();
            if (resolvedHost == null) throw new IllegalStateException("Required value was null.");
            // IPv6 literals are bracketed the way Host headers write them, so ::1 becomes [::1]
            // before the port is added.
            if (StringsKt.contains(resolvedHost, ':', false)) resolvedHost = "[" + resolvedHost + "]";
            if (this.serverSocket == null) throw new IllegalStateException("Required value was null.");
            if (this.serverSocket.getLocalPort() != 80) {
                resolvedHost = resolvedHost + ":" + this.serverSocket.getLocalPort();
            }
        }
        this.authority = resolvedHost == null ? "" : resolvedHost;
        this.origin = "http://" + authority;
        this.clients = ConcurrentHashMap.newKeySet();
        this.lock = new Object();
        // running is set before the listener thread starts, so the first request sees an open
        // server.
        this.running = new AtomicBoolean(true);
        this.workers = new ThreadPoolExecutor(
                2, 4, 20L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(12),
                new HttpThreadFactory());
        if (serverSocket != null) {
            // The listener thread is a daemon, so it does not keep the process alive after other
            // threads end.
            Thread listenerThread = new Thread(new DispatchTask(14, this), "LorreVel-listener");
            listenerThread.setDaemon(true);
            listenerThread.start();
        }
    }

    /**
     * Entry used by handleClient. It passes a null deferredKey, so every call that is not login or
     * account-flow must carry a session token valid for this authority.
     */
    public static ApiReply dispatch(
            LanServer server,
            String method,
            String path,
            byte[] body,
            String authorization,
            LocalDate requestedDate,
            String aiProvider) {
        return server.route(method, path, body, authorization, requestedDate, aiProvider, null);
    }

    /**
     * Shared 401 body for missing or stale sessions, carrying reauthenticate=true alongside the
     * message.
     */
    public static String sessionExpiredBody() throws JSONException {
        return new JSONObject().put("error", "登录已失效，请重新输入家长管理密码").put("reauthenticate", true).toString();
    }

    // 读取一行请求头；整个请求头累计不超过 8192 字节
    public static String readLine(BufferedInputStream input, Ref.IntRef headerBytes) throws IOException {
        // headerBytes is shared across the request line and every header and counts CR and LF too,
        // so 8192 bounds the raw header block. EOF before LF is an error. Bytes decode as
        // ISO-8859-1, one char per byte, so no input is rejected as malformed text.
        ArrayList<Byte> line = new ArrayList<>();
        while (true) {
            int read = input.read();
            // The counter is checked before the byte is stored, so the 8193rd header byte fails
            // even in the middle of a line.
            if (read < 0 || ++headerBytes.element > 8192) {
                throw new IllegalArgumentException("请求头无效");
            }
            if (read == '\n') {
                break;
            }
            // CR is dropped wherever it appears, not only directly before LF.
            if (read != '\r') {
                line.add((byte) read);
            }
        }
        return new String(CollectionsKt.toByteArray(line), Charsets.ISO_8859_1);
    }

    /**
     * Builds one quick mode's settings from body, taking unused fields from baseline. study gets
     * no penalty, no reward, no deferred answers, dailyLimit -1, interval -1 and roundSize 1. earn
     * always has reward on with mode extend. play reads interval, roundSize and the reward and
     * deferral fields. GateHelpers.applyModeDefaults receives the result last.
     */
    public static GateSettings mergeModeSettings(String modeName, GateSettings baseline, JSONObject body)
            throws JSONException {
        // Penalty applies to play and earn only when penaltyEnabled is a real JSON boolean true;
        // the string "true" throws through requireBoolean.
        boolean requirePenalty = !Intrinsics.areEqual(modeName, "study")
                && requireBoolean("penaltyEnabled", body);
        // earn turns reward on without reading rewardEnabled, play reads it, and study never
        // rewards.
        boolean requireReward = Intrinsics.areEqual(modeName, "earn")
                || (Intrinsics.areEqual(modeName, "play") && requireBoolean("rewardEnabled", body));
        // Deferred answers exist only in play; when the flag is absent the baseline value is kept
        // instead of failing.
        boolean deferredAnswers = Intrinsics.areEqual(modeName, "play")
                && (body.has("allowDeferredAnswers")
                ? requireBoolean("allowDeferredAnswers", body)
                : baseline.allowDeferredAnswers);
        String penaltyMode = requirePenalty
                ? body.optString("penaltyMode", "fixed")
                : baseline.penaltyMode;
        // earn always uses extend, play reads rewardMode with extend as default, and without
        // reward the baseline mode is kept.
        String rewardMode = requireReward
                ? (Intrinsics.areEqual(modeName, "earn")
                ? "extend"
                : body.optString("rewardMode", "extend"))
                : baseline.rewardMode;
        // Only validated while penalty is on, so a disabled penalty keeps baseline.penaltyMode
        // untouched.
        if (requirePenalty && !Arrays.asList("none", "fixed", "deduct").contains(penaltyMode)) {
            throw new IllegalArgumentException("惩罚方式无效");
        }
        UnlockMode nextPlayUnlock;
        // Only earn may change playUnlock, and only when the body sends it; the string is resolved
        // by LorreVelHelper.findPlayUnlock.
        if (Intrinsics.areEqual(modeName, "earn") && body.has("playUnlock")) {
            String unlock = body.getString("playUnlock");
            nextPlayUnlock = LorreVelHelper.findPlayUnlock(unlock);
        } else {
            nextPlayUnlock = baseline.playUnlock;
        }
        // Fixed values outside the modes that read them: study gets dailyLimit -1, modes other
        // than play get interval -1 and roundSize 1.
        int dailyLimit = Intrinsics.areEqual(modeName, "study") ? -1 : readInt("dailyLimit", body);
        int interval = Intrinsics.areEqual(modeName, "play") ? readInt("interval", body) : -1;
        int roundSize = Intrinsics.areEqual(modeName, "play") ? readInt("roundSize", body) : 1;
        // dailyDeferrals is read only when deferred answers are on and the field is present;
        // otherwise the baseline value stays.
        int dailyDeferrals = (deferredAnswers && body.has("dailyDeferrals"))
                ? readInt("dailyDeferrals", body)
                : baseline.dailyDeferrals;
        int rewardStreak = Intrinsics.areEqual(modeName, "play") && requireReward
                ? readInt("rewardStreak", body)
                : baseline.rewardStreak;
        // Reward minutes are required whenever reward is on unless rewardMode is none; for
        // example, play with rewardMode none keeps baseline.rewardMinutes.
        int rewardMinutes = requireReward && !Intrinsics.areEqual(rewardMode, "none")
                ? readInt("rewardMinutes", body)
                : baseline.rewardMinutes;
        // Penalty minutes are read only in fixed mode and deduct minutes only in deduct mode. For
        // example, play with penaltyMode deduct needs allowedMistakes and penaltyDeductMinutes but
        // not penaltyMinutes.
        GateSettings settings = GateSettings.copy(
                baseline,
                interval,
                roundSize,
                dailyLimit,
                requirePenalty ? readInt("allowedMistakes", body) : baseline.allowedMistakes,
                penaltyMode,
                requirePenalty && Intrinsics.areEqual(penaltyMode, "fixed")
                        ? readInt("penaltyMinutes", body)
                        : baseline.penaltyMinutes,
                false,
                nextPlayUnlock,
                requireReward,
                rewardStreak,
                rewardMode,
                rewardMinutes,
                requirePenalty,
                requirePenalty && Intrinsics.areEqual(penaltyMode, "deduct")
                        ? readInt("penaltyDeductMinutes", body)
                        : baseline.penaltyDeductMinutes,
                deferredAnswers,
                dailyDeferrals,
                192);
        return GateHelpers.applyModeDefaults(settings, modeName);
    }

    /**
     * Accepts only a JSON boolean value; a missing field and a string such as "true" both throw
     * with the same message.
     */
    public static boolean requireBoolean(String fieldName, JSONObject body) throws JSONException {
        if (!(body.opt(fieldName) instanceof Boolean)) {
            throw new IllegalArgumentException("开关状态无效");
        }
        return body.getBoolean(fieldName);
    }

    /**
     * Reads the field through optString and parses it as an Int. So 5 and "5" both give 5, while
     * 5.5, a missing field or a value beyond Int range such as 3000000000 throw.
     */
    public static int readInt(String fieldName, JSONObject body) {
        String value = body.optString(fieldName);
        Integer number = StringsKt.toIntOrNull(value);
        if (number == null) {
            throw new IllegalArgumentException("请填写有效的整数");
        }
        return number;
    }

    // 位 8：内容类型用 JSON，否则用 HTML；位 16：不设置 Cookie
    public static void sendText(LanServer server, Socket client, int statusCode, String body, String setCookie,
            int mask) throws IOException {
        // Always forwards bit 16 to sendResponse, so text replies are never frameable, and the
        // cookie survives only when this method's own bit 16 is clear. Masks used here: 8 is JSON
        // that may set a cookie, 16 is HTML without one, 24 is JSON without one.
        String contentType = (mask & 8) != 0
                ? "application/json; charset=utf-8"
                : "text/html; charset=utf-8";
        String cookie = (mask & 16) != 0 ? null : setCookie;
        // Content-Length must count UTF-8 bytes, not characters, so the body is encoded before the
        // header is built.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        sendResponse(server, client, statusCode, bytes, contentType, false, cookie, 16);
    }

    // 位 16：不允许同源嵌入；位 32：不设置 Cookie
    public static void sendResponse(LanServer server, Socket client, int statusCode, byte[] body,
            String contentType, boolean allowSameOriginFrame, String setCookie, int mask) throws IOException {
        // Mask bits override the arguments: bit 16 forces DENY framing and bit 32 drops the
        // cookie. handleClient passes 32 for assets and 48, both bits, for images.
        if ((mask & 16) != 0) {
            allowSameOriginFrame = false;
        }
        if ((mask & 32) != 0) {
            setCookie = null;
        }
        String frameOptions = allowSameOriginFrame ? "SAMEORIGIN" : "DENY";
        String frameAncestors = allowSameOriginFrame ? "'self'" : "'none'";
        String reason = statusCode == 200 ? "OK" : "Error";
        int length = body.length;
        // A Set-Cookie line is written only when a cookie remains after masking.
        String cookieHeader = setCookie == null ? "" : "Set-Cookie: " + setCookie + "\r\n";
        // The same header set goes on every response. Connection close means one request per
        // socket, no-store disables caching and nosniff pins the declared type. The policy limits
        // scripts, styles and images to this origin (images also from blob:) and forbids base
        // elements.
        String headers = "HTTP/1.1 " + statusCode + " " + reason + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nX-Frame-Options: "
                + frameOptions + "\r\n" + cookieHeader
                + "Content-Security-Policy: default-src 'self'; img-src 'self' blob:; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; frame-ancestors "
                + frameAncestors + "; base-uri 'none'\r\n\r\n";
        OutputStream outputStream = client.getOutputStream();
        // Headers are written as ISO-8859-1 bytes, then the body bytes follow unchanged and the
        // stream is flushed.
        outputStream.write(headers.getBytes(Charsets.ISO_8859_1));
        outputStream.write(body);
        outputStream.flush();
    }

    /**
     * Runs one API call in two phases. Under lock, and the store monitor with parentAuth, it
     * checks running, delegated authorization, method rules and the session, then builds the reply
     * or records slow work. That work is an image to stream, an AI check, an account flow,
     * enabling control or a catalog lookup. The work runs afterwards without monitors and returns
     * in that order before the immediate reply.
     */
    public final ApiReply route(
            String method,
            String path,
            byte[] body,
            String authorization,
            LocalDate requestedDate,
            String queryProvider,
            String deferredKey) {
        // The whole body is wrapped so that checked JSON and I/O exceptions leave through
        // sneakyThrow with their original type.
        try {
            int bodyLength = body.length;
            // Each holder carries one kind of outcome out of the locked section; a null holder
            // means that kind did not occur.
            Pair immediateResult = null;
            Pair imageResult = null;
            Pair persistedSave = null;
            JSONObject catalogRequest = null;
            Function0 aiTurn = null;
            JSONObject aiCheckValue = null;
            boolean explicitStatusRead = false;
            // Lock first, then the store when parentAuth is set; with no parentAuth the inner
            // block re-enters lock, which Java monitors allow.
            synchronized (lock) {
                synchronized ((parentAuth == null) ? lock : store) {
                    // Any call after close() fails here, and in handleClient this becomes a 400
                    // carrying this message.
                    if (!running.get()) throw new IllegalStateException("管理会话已结束");
                    // Delegated editors are re-checked on every call, so a revoked parentAuth or a
                    // changed child access value takes effect on the next request.
                    if (parentAuth != null && !isAuthorized()) {
                        String message = (childId == null) ? "管控状态已变更，请重新打开题库" : "孩子编辑权限已失效，请返回儿童桌面";
                        immediateResult = new Pair<>(401, new JSONObject().put("error", message).toString());
                    } else if (parentAuth != null && !isMethodAllowed(path, method)) {
                        immediateResult = new Pair<>(405, new JSONObject().put("error", "请在家长设置中完成此操作").toString());
                    } else if (Intrinsics.areEqual(path, "/api/login") && Intrinsics.areEqual(method, "POST")) {
                        JSONObject loginRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                        String password = loginRequest.optString("password");
                        if (!store.verifyPin(password)) {
                            immediateResult = new Pair<>(401, new JSONObject().put("error", store.pinErrorMessage()).toString());
                        } else {
                            immediateResult = new Pair<>(200, new JSONObject().put("token", createToken()).toString());
                        }
                    } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/account-flow")) {
                        JSONObject accountRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                        // purpose recover is accepted without a token; any other purpose needs a
                        // session valid for the store's current auth revision.
                        boolean recoveryBootstrap = Intrinsics.areEqual(accountRequest.optString("purpose"), "recover");
                        if (recoveryBootstrap || session.isAuthorized(authority, store.getAuthRevision(), authorization)) {
                            // The revision is captured under lock for jsonHandler, which runs
                            // after release; the 200 placeholder is never sent because
                            // persistedSave takes precedence.
                            persistedSave = new Pair<>(accountRequest, store.getAuthRevision());
                            immediateResult = new Pair<>(200, "");
                        } else {
                            immediateResult = new Pair<>(401, sessionExpiredBody());
                        }
                    } else if (deferredKey != null || session.isAuthorized(
                            authority, (parentAuth == null) ? Long.valueOf(store.getAuthRevision()) : null, authorization)) {
                        // Study reports and images are refused to delegated editors while study
                        // analysis is off, before the method is looked at.
                        if (parentAuth != null
                                && (Intrinsics.areEqual(path, "/api/study-reports")
                                || path.startsWith("/api/study-images/"))
                                && !store.isStudyAnalysisEnabled()) {
                            immediateResult = new Pair<>(403, new JSONObject().put("code", "study_disabled").toString());
                        } else if (Intrinsics.areEqual(method, "GET") && Intrinsics.areEqual(path, "/api/session")) {
                            immediateResult = new Pair<>(200, new JSONObject().put("connected", true).toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/question-catalog")) {
                            // 目录请求在锁外执行，结束后再核对会话
                            catalogRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            // Placeholder only: the set catalogRequest makes phase two produce the
                            // actual reply.
                            immediateResult = new Pair<>(200, "");
                        } else if (Intrinsics.areEqual(method, "GET") && Intrinsics.areEqual(path, "/api/bank/catalog-dates")) {
                            immediateResult = new Pair<>(200, new JSONObject().put("dates", store.catalogIdsByDay()).toString());
                        } else if (Intrinsics.areEqual(method, "GET") && Intrinsics.areEqual(path, "/api/bank")) {
                            // A day= query selects the date; without one the store's current date
                            // is used.
                            LocalDate currentDate = (requestedDate == null) ? store.getCurrentDate() : requestedDate;
                            // The top-level editor gets buildDayResponse, while a child editor
                            // gets buildDayPayload for the same date.
                            JSONObject bankJson = (childId == null)
                                    ? store.buildDayResponse(currentDate)
                                    : store.buildDayPayload(currentDate);
                            immediateResult = new Pair<>(200, bankJson.toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/bank")) {
                            JSONObject saveRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            // bankSaver needs the raw token, so an upload through a deferredKey
                            // without an Authorization header fails here.
                            if (authorization == null) {
                                throw new IllegalStateException("Required value was null.");
                            }
                            // requestedDate may be null here; bankSaver receives it as-is together
                            // with the raw body length.
                            immediateResult = new Pair<>(200, bankSaver.handleUpload(saveRequest, requestedDate, authorization, bodyLength).toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/bank/clear")) {
                            JSONObject clearRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            // The client's revision and the date go to completeDay; a missing
                            // revision throws from getLong and ends as a 400.
                            long revision = clearRequest.getLong("revision");
                            LocalDate currentDate = (requestedDate != null) ? requestedDate : store.getCurrentDate();
                            JSONObject clearResult = store.completeDay(revision, currentDate);
                            {
                                // Listeners are notified after the state change and before the
                                // reply is built; the same block repeats after each state-changing
                                // route below.
                                Function0 changeCallback = ServiceRegistry.getChangeListener();
                                if (changeCallback != null) changeCallback.invoke();
                            }
                            immediateResult = new Pair<>(200, clearResult.toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/mistakes/clear")) {
                            store.updateState(new ProfileUpdater(store, 5));
                            JSONObject clearResult = new JSONObject().put("cleared", true);
                            {
                                Function0 changeCallback = ServiceRegistry.getChangeListener();
                                if (changeCallback != null) changeCallback.invoke();
                            }
                            immediateResult = new Pair<>(200, clearResult.toString());
                        } else if (Intrinsics.areEqual(path, "/api/mistakes/dates") && Intrinsics.areEqual(method, "GET")) {
                            immediateResult = new Pair<>(200, new JSONObject().put("dates", store.datedMistakesArray()).toString());
                        } else if (Intrinsics.areEqual(path, "/api/mistakes") && Intrinsics.areEqual(method, "GET")) {
                            // Without a day query the whole mistake list is returned; with one,
                            // the list comes from getDatedMistakes for that date.
                            immediateResult = new Pair<>(200, new JSONObject().put("mistakes", requestedDate == null ? GateHelpers.mistakesOf(store.state) : LorreVel.getDatedMistakes(requestedDate, store.state, false)).toString());
                        } else if (Intrinsics.areEqual(path, "/api/mistakes") && Intrinsics.areEqual(method, "POST")) {
                            JSONObject mistakesRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            // The last argument is true only for the top-level editor (no
                            // childId); the reply is then read back from the updated state.
                            store.updateState(new MistakeSyncFunction(mistakesRequest, store, requestedDate, childId == null));
                            immediateResult = new Pair<>(200, new JSONObject().put("mistakes", requestedDate == null ? GateHelpers.mistakesOf(store.state) : LorreVel.getDatedMistakes(requestedDate, store.state, false)).toString());
                        } else if (Intrinsics.areEqual(method, "GET") && Intrinsics.areEqual(path, "/api/stats")) {
                            // A failing usage lookup is swallowed, so statistics still return,
                            // with usageAvailable false and null usage fields.
                            ArrayList dailyAnswerList = store.answerHistoryDays();
                            UsageStatistics usage;
                            try {
                                // Days are collected in history order so that entry i of
                                // usage.getDailyMillis() lines up with history row i.
                                ArrayList days = new ArrayList<>(dailyAnswerList.size());
                                for (int i = 0; i < dailyAnswerList.size(); i++) {
                                    days.add(((DailyAnswers) dailyAnswerList.get(i)).day);
                                }
                                usage = store.usageSnapshotFor(days);
                            } catch (Throwable usageError) {
                                // 使用时长不可用时仍返回答题统计
                                usage = null;
                            }
                            ArrayList rows = new ArrayList<>(dailyAnswerList.size());
                            for (int index = 0; index < dailyAnswerList.size(); index++) {
                                DailyAnswers line = (DailyAnswers) dailyAnswerList.get(index);
                                JSONObject row = new JSONObject()
                                        .put("day", line.day.toString())
                                        .put("correct", line.correctCount())
                                        .put("wrong", line.wrongCount())
                                        .put("reviewAdded", line.reviewAddedCount());
                                Object usageMillis;
                                // A missing snapshot, a usage list shorter than the history, or a
                                // null entry all give JSON null for that day's usageMillis.
                                if (usage == null
                                        || (usageMillis = (Long) CollectionsKt.getOrNull(usage.getDailyMillis(), index)) == null) {
                                    usageMillis = JSONObject.NULL;
                                }
                                rows.add(row.put("usageMillis", usageMillis));
                            }
                            JSONObject statsJson = new JSONObject().put("days", new JSONArray(rows));
                            Object limitMillis;
                            if (usage == null || (limitMillis = usage.getTodayLimitMillis()) == null) {
                                limitMillis = JSONObject.NULL;
                            }
                            // todayBank summarizes the last day in the history list, and
                            // limitMillis is null when usage or its limit is missing.
                            immediateResult = new Pair<>(200, statsJson
                                    .put("limitMillis", limitMillis)
                                    .put("usageAvailable", usage != null)
                                    .put("todayBank", store.dayProgressSummary(((DailyAnswers) CollectionsKt.last(dailyAnswerList)).day))
                                    .toString());
                        } else if (Intrinsics.areEqual(path, "/api/study-reports")
                                && Arrays.asList("GET", "POST").contains(method)) {
                            JSONObject studyRequest = Intrinsics.areEqual(method, "POST")
                                    ? new JSONObject(new String(body, StandardCharsets.UTF_8))
                                    : null;
                            // Enabling study analysis must be the only field and first passes an
                            // AI check with an empty config. For example, {"enabled":true} is
                            // checked, while {"enabled":false} or a GET goes straight to
                            // aiConfigHandler.
                            if (studyRequest != null && Intrinsics.areEqual(studyRequest.opt("enabled"), Boolean.TRUE)) {
                                if (studyRequest.length() != 1) throw new IllegalArgumentException("学情分析设置无效");
                                // 开启前先检查 AI 连接
                                aiCheckValue = new JSONObject();
                                aiTurn = new JsonTaskRunner(this, studyRequest, 0);
                                immediateResult = new Pair<>(200, "");
                            } else {
                                // GET passes null to aiConfigHandler, and a POST that does not
                                // enable passes its parsed body.
                                immediateResult = new Pair<>(200, ((JSONObject) aiConfigHandler.load(studyRequest)).toString());
                            }
                        } else if (Intrinsics.areEqual(method, "GET") && path.startsWith("/api/study-images/")) {
                            // The last path segment is the image name; handleClient already
                            // required it to pass isKnownImage.
                            String name = StringsKt.substringAfterLast(path, '/', path);
                            ImageCache studyCache = store.getAnswerImages();
                            if (!studyCache.hasImage(name)) {
                                throw new IllegalArgumentException("图片不存在");
                            }
                            // Image bytes are read inside the locks and written to the socket only
                            // after they are released.
                            imageResult = new Pair<>(FilesKt.readBytes(studyCache.fileFor(name)), ImageCache.mimeTypeOf(name));
                        } else if (Intrinsics.areEqual(method, "GET") && Intrinsics.areEqual(path, "/api/settings")) {
                            immediateResult = new Pair<>(200, buildStatusJson().toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/settings")) {
                            saveSettings(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                            immediateResult = new Pair<>(200, new JSONObject().put("saved", true).toString());
                        } else if (Intrinsics.areEqual(path, "/api/manual-rules")
                                && Arrays.asList("GET", "POST").contains(method)) {
                            JSONObject rulesJson = Intrinsics.areEqual(method, "GET")
                                    ? buildRulesJson()
                                    : saveManualRules(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                            immediateResult = new Pair<>(200, rulesJson.toString());
                        } else if (Intrinsics.areEqual(method, "GET") && Intrinsics.areEqual(path, "/api/quick-modes")) {
                            JSONObject quickStatus;
                            // Taken again here, re-entrantly when route already holds it, so the
                            // three profiles and the selected mode are read as one snapshot.
                            synchronized (store) {
                                JSONObject profiles = new JSONObject();
                                for (String modeKey : Arrays.asList("play", "earn", "study")) {
                                    profiles.put(modeKey, store.settingsForMode(modeKey).toJson());
                                }
                                Object selectedMode = store.getQuickMode();
                                // With no quick mode selected, activeMode reports manual and
                                // selectedMode is JSON null.
                                quickStatus = new JSONObject()
                                        .put("activeMode", (selectedMode == null) ? "manual" : selectedMode)
                                        .put("selectedMode", (selectedMode == null) ? JSONObject.NULL : selectedMode)
                                        .put("profiles", profiles);
                            }
                            immediateResult = new Pair<>(200, quickStatus.toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/quick-modes")) {
                            JSONObject quickRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            String selectedMode = saveQuickMode(quickRequest);
                            immediateResult = new Pair<>(200, new JSONObject()
                                    .put("saved", true).put("activeMode", selectedMode).toString());
                        } else if (Intrinsics.areEqual(method, "GET")
                                && Intrinsics.areEqual(path, "/api/child-bank-access")) {
                            immediateResult = new Pair<>(200,
                                    new JSONObject().put("enabled", store.getChildBankAccessRevision() != null).toString());
                        } else if (Intrinsics.areEqual(method, "POST")
                                && Intrinsics.areEqual(path, "/api/child-bank-access")) {
                            JSONObject accessRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            // Both switching on and switching off need the PIN; enabled must be a
                            // JSON boolean and password a string.
                            if (!(accessRequest.opt("enabled") instanceof Boolean && accessRequest.opt("password") instanceof String)) {
                                throw new IllegalArgumentException("请填写管理密码");
                            }
                            if (!store.verifyPin(accessRequest.getString("password"))) {
                                throw new IllegalArgumentException(store.pinErrorMessage().toString());
                            }
                            store.setChildBankEditing(accessRequest.getBoolean("enabled"));
                            immediateResult = new Pair<>(200,
                                    new JSONObject().put("enabled", store.getChildBankAccessRevision() != null).toString());
                        } else if (Intrinsics.areEqual(path, "/api/auto-review")
                                && Arrays.asList("GET", "POST").contains(method)) {
                            // GET only reads. POST validates, stores and notifies listeners, then
                            // falls through to the shared read below.
                            if (Intrinsics.areEqual(method, "POST")) {
                                JSONObject reviewRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                                if (!(reviewRequest.opt("enabled") instanceof Boolean)) {
                                    throw new IllegalArgumentException("开关状态无效");
                                }
                                int reanswerLimit;
                                if (reviewRequest.has("reanswerLimit")) {
                                    Object limitValue = reviewRequest.opt("reanswerLimit");
                                    boolean validLimit = false;
                                    // Only an Integer 1, 2 or 3 is accepted; 2.0, "2", 0 and 4 all
                                    // fail, and an absent field keeps the stored limit.
                                    if (limitValue instanceof Integer) {
                                        int requested = ((Number) limitValue).intValue();
                                        validLimit = 1 <= requested && requested < 4;
                                    }
                                    if (!validLimit) {
                                        throw new IllegalArgumentException("可再答次数须为 1 至 3 次");
                                    }
                                    reanswerLimit = ((Number) limitValue).intValue();
                                } else {
                                    reanswerLimit = store.getReanswerLimit();
                                }
                                store.setReanswerPolicy(reanswerLimit, reviewRequest.getBoolean("enabled"));
                                {
                                    Function0 changeCallback = ServiceRegistry.getChangeListener();
                                    if (changeCallback != null) changeCallback.invoke();
                                }
                            }
                            immediateResult = new Pair<>(200,
                                    new JSONObject().put("enabled", store.isAutoReviewMistakes())
                                            .put("reanswerLimit", store.getReanswerLimit())
                                            .toString());
                        } else if (Intrinsics.areEqual(method, "GET") && Intrinsics.areEqual(path, "/api/ai")) {
                            // queryProvider comes from a ?provider= query. Under a deferredKey the
                            // key field is removed from the reply.
                            JSONObject aiStatusJson = (JSONObject) settingsHandler.load(queryProvider);
                            if (deferredKey != null) aiStatusJson.remove("key");
                            immediateResult = new Pair<>(200, aiStatusJson.toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/ai")) {
                            JSONObject aiRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            // Collects which toggles are present and whether any model field is
                            // present; these two facts drive validation and the check below.
                            List<String> toggleKeys = new ArrayList<>();
                            for (String key : Arrays.asList("guidanceEnabled", "studyEnabled")) {
                                if (aiRequest.has(key)) toggleKeys.add(key);
                            }
                            List<String> modelKeys = Arrays.asList("provider", "model", "key");
                            boolean modelUpdate = false;
                            for (String key : modelKeys) {
                                if (aiRequest.has(key)) {
                                    modelUpdate = true;
                                    break;
                                }
                            }
                            if (aiRequest.has("guidanceOnly")) {
                                // guidanceOnly must be the sole field and a JSON boolean.
                                if (!(aiRequest.length() == 1 && aiRequest.opt("guidanceOnly") instanceof Boolean)) {
                                    throw new IllegalArgumentException("AI伴学设置无效");
                                }
                            } else {
                                // A model update must send provider, model and key as strings,
                                // plus any toggles as booleans, and nothing else.
                                // {"studyEnabled":true,"provider":"p","model":"m","key":"k"} has
                                // 1+3=4 fields and passes. {"model":"m"} has 1 field against 3
                                // expected, and {} matches nothing; both fail.
                                boolean expectedKeys = (modelUpdate || !toggleKeys.isEmpty())
                                        && aiRequest.length() == toggleKeys.size() + (modelUpdate ? modelKeys.size() : 0);
                                if (expectedKeys) {
                                    for (String key : toggleKeys) {
                                        if (!(aiRequest.opt(key) instanceof Boolean)) {
                                            expectedKeys = false;
                                            break;
                                        }
                                    }
                                }
                                if (expectedKeys && modelUpdate) {
                                    for (String key : modelKeys) {
                                        if (!(aiRequest.opt(key) instanceof String)) {
                                            expectedKeys = false;
                                            break;
                                        }
                                    }
                                }
                                if (!expectedKeys) throw new IllegalArgumentException("AI 设置无效");
                            }
                            JsonTaskRunner updateAi = new JsonTaskRunner(this, aiRequest, 1);
                            // 仅在开启某项功能或只改伴学设置时先检查连接
                            boolean shouldCheck = Intrinsics.areEqual(aiRequest.opt("guidanceOnly"), Boolean.TRUE);
                            // Turning any toggle on, or guidanceOnly true, needs a passing
                            // connection check. Turning toggles off or changing only the model
                            // applies at once, inside the locks.
                            if (!shouldCheck) {
                                for (String key : toggleKeys) {
                                    if (aiRequest.getBoolean(key)) {
                                        shouldCheck = true;
                                        break;
                                    }
                                }
                            }
                            if (!shouldCheck) {
                                immediateResult = new Pair<>(200, updateAi.invoke());
                            } else {
                                // The check uses the newly sent model settings when present,
                                // otherwise an empty object so the saved model is tested.
                                JSONObject checkRequest = new JSONObject();
                                if (modelUpdate) {
                                    for (String key : modelKeys) checkRequest.put(key, aiRequest.getString(key));
                                }
                                aiCheckValue = checkRequest;
                                aiTurn = updateAi;
                                immediateResult = new Pair<>(200, "");
                            }
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/ai-test")) {
                            // The body goes to aiChecker unchanged, and the reply is only the ok
                            // flag.
                            aiCheckValue = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            immediateResult = new Pair<>(200, "");
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/bank-ai-check")) {
                            JSONObject bankRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            // Only an empty body is accepted, so this always tests the saved
                            // model; an unconfigured model answers without running a check.
                            if (bankRequest.length() != 0) throw new IllegalArgumentException("题库连接检查只使用手机已保存的模型");
                            if (!((Boolean) aiConfigured.invoke())) {
                                immediateResult = new Pair<>(200, new JSONObject().put("configured", false).put("ok", false).toString());
                            } else {
                                aiCheckValue = new JSONObject();
                                immediateResult = new Pair<>(200, "");
                            }
                        } else if (Intrinsics.areEqual(method, "GET") && Intrinsics.areEqual(path, "/api/permissions")) {
                            immediateResult = new Pair<>(200, ((JSONObject) reviewProvider.invoke()).toString());
                        } else if (Intrinsics.areEqual(method, "GET") && Intrinsics.areEqual(path, "/api/control")) {
                            immediateResult = new Pair<>(200, ((JSONObject) controlProvider.invoke()).toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/control")) {
                            JSONObject controlRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            // enabled must be present and a JSON boolean before either direction
                            // is taken.
                            if (!(controlRequest.has("enabled") && controlRequest.get("enabled") instanceof Boolean)) {
                                throw new IllegalArgumentException("管控操作无效");
                            }
                            if (controlRequest.getBoolean("enabled")) {
                                // 开启管控在锁外执行
                                explicitStatusRead = true;
                                immediateResult = new Pair<>(200, "");
                            } else {
                                // Turning control off needs the PIN and runs inside the locks;
                                // turning it on was deferred above.
                                if (!store.verifyPin(controlRequest.optString("password"))) {
                                    throw new IllegalArgumentException(store.pinErrorMessage().toString());
                                }
                                immediateResult = new Pair<>(200, ((JSONObject) controlHandler.load(Boolean.FALSE)).toString());
                            }
                        } else if (Intrinsics.areEqual(method, "GET") && Intrinsics.areEqual(path, "/api/apps")) {
                            immediateResult = new Pair<>(200, ((JSONObject) appsProvider.invoke()).toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/apps")) {
                            appsStore.invoke(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                            // count is the stored package list size read after appsStore has run.
                            immediateResult = new Pair<>(200, new JSONObject().put("saved", true).put("count", store.getPackages().size()).toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/password")) {
                            JSONObject passwordRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            // changePin receives both passwords, and the reply sets loginRequired
                            // so the page logs in again.
                            store.changePin(
                                    passwordRequest.getString("oldPassword"),
                                    passwordRequest.getString("newPassword"));
                            immediateResult = new Pair<>(200, new JSONObject().put("saved", true).put("loginRequired", true).toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/reset-total")) {
                            store.captureUsage();
                            immediateResult = new Pair<>(200, new JSONObject().put("saved", true).toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/clear-penalty")) {
                            store.updateState(new MappingFunction(12));
                            immediateResult = new Pair<>(200, new JSONObject().put("saved", true).toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/extend-total")) {
                            JSONObject extensionRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            // minutes must be an int for getInt; the reply reports the millis
                            // extendPause returns as granted.
                            long grantedMillis = store.extendPause(extensionRequest.getInt("minutes"));
                            {
                                Function0 changeCallback = ServiceRegistry.getChangeListener();
                                if (changeCallback != null) changeCallback.invoke();
                            }
                            immediateResult = new Pair<>(200, new JSONObject().put("saved", true).put("grantedMillis", grantedMillis).toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/pause-managed")) {
                            JSONObject pauseRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            store.pauseFor(pauseRequest.getInt("minutes"));
                            {
                                Function0 changeCallback = ServiceRegistry.getChangeListener();
                                if (changeCallback != null) changeCallback.invoke();
                            }
                            immediateResult = new Pair<>(200, new JSONObject().put("saved", true).toString());
                        } else if (Intrinsics.areEqual(method, "POST") && Intrinsics.areEqual(path, "/api/images")) {
                            JSONObject imageRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            String imageData = imageRequest.getString("data");
                            // The limit is on base64 text: 2,800,000 characters decode to at most
                            // 2,100,000 bytes, well under the 4 MiB body cap.
                            if (imageData.length() > 2_800_000) throw new IllegalArgumentException("图片超过大小限制");
                            ImageCache questionImages = store.questionImages;
                            // Invalid base64 makes the decoder throw IllegalArgumentException,
                            // which ends as a 400.
                            byte[] imageBytes = Base64.getDecoder().decode(imageData);
                            // The decoded bytes are staged in the question image cache, and the
                            // name it returns is sent back.
                            String imageName = questionImages.stageImage(imageBytes);
                            immediateResult = new Pair<>(200, new JSONObject().put("image", imageName).toString());
                        } else if (Intrinsics.areEqual(method, "GET") && path.startsWith("/api/images/")) {
                            String name = StringsKt.substringAfterLast(path, '/', path);
                            // Unknown names fail before any file is read.
                            if (!store.questionImages.hasImage(name)) throw new IllegalArgumentException("图片不存在");
                            byte[] imageBytes = FilesKt.readBytes(store.questionImages.fileFor(name));
                            imageResult = new Pair<>(imageBytes, ImageCache.mimeTypeOf(name));
                        } else {
                            // Allowed paths with an unsupported method land here as 405.
                            immediateResult = new Pair<>(405, new JSONObject().put("error", "不支持的操作").toString());
                        }
                    } else {
                        // A missing or stale token gets the reauthenticate 401.
                        immediateResult = new Pair<>(401, sessionExpiredBody());
                    }
                }
            }
            // Phase two starts here with no monitor held; an image wins over every other holder.
            if (imageResult != null) {
                return new ApiReply(200, null, imageResult, 2);
            }
            if (aiCheckValue != null) {
                // 连接检查可能较慢，在锁外进行
                boolean passed = (Boolean) ((aiTurn != null) ? aiTester : aiChecker).invoke(aiCheckValue);
                Pair checkResult;
                // There are three outcomes. The bank check reports configured and ok, and a plain
                // test reports ok. A gated update fails with 400, or re-validates before running
                // when the check passes.
                if (Intrinsics.areEqual(path, "/api/bank-ai-check")) {
                    checkResult = new Pair<>(200, new JSONObject().put("configured", true).put("ok", passed).toString());
                } else if (aiTurn == null) {
                    checkResult = new Pair<>(200, new JSONObject().put("ok", passed).toString());
                } else if (!passed) {
                    checkResult = new Pair<>(400, new JSONObject().put("error", "连不上 AI。请确认孩子手机能上网，再检查所选服务商、模型名称、密钥和余额。").toString());
                } else {
                    // The session may have ended or the token been replaced during the slow check,
                    // so running and authorization are checked again under lock before the update
                    // commits.
                    synchronized (lock) {
                        if (running.get() && ((deferredKey != null)
                                ? ((Boolean) deferredHandler.invoke(deferredKey)).booleanValue()
                                : session.isAuthorized(authority, store.getAuthRevision(), authorization))) {
                            checkResult = new Pair<>(200, aiTurn.invoke());
                        } else {
                            checkResult = new Pair<>(401, sessionExpiredBody());
                        }
                    }
                }
                return new ApiReply(((Number) checkResult.getFirst()).intValue(), (String) checkResult.getSecond(), null, 4);
            }
            if (persistedSave != null) {
                // jsonHandler receives the account request and the revision captured under lock;
                // its JSON is the reply.
                String persisted = ((JSONObject) jsonHandler.invoke(persistedSave.getFirst(), persistedSave.getSecond())).toString();
                return new ApiReply(200, persisted, null, 4);
            }
            if (explicitStatusRead) {
                // Enabling control runs outside the locks, through contentStore when a deferredKey
                // is present.
                String content = ((JSONObject) ((deferredKey == null)
                        ? controlHandler.load(Boolean.TRUE)
                        : contentStore.invoke(deferredKey))).toString();
                return new ApiReply(200, content, null, 4);
            }
            if (catalogRequest != null) {
                // The lookup runs unlocked. Its result is released only if the token, running flag
                // and delegated authorization still hold afterwards; otherwise a 401 is returned.
                JSONObject catalogResult = (JSONObject) directoryHandler.invoke(catalogRequest);
                Pair catalogReply;
                synchronized (lock) {
                    boolean authorizedNow = session.isAuthorized(
                            authority, (parentAuth == null) ? Long.valueOf(store.getAuthRevision()) : null, authorization);
                    if (running.get() && authorizedNow && (parentAuth == null || isAuthorized())) {
                        catalogReply = new Pair<>(200, catalogResult.toString());
                    } else {
                        catalogReply = new Pair<>(401, sessionExpiredBody());
                    }
                }
                // Topic hints are stored only after a successful directory lookup that is not
                // cache-only; a failure while storing does not change the reply.
                if (((Number) catalogReply.getFirst()).intValue() == 200
                        && Intrinsics.areEqual(catalogRequest.optString("op"), "directory")
                        && !catalogRequest.optBoolean("catalogCacheOnly")) {
                    try {
                        store.attachCatalogTopicHints(catalogResult);
                    } catch (Throwable persistError) {
                        // 目录缓存写入失败只记录，不影响响应
                        androidx.lifecycle.o0_2.n(new Object[0]);
                    }
                }
                return new ApiReply(((Number) catalogReply.getFirst()).intValue(), (String) catalogReply.getSecond(), null, 4);
            }
            // Every remaining branch set immediateResult, so its status and body are returned
            // as-is.
            return new ApiReply(((Number) immediateResult.getFirst()).intValue(), (String) immediateResult.getSecond(), null, 4);
        } catch (Throwable error) {
            // Rethrows the original throwable, checked or not, so handleClient's catch clauses see
            // its real type.
            throw sneakyThrow(error);
        }
    }

    @Override
    public final void close() {
        // Only the first call proceeds. It closes the listener, then each client socket, ignoring
        // errors, and shuts the pool down; shutdown lets queued tasks run but accepts no new ones.
        if (!running.getAndSet(false)) return;
        try {
            ServerSocket listener = this.serverSocket;
            if (listener != null) listener.close();
        } catch (Throwable closeError) {
            // 关闭时的错误可忽略
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (Throwable closeError) {
                // 关闭时的错误可忽略
            }
        }
        clients.clear();
        workers.shutdown();
    }

    /**
     * Reads one request and writes at most one response. Header size, Host, Origin,
     * Transfer-Encoding, Content-Length, query, path allow-list and content type are all checked
     * before the body is read, so a rejected request never makes the server buffer up to 4 MiB.
     */
    public final void handleClient(Socket client) {
        try {
            // A 15-second read timeout bounds slow clients; if it cannot be set the method returns
            // without reading.
            client.setSoTimeout(15_000);
        } catch (IOException timeoutError) {
            return;
        }
        try {
            InputStream inputStream = client.getInputStream();
            BufferedInputStream input;
            // An already buffered stream is reused; otherwise an 8192-byte buffer is added.
            if (inputStream instanceof BufferedInputStream) {
                input = (BufferedInputStream) inputStream;
            } else {
                input = new BufferedInputStream(inputStream, 8192);
            }
            // One counter spans the request line and every header line.
            Ref.IntRef headerBytes = new Ref.IntRef();
            String requestLine = readLine(input, headerBytes);
            // Needs exactly three single-space-separated parts, so a double space or a missing
            // version fails; only HTTP/1.1 is accepted.
            List<String> requestParts = StringsKt.split(requestLine, new char[]{' '}, false, 0);
            if (requestParts.size() != 3 || !Intrinsics.areEqual(requestParts.get(2), "HTTP/1.1")) {
                throw new IllegalArgumentException("请求无效");
            }
            LinkedHashMap<String, String> requestHeaders = new LinkedHashMap<>();
            while (true) {
                String line = readLine(input, headerBytes);
                // An empty line ends the headers; the checks below run once after it.
                if (line.length() != 0) {
                    int colon = line.indexOf(':');
                    if (colon <= 0) {
                        throw new IllegalArgumentException("请求头无效");
                    }
                    // Names are lower-cased, so lookups ignore case and a repeated name is
                    // rejected even in a different case.
                    String headerName = line.substring(0, colon).toLowerCase(Locale.ROOT);
                    if (requestHeaders.containsKey(headerName)) {
                        throw new IllegalArgumentException("重复请求头");
                    }
                    String headerValue = line.substring(colon + 1);
                    // Values are stored with surrounding whitespace trimmed.
                    requestHeaders.put(headerName, StringsKt.trim((CharSequence) headerValue).toString());
                    continue;
                }
                String hostHeader = requestHeaders.get("host");
                if (hostHeader == null || !StringsKt.equals(hostHeader, authority, true)) {
                    throw new IllegalArgumentException("访问地址不匹配，请使用孩子手机显示的地址");
                }
                // Origin is optional, but when sent it must match origin exactly.
                if (requestHeaders.get("origin") != null
                        && !Intrinsics.areEqual(requestHeaders.get("origin"), origin)) {
                    throw new IllegalArgumentException("不允许跨站访问");
                }
                // Any Transfer-Encoding is refused, so Content-Length alone frames the body.
                if (requestHeaders.containsKey("transfer-encoding")) {
                    throw new IllegalArgumentException("不支持的传输方式");
                }
                String contentLength = requestHeaders.get("content-length");
                // 无法解析的 Content-Length 按空内容处理
                int contentLengthBytes;
                Integer parsedLength;
                if (contentLength != null && (parsedLength = StringsKt.toIntOrNull(contentLength)) != null) {
                    contentLengthBytes = parsedLength;
                } else {
                    contentLengthBytes = 0;
                }
                // The body may be 0 to 4,194,304 bytes (4 MiB); 4,194,305 or more, or a negative
                // length, is refused.
                if (contentLengthBytes < 0 || contentLengthBytes >= 4194305) {
                    throw new IllegalArgumentException("内容过大");
                }
                String method = requestParts.get(0);
                String pathWithQuery = requestParts.get(1);
                // The path is everything before the first ?, and the query everything after it.
                String path = StringsKt.substringBefore(pathWithQuery, '?', pathWithQuery);
                String query = StringsKt.substringAfter(pathWithQuery, '?', "");
                // 只有 GET /api/ai 接受 provider 查询参数
                String providerQuery = (query.length() > 0
                        && Intrinsics.areEqual(path, "/api/ai")
                        && Intrinsics.areEqual(method, "GET"))
                        ? query
                        : null;
                String queryProvider;
                if (providerQuery != null) {
                    // The provider query must be exactly one parameter, "provider=<value>". The
                    // decoded value must be in AiProviderConfig.PROVIDERS.
                    if (!providerQuery.startsWith("provider=")
                            || StringsKt.contains(providerQuery, '&', false)) {
                        throw new IllegalArgumentException("服务商格式无效");
                    }
                    // The value is URL-decoded as UTF-8, so %-escapes and + are decoded before the
                    // PROVIDERS check.
                    queryProvider = URLDecoder.decode(
                            StringsKt.substringAfter(providerQuery, "provider=", providerQuery),
                            "UTF-8");
                    if (!AiProviderConfig.PROVIDERS.contains(queryProvider)) {
                        throw new IllegalArgumentException("请选择服务商");
                    }
                } else {
                    queryProvider = null;
                }
                // Once the provider parameter is consumed, or when the query is empty, nothing
                // remains for date parsing.
                if (query.length() <= 0 || queryProvider != null) {
                    query = null;
                }
                // 其余查询只允许题库和错题接口的 day=YYYY-MM-DD
                LocalDate requestedDate = null;
                if (query != null) {
                    boolean datedRoute = Arrays.asList("/api/bank", "/api/bank/clear", "/api/mistakes").contains(path);
                    boolean strictDate = datedRoute
                            && Pattern.compile("day=[0-9]{4}-[0-9]{2}-[0-9]{2}").matcher(query).matches();
                    if (!strictDate) {
                        throw new IllegalArgumentException("日期格式无效");
                    }
                    requestedDate = LocalDate.parse(StringsKt.substringAfter(query, "day=", query));
                }
                // The home page differs by mode. Without childId and parentAuth, an entryAuth
                // server adds a class to the html tag and fills the empty script tag with a
                // bundled asset; delegated editors get LanPages.injectLocalEditorScripts.
                if (Intrinsics.areEqual(path, "/") && Intrinsics.areEqual(method, "GET")) {
                    String homePage = (this.childId == null && this.parentAuth == null)
                            ? ((this.entryAuth != null)
                            ? indexHtml
                            .replace("<html lang=\"zh-CN\">", "<html lang=\"zh-CN\" class=\"lan-management\">")
                            .replace("<script></script>", "<script src=\"/assets/forge.min.js\"></script>")
                            : indexHtml)
                            : LanPages.injectLocalEditorScripts(indexHtml, this.childId != null);
                    // Mask 16: HTML with no cookie, never frameable.
                    sendText(this, client, 200, homePage, null, 16);
                    return;
                }
                Pair<String, String> generatedFile = ASSETS.get(path);
                // Assets are served before the API allow-lists and the account check, so they need
                // no token or cookie; non-GET requests to these paths fall through and are refused
                // below.
                if (generatedFile != null && Intrinsics.areEqual(method, "GET")) {
                    // 只有选题页允许同源嵌入
                    boolean choosePickerMode = Intrinsics.areEqual(path, "/assets/lorrevel-picker.html");
                    // Mask 32 drops the cookie; only the picker page may be framed by the same
                    // origin.
                    sendResponse(this, client, 200,
                            (byte[]) assetTransform.load(generatedFile.getFirst()), generatedFile.getSecond(),
                            choosePickerMode, null, 32);
                    return;
                }
                // A path in the first list is never treated as in the second, so hasLocalApi is
                // true only for paths unique to the second list.
                boolean localEditorApi = Arrays.asList("/api/login",
                        "/api/session",
                        "/api/bank",
                        "/api/settings",
                        "/api/apps",
                        "/api/password",
                        "/api/images",
                        "/api/reset-total",
                        "/api/clear-penalty",
                        "/api/extend-total",
                        "/api/pause-managed",
                        "/api/mistakes",
                        "/api/bank/clear",
                        "/api/mistakes/clear",
                        "/api/stats",
                        "/api/control",
                        "/api/ai",
                        "/api/ai-test",
                        "/api/quick-modes",
                        "/api/child-bank-access").contains(path);
                boolean hasLocalApi = !localEditorApi && Arrays.asList("/api/entry",
                        "/api/contact",
                        "/api/account-flow",
                        "/api/auto-review",
                        "/api/study-reports",
                        "/api/manual-rules",
                        "/api/permissions",
                        "/api/bank-ai-check",
                        "/api/question-catalog",
                        "/api/bank/catalog-dates",
                        "/api/mistakes/dates").contains(path);
                // Any path outside the two lists is refused before the body is read. The one
                // exception is an image route whose last segment passes isKnownImage; that
                // segment is the name route later reads from the image stores.
                if (!localEditorApi && !hasLocalApi) {
                    boolean validImage = (path.startsWith("/api/images/") || path.startsWith("/api/study-images/"))
                            && LorreVelHelper.isKnownImage(StringsKt.substringAfterLast(path, '/', path));
                    if (!validImage) throw new IllegalArgumentException("地址不存在");
                }
                // POST bodies must declare a JSON type; any value starting with application/json
                // passes, including charset parameters.
                if (Intrinsics.areEqual(method, "POST")) {
                    String contentType = requestHeaders.get("content-type");
                    if (contentType == null || !contentType.startsWith("application/json")) {
                        throw new IllegalArgumentException("请提交 JSON 数据");
                    }
                }
                // Reads exactly contentLengthBytes, looping over short reads; EOF before that is
                // an error, and bytes past the declared length are never read.
                byte[] requestBody = new byte[contentLengthBytes];
                int totalBytes = 0;
                while (totalBytes < contentLengthBytes) {
                    int bytesRead = input.read(requestBody, totalBytes, contentLengthBytes - totalBytes);
                    if (bytesRead <= 0) throw new IllegalArgumentException("请求中断");
                    totalBytes += bytesRead;
                }
                ParentAccountManager2 entryHandler = entryAuth;
                // With entryAuth, /api/entry is handled here without a token: GET returns a
                // challenge for the current cookie, and POST runs one op.
                if (entryHandler != null && Intrinsics.areEqual(path, "/api/entry")) {
                    String maintainedCookie = requestHeaders.get("cookie");
                    Pair result;
                    if (Intrinsics.areEqual(method, "GET")) {
                        result = new Pair<>(entryHandler.createChallenge(maintainedCookie), null);
                    } else {
                        if (!Intrinsics.areEqual(method, "POST")) {
                            throw new IllegalArgumentException("请求方式无效");
                        }
                        JSONObject entry = new JSONObject(new String(requestBody, StandardCharsets.UTF_8));
                        String entryStep = entry.getString("op");
                        switch (entryStep) {
                            case "pin": {
                                // 未登录家长账号时不进入 PIN 校验
                                if (entryHandler.validSessionFamily(maintainedCookie) == null) {
                                    throw new IllegalStateException("请先登录家长账号");
                                }
                                // verifyProof turns the pin op's payload into the value checked as
                                // the PIN; the check and token creation share the lock, so they do
                                // not interleave with route.
                                String accountProof = entryHandler.verifyProof("pin", entry);
                                String token;
                                synchronized (lock) {
                                    if (!store.verifyPin(accountProof)) {
                                        throw new IllegalArgumentException(store.pinErrorMessage().toString());
                                    }
                                    token = createToken();
                                }
                                result = new Pair<>(new JSONObject().put("token", token), null);
                                break;
                            }
                            case "account": {
                                JSONObject accountBody = new JSONObject().put("remembered", true);
                                String phone = entry.getString("phone");
                                // The value from loginAndIssueCookie becomes the Set-Cookie
                                // header, and mask 8 below keeps it.
                                result = new Pair<>(accountBody, entryHandler.loginAndIssueCookie(
                                        phone,
                                        entryHandler.verifyProof("account", entry)));
                                break;
                            }
                            case "logout": {
                                // Logout clears the token only when the caller presents the
                                // current one, then ends the account session and expires the
                                // cookie with Max-Age=0.
                                if (session.isAuthorized(authority,
                                        store.getAuthRevision(),
                                        requestHeaders.get("authorization"))) {
                                    session.clearToken();
                                }
                                JSONObject logoutBody = new JSONObject().put("remembered", false);
                                entryHandler.logout(maintainedCookie);
                                result = new Pair<>(logoutBody, "lorrevel_lan_parent=; Path=/api; HttpOnly; SameSite=Strict; Max-Age=0");
                                break;
                            }
                            default:
                                // Unknown ops reach the generic catch and end as a 400 with this
                                // message.
                                throw new IllegalStateException("验证方式无效");
                        }
                    }
                    String encodedBody = ((JSONObject) result.getFirst()).toString();
                    // Mask 8: JSON, with the cookie from the result when one was set.
                    sendText(this, client, 200, encodedBody, (String) result.getSecond(), 8);
                    return;
                }
                if (entryHandler != null && Intrinsics.areEqual(path, "/api/login")) {
                    // 启用家长账号后，管理密码只能通过 /api/entry 校验
                    String encodedBody = new JSONObject().put(
                            "error", "请验证家长账号和管理密码").toString();
                    // Mask 24: JSON without a cookie.
                    sendText(this, client, 403, encodedBody, null, 24);
                    return;
                }
                if (entryHandler != null && entryHandler.validSessionFamily(requestHeaders.get("cookie")) == null) {
                    // 没有账号会话时只放行找回流程
                    boolean recoveryStep = Intrinsics.areEqual(path, "/api/account-flow")
                            && Intrinsics.areEqual(method, "POST")
                            && Intrinsics.areEqual(
                            new JSONObject(new String(requestBody, StandardCharsets.UTF_8)).optString("purpose"),
                            "recover");
                    // Requests without an account session, other than recovery, get the
                    // expired-session 401 before reaching route.
                    if (!recoveryStep) {
                        sendText(this, client, 401, sessionExpiredBody(), null, 24);
                        return;
                    }
                }
                // /api/contact is handled only with entryAuth; it needs both a current token and
                // the account cookie handed to requestWithAccount.
                if (entryHandler != null && Intrinsics.areEqual(path, "/api/contact")
                        && Intrinsics.areEqual(method, "POST")) {
                    if (!session.isAuthorized(authority, store.getAuthRevision(), requestHeaders.get("authorization"))) {
                        sendText(this, client, 401, sessionExpiredBody(), null, 24);
                        return;
                    }
                    String encodedBody = entryHandler.requestWithAccount(requestHeaders.get("cookie"),
                            new JSONObject(new String(requestBody, StandardCharsets.UTF_8))).toString();
                    sendText(this, client, 200, encodedBody, null, 24);
                    return;
                }
                // Everything else goes through route with the raw Authorization header, the parsed
                // date and the provider.
                ApiReply dispatchReply = dispatch(this, method, path, requestBody,
                        requestHeaders.get("authorization"), requestedDate, queryProvider);
                // An image reply carries bytes and a type; any other reply is JSON text.
                Pair reply = dispatchReply.getImage();
                if (reply == null) {
                    sendText(this, client, dispatchReply.label, dispatchReply.getContent(), null, 24);
                    return;
                }
                // Mask 48: images are never frameable and set no cookie.
                sendResponse(this, client, dispatchReply.label, (byte[]) reply.getFirst(), (String) reply.getSecond(),
                        false, null, 48);
                return;
            }
        } catch (IllegalAppStateException error) {
            // Errors map to statuses: IllegalAppStateException 409, StateCheckException 404,
            // ParentLoginRequiredException 401 with code account_login_required, any other
            // Exception 400. Failures while sending are ignored because the socket is already
            // unusable.
            try {
                String encodedBody = new JSONObject().put("error", error.getMessage()).toString();
                sendText(this, client, 409, encodedBody, null, 24);
            } catch (Throwable sendError) {
                // 连接已不可用
            }
        } catch (StateCheckException error) {
            try {
                String encodedBody = new JSONObject().put("error", error.getMessage()).toString();
                sendText(this, client, 404, encodedBody, null, 24);
            } catch (Throwable sendError) {
                // 连接已不可用
            }
        } catch (ParentLoginRequiredException error) {
            try {
                String encodedBody = new JSONObject().put("code", "account_login_required")
                        .put("error", "请先在自律宝登录家长账号，再继续选题").toString();
                sendText(this, client, 401, encodedBody, null, 24);
            } catch (Throwable sendError) {
                // 连接已不可用
            }
        } catch (Exception error) {
            try {
                String message = error.getMessage();
                // A null message falls back to a fixed text, so the body always carries an error
                // string.
                String encodedBody = new JSONObject().put("error", (message == null) ? "操作失败" : message).toString();
                sendText(this, client, 400, encodedBody, null, 24);
            } catch (Throwable sendError) {
                // 连接已不可用
            }
        }
    }

    /**
     * True only for delegated editors: parentAuth must exist and return true. With a childId, the
     * store's child access value must also equal that id, so switching or revoking child access
     * fails the next check.
     */
    public final boolean isAuthorized() {
        Function0 auth = this.parentAuth;
        if (auth == null || !((Boolean) auth.invoke())) return false;
        if (childId == null) return true;
        // 绑定的孩子必须仍是开放编辑权限的那一个
        Long boundChildId = store.getChildBankAccessRevision();
        return boundChildId != null && boundChildId.longValue() == childId.longValue();
    }

    /**
     * Issues a token only for a live loopback listener whose delegated authorization holds;
     * otherwise it throws IllegalStateException.
     */
    public final String localToken() throws IOException {
        synchronized (lock) {
            ServerSocket listener = this.serverSocket;
            if (listener != null) {
                InetAddress inetAddress = listener.getInetAddress();
                if (inetAddress != null && inetAddress.isLoopbackAddress() && running.get() && isAuthorized()) {
                    return createToken();
                }
            }
            throw new IllegalStateException("Check failed.");
        }
    }

    // 生成新的管理令牌，并绑定当前地址和授权版本
    public final String createToken() throws IOException {
        // Clears bankSaver's sessions first. It then fills 32 random bytes from the holder's
        // random source and stores the encoded token, authority and current auth revision (in
        // expiresAt) under the holder's monitor, replacing any earlier token.
        bankSaver.sessions.clear();
        AuthTokenHolder adminSession = this.session;
        String boundAuthority = this.authority;
        long revision = store.getAuthRevision();
        String token;
        synchronized (adminSession) {
            byte[] bytes = new byte[32];
            adminSession.random.nextBytes(bytes);
            token = adminSession.token = d1.j_2.h0(bytes, new TextMapper(27));
            adminSession.authority = boundAuthority;
            adminSession.expiresAt = revision;
        }
        return token;
    }

    /**
     * Method limits for delegated editors, checked in order. GET /api/settings passes only without
     * childId, and POST /api/bank passes through the exact SCOPED_PREFIXES match. GET /api/stats
     * fails and becomes a 405, and POST /api/bank/clear passes only without childId.
     */
    public final boolean isMethodAllowed(String path, String method) {
        if (Intrinsics.areEqual(path, "/api/settings")) {
            return (this.childId == null) && Intrinsics.areEqual(method, "GET");
        }
        if (Intrinsics.areEqual(path, "/api/bank-ai-check")) {
            return Intrinsics.areEqual(method, "POST");
        }
        if (Intrinsics.areEqual(path, "/api/question-catalog")) {
            return Intrinsics.areEqual(method, "POST");
        }
        if (!Intrinsics.areEqual(path, "/api/bank/catalog-dates")
                && !Intrinsics.areEqual(path, "/api/mistakes/dates")) {
            if (Intrinsics.areEqual(path, "/api/study-reports")
                    || path.startsWith("/api/study-images/")) {
                return Intrinsics.areEqual(method, "GET");
            }
            if (Intrinsics.areEqual(path, "/api/bank/clear") || Intrinsics.areEqual(path, "/api/mistakes/clear")) {
                return Intrinsics.areEqual(method, "POST") && (this.childId == null);
            }
            if (path.startsWith("/api/images/")) {
                return Intrinsics.areEqual(method, "GET");
            }
            // Fallback: exact membership allows any method; every other path, such as /api/apps,
            // is refused.
            return SCOPED_PREFIXES.contains(path);
        }
        return Intrinsics.areEqual(method, "GET");
    }

    /**
     * Reads the daily form and all seven weekday forms in one store block so they form one
     * snapshot. Each weekday is keyed by its enum name, such as MONDAY, and adds custom from
     * hasDayRule.
     */
    public final JSONObject buildRulesJson() throws JSONException {
        JSONObject jSONObject;
        synchronized (store) {
            JSONObject puts = new JSONObject();
            ManualRuleForm daily = store.windowRules(null);
            JSONObject put = puts.put("daily", new JSONObject().put("settings", daily.settings.toJson()).put("windows", GateHelpers.toJsonPairs(daily.windows)));
            JSONObject weekdays = new JSONObject();
            for (DayOfWeek day : DayOfWeek.values()) {
                String name = day.name();
                ManualRuleForm settings = store.windowRules(day);
                JSONObject put2 = new JSONObject().put("settings", settings.settings.toJson()).put("windows", GateHelpers.toJsonPairs(settings.windows)).put("custom", store.hasDayRule(day));
                weekdays.put(name, put2);
            }
            jSONObject = put.put("weekdays", weekdays);
        }
        return jSONObject;
    }

    /**
     * Upload precondition passed to bankSaver. The date must be within the store's editable range,
     * and the client's revision must equal the stored one, so an outdated page cannot overwrite a
     * newer save.
     */
    public final void requireCurrentBank(long revision, LocalDate date) {
        LorreVel quizStore = this.store;
        if (!quizStore.isDayWithinRange(date)) {
            throw new IllegalArgumentException("过去日期只可查看");
        }
        if (revision != quizStore.getBankRevision(date)) {
            throw new IllegalArgumentException("该日期题库已更新，未覆盖已保存内容。请重新打开题库查看最新版本。");
        }
    }

    /**
     * A missing baseline is a 409 asking for a refresh, because the merges below need the page's
     * starting values.
     */
    public final GateSettings parseBaseline(JSONObject body) throws JSONException {
        if (!body.has("baseline")) {
            throw new IllegalAppStateException("请保留当前草稿并刷新管理页，再保存规则。");
        }
        JSONObject config = body.getJSONObject("baseline");
        return GateHelpers.settingsOf(config);
    }

    /**
     * Usage is fetched before the store block, and every other field is read inside it;
     * quotaLimitMillis becomes JSON null when quotaRemaining returns null.
     */
    public final JSONObject buildStatusJson() throws JSONException {
        UsageSnapshot live = (UsageSnapshot) usageProvider.invoke();
        JSONObject jSONObject;
        synchronized (store) {
            JSONObject put = store.settingsForMode("manual").toJson()
                    .put("roundUsed", live.roundMillis)
                    .put("totalUsed", live.totalMillis)
                    .put("activeDailyLimit", store.currentSettings().dailyLimit)
                    .put("activeMode", store.getQuickModeOrManual())
                    .put("parentPauseRemaining", store.getParentPauseRemaining());
            Object quotaLimit = store.quotaRemaining();
            jSONObject = put.put("quotaLimitMillis", (quotaLimit == null) ? JSONObject.NULL : quotaLimit)
                    .put("penaltyRemaining", store.getPenaltyRemaining())
                    .put("bankCompleted", store.isBankCompleted())
                    .put("weeklySchedule", store.buildWeeklySchedule().toJson());
        }
        return jSONObject;
    }

    public final JSONObject saveManualRules(JSONObject body) throws JSONException {
        // day names a DayOfWeek constant such as MONDAY; daily selects the shared daily rules,
        // represented by null.
        String optString = body.optString("day");
        if (Intrinsics.areEqual(optString, "daily")) {
            optString = null;
        }
        DayOfWeek dayOfWeek = optString == null ? null : DayOfWeek.valueOf(optString);
        JSONObject jSONObject = body.getJSONObject("baseline");
        ManualRuleForm parseGateConfig = GateHelpers.parseGateConfig(jSONObject);
        // followDaily true means the weekday drops its own rules, so no rules object is parsed.
        ManualRuleForm parseGateConfig2 = body.optBoolean("followDaily")
                ? null
                : GateHelpers.parseGateConfig(body.getJSONObject("rules"));
        UsageSnapshot live = (UsageSnapshot) usageProvider.invoke();
        JSONObject rulesJson;
        synchronized (this.store) {
            ManualRuleForm current = this.store.windowRules(dayOfWeek);
            // Following daily needs a weekday. If the day still has custom rules, they must equal
            // the page's baseline, which must also say custom; otherwise another editor changed
            // them and a 409 is raised.
            if (parseGateConfig2 == null) {
                if (dayOfWeek == null) {
                    throw new IllegalArgumentException("请选择星期");
                }
                if (this.store.hasDayRule(dayOfWeek)
                        && (!current.equals(parseGateConfig)
                        || !Intrinsics.areEqual(jSONObject.opt("custom"), Boolean.TRUE))) {
                    throw new IllegalAppStateException("手机或其他页面已更新这天的规则。请核对后重试。");
                }
                this.store.updateWeekRule(dayOfWeek, current, live);
            } else {
                // 时段未被本页修改时保留当前时段；否则只接受基于当前时段的修改
                List list = Intrinsics.areEqual(parseGateConfig.windows,
                        parseGateConfig2.windows) ? current.windows :
                        Intrinsics.areEqual(current.windows, parseGateConfig.windows)
                                || Intrinsics.areEqual(current.windows, parseGateConfig2.windows)
                                ? parseGateConfig2.windows :
                                null;
                // Windows examples: baseline W1, new W1, current W2 keeps W2. Baseline W1, new W2
                // with current W1 or W2 takes W2. Baseline W1, new W2, current W3 is a conflict
                // and a 409.
                if (list == null) {
                    throw new IllegalAppStateException("手机或其他页面已更新可玩时段。请核对后重试。");
                }
                // Settings are merged by RuleMerger from the current, baseline and edited values;
                // the windows come from the choice above.
                ManualRuleForm target = new ManualRuleForm(
                        RuleMerger.mergeSettings(current.settings, parseGateConfig.settings, parseGateConfig2.settings),
                        list);
                this.store.saveManualRules(dayOfWeek, current, target, live);
            }
            // The reply is rebuilt from the store after saving, inside the same monitor.
            rulesJson = this.buildRulesJson();
        }
        // Listeners are notified after the store block ends.
        MonitorFactory changeListener = (MonitorFactory) ServiceRegistry.getChangeListener();
        if (changeListener != null) {
            changeListener.invoke();
        }
        return rulesJson;
    }

    public final String saveQuickMode(JSONObject body) throws JSONException {
        // Only play, earn and study are accepted here; the manual profile is saved through
        // saveSettings.
        String mode = body.optString("mode");
        if (!Arrays.asList("play", "earn", "study").contains(mode)) {
            throw new IllegalArgumentException("未知模式");
        }
        GateSettings baseline = parseBaseline(body);
        UsageSnapshot live = (UsageSnapshot) usageProvider.invoke();
        synchronized (store) {
            // Merged from the stored mode settings, the page's baseline and the edited settings
            // built by mergeModeSettings.
            GateSettings settings = RuleMerger.mergeSettings(
                    store.settingsForMode(mode),
                    baseline,
                    mergeModeSettings(mode, baseline, body)
            );
            store.updateManualMode(mode, settings, live);
        }
        MonitorFactory changeListener = (MonitorFactory) ServiceRegistry.getChangeListener();
        if (changeListener != null) {
            changeListener.invoke();
        }
        return mode;
    }

    /**
     * Saves the manual profile and, when sent, the weekly schedule. The body is laid over baseline
     * only for keys the baseline already has, then merged with the stored settings; the schedule
     * is merged the same way against weeklyBaseline.
     */
    public final void saveSettings(JSONObject body) throws JSONException {
        GateSettings baseline = parseBaseline(body);
        WeekSchedule weeklySchedule = body.has("weeklySchedule")
                ? Dialogs.parseWeekSchedule(body.getJSONArray("weeklySchedule"))
                : null;
        WeekSchedule weeklyBaseline = body.has("weeklyBaseline")
                ? Dialogs.parseWeekSchedule(body.getJSONArray("weeklyBaseline"))
                : null;
        // A schedule without its baseline cannot be merged, so a 409 asks the page to refresh.
        if (weeklySchedule != null && weeklyBaseline == null) {
            throw new IllegalAppStateException("请保留当前草稿并刷新管理页，再保存可用时段。");
        }
        UsageSnapshot live = (UsageSnapshot) usageProvider.invoke();
        synchronized (store) {
            GateSettings settings = store.settingsForMode("manual");
            // 以基线为模板，只覆盖请求中出现的字段
            JSONObject projected = baseline.toJson();
            Iterator<String> keys = projected.keys();
            while (keys.hasNext()) {
                String keyName = keys.next();
                // Body keys the baseline lacks are ignored; for example, a body with dailyLimit
                // and an unrelated key changes only dailyLimit.
                if (body.has(keyName)) {
                    projected.put(keyName, body.get(keyName));
                }
            }
            if (!body.has("playUnlock") && body.has("requireAllCorrect")) {
                // 兼容旧字段 requireAllCorrect
                UnlockMode nextPlayUnlock = body.getBoolean("requireAllCorrect") ? UnlockMode.ALL : UnlockMode.NONE;
                projected.put("playUnlock", nextPlayUnlock.value);
            }
            // penaltyMode sent alone implies penaltyEnabled: none turns it off, and any other mode
            // turns it on.
            if (body.has("penaltyMode") && !body.has("penaltyEnabled")) {
                projected.put("penaltyEnabled",
                        !Intrinsics.areEqual(body.getString("penaltyMode"), "none"));
            }
            GateSettings target = RuleMerger.mergeSettings(
                    settings,
                    baseline,
                    GateHelpers.settingsOf(projected)
            );
            if (weeklySchedule != null && weeklyBaseline != null) {
                weeklySchedule = RuleMerger.mergeSchedule(
                        store.buildWeeklySchedule(), weeklyBaseline, weeklySchedule);
            }
            LorreVel quizStore = this.store;
            // Re-enters the store monitor already held. applyMode gets the schedule attached to
            // the current manual rules only when one was sent, and null otherwise.
            synchronized (quizStore) {
                LorreVel.applyMode(quizStore, "manual", target, live,
                        weeklySchedule != null ? LorreVel.manualRulesOf(quizStore).withSchedule(weeklySchedule) : null, 32);
            }
        }
        MonitorFactory changeListener = (MonitorFactory) ServiceRegistry.getChangeListener();
        if (changeListener != null) {
            changeListener.invoke();
        }
    }

    // 让未声明的受检异常原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is rethrown without wrapping; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
