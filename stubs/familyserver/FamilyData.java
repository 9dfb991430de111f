/*
 * Stand-in for the family server's data services, beside the account service of FamilyServer:
 * the remote bank (/api/remote-bank: pull, project, resolve, image, ack, manageReply and the
 * private bank's pbDates, pbDay, pbPatch, getImage, beginImage, putImage), the public question
 * catalog (/api/question-catalog: directory, list, search, cards, image, resolve), feedback with
 * replies (/api/feedback: feedback, hasUnreadReplies, syncReplies, getReply, readReply), analytics
 * (/api/analytics: report) and app releases (GET /api/releases/android/latest and the APK it names).
 * Everything is kept in memory for as long as the server runs. What a family member or a support
 * person would do on the website is a public method here (queueCommand, queueManage, addReply,
 * publishRelease).
 */
package familyserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FamilyData {
    /** One parent's data: what the device reported and what waits for it. */
    static final class Family {
        final JSONObject revisions = new JSONObject();
        final List<JSONObject> commands = new ArrayList<>();
        final List<JSONObject> acks = new ArrayList<>();
        final List<JSONObject> manage = new ArrayList<>();
        final List<JSONObject> manageReplies = new ArrayList<>();
        final Map<String, JSONObject> privateDays = new HashMap<>();
        final Map<String, byte[]> images = new HashMap<>();
        final List<JSONObject> feedback = new ArrayList<>();
        final LinkedHashMap<String, JSONObject> replies = new LinkedHashMap<>();
        final List<JSONObject> reports = new ArrayList<>();
        long nextSeq = 1;
        String deviceName = "";
        boolean privateEnabled;
    }

    private final FamilyServer accounts;
    private final Map<String, Family> families = new HashMap<>();
    /** The public catalog: books, each with cards. */
    private final JSONArray books = new JSONArray();
    private final Map<String, JSONObject> cards = new LinkedHashMap<>();
    private final Map<String, byte[]> catalogImages = new HashMap<>();
    private JSONObject release;
    private byte[] releaseApk;
    private long replyClock = 1;

    FamilyData(FamilyServer accounts) {
        this.accounts = accounts;
        try {
            addBook("math-1", "一年级数学", new String[][] {
                {"m1-001", "3 + 4 = ?", "6", "7", "8", "9", "B"},
                {"m1-002", "10 - 6 = ?", "2", "3", "4", "5", "C"},
                {"m1-003", "5 + 5 = ?", "10", "11", "9", "12", "A"},
            });
            addBook("chinese-1", "一年级语文", new String[][] {
                {"c1-001", "“日”字有几画？", "3", "4", "5", "6", "B"},
                {"c1-002", "下面哪个字是“水”？", "水", "火", "木", "土", "A"},
            });
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void addBook(String id, String title, String[][] rows) throws JSONException {
        JSONArray ids = new JSONArray();
        for (String[] row : rows) {
            JSONArray options = new JSONArray();
            for (int i = 2; i < 6; i++) options.put(new JSONArray().put(new JSONObject().put("type", "text").put("value", row[i])));
            JSONObject content = new JSONObject().put("catalogId", row[0])
                    .put("stem", new JSONArray().put(new JSONObject().put("type", "text").put("value", row[1])))
                    .put("options", options)
                    .put("solution", new JSONArray());
            cards.put(row[0], new JSONObject().put("id", row[0]).put("book", id).put("title", row[1])
                    .put("type", "choice").put("answer", row[6]).put("content", content));
            ids.put(row[0]);
        }
        books.put(new JSONObject().put("id", id).put("title", title).put("cards", ids));
    }

    // ── what people do on the website ───────────────────────────────────────

    /** A family member adds catalog questions to a day: the next pull hands the command over. */
    public synchronized long queueCommand(String uid, String day, String type, List<String> ids) throws JSONException {
        Family family = family(uid);
        long seq = family.nextSeq++;
        family.commands.add(new JSONObject().put("seq", seq).put("date", day).put("type", type)
                .put("ids", new JSONArray(ids)).put("id", "").put("anchor", "").put("position", ""));
        return seq;
    }

    /** The acks the device sent, in order. */
    public synchronized List<JSONObject> acks(String uid) {
        return new ArrayList<>(family(uid).acks);
    }

    /** A website session of the parent [uid] asks the device for one management operation; its token names that parent. */
    public synchronized String queueManage(String uid, String operation, String method, JSONObject payload)
            throws JSONException {
        String id = "m" + System.nanoTime();
        family(uid).manage.add(new JSONObject().put("id", id).put("token", uid)
                .put("operation", operation).put("method", method).put("payload", payload));
        return id;
    }

    public synchronized List<JSONObject> manageReplies(String uid) {
        return new ArrayList<>(family(uid).manageReplies);
    }

    /** A support person answers a parent's feedback. */
    public synchronized String addReply(String uid, String title, String text) throws JSONException {
        Family family = family(uid);
        String id = java.util.UUID.randomUUID().toString();
        replyClock++;
        family.replies.put(id, new JSONObject().put("id", id).put("title", title).put("createdAt", System.currentTimeMillis())
                .put("readAt", JSONObject.NULL).put("cursor", replyClock)
                .put("body", new JSONArray().put(new JSONObject().put("type", "text").put("text", text))));
        return id;
    }

    public synchronized List<JSONObject> feedback(String uid) {
        return new ArrayList<>(family(uid).feedback);
    }

    /** Whether the device's last pull said the private bank syncs (what the website shows). */
    public synchronized boolean privateEnabled(String uid) {
        return family(uid).privateEnabled;
    }

    public synchronized List<JSONObject> reports(String uid) {
        return new ArrayList<>(family(uid).reports);
    }

    public synchronized JSONObject privateDay(String uid, String day) {
        return family(uid).privateDays.get(day);
    }

    /**
     * Publishes a release whose APK this server also serves; the size and SHA-256 are the file's
     * own. A null APK withdraws the release (the endpoint answers 204).
     */
    public synchronized void publishRelease(long versionCode, String versionName, String packageName, byte[] apk,
            String downloadBase) throws Exception {
        if (apk == null) {
            release = null;
            releaseApk = null;
            return;
        }
        releaseApk = apk;
        release = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("notes", "修复问题，提升稳定性").put("packageName", packageName)
                .put("downloadUrl", downloadBase + "/api/releases/android/app.apk")
                .put("size", apk.length).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)));
    }

    /** The file behind the published release changes (a broken upload); the release keeps its size and SHA-256. */
    public synchronized void replaceReleaseApk(byte[] apk) {
        releaseApk = apk;
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    void handleRemoteBank(HttpExchange exchange) throws IOException {
        serve(exchange, true, (op, body, uid) -> uid == null ? null : remoteBank(op, body, family(uid)));
    }

    void handleCatalog(HttpExchange exchange) throws IOException {
        serve(exchange, true, (op, body, uid) -> catalog(op, body));
    }

    void handleFeedback(HttpExchange exchange) throws IOException {
        serve(exchange, true, (op, body, uid) -> uid == null ? null : feedback(op, body, family(uid)));
    }

    void handleAnalytics(HttpExchange exchange) throws IOException {
        serve(exchange, true, (op, body, uid) -> {
            if (uid == null) return null;
            if (!"report".equals(op)) throw new FamilyServer.Refused(404, "未知操作");
            family(uid).reports.add(body);
            return new JSONObject().put("saved", true);
        });
    }

    void handleReleases(HttpExchange exchange) throws IOException {
        byte[] bytes;
        int status;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/latest")) {
                bytes = release == null ? null : release.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/app.apk")) {
                bytes = releaseApk;
                type = "application/vnd.android.package-archive";
            } else {
                bytes = null;
            }
            status = bytes == null ? (path.endsWith("/latest") ? 204 : 404) : 200;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null) out.write(bytes);
        }
    }

    interface Operation {
        JSONObject run(String op, JSONObject body, String uid) throws Exception;
    }

    private void serve(HttpExchange exchange, boolean needsToken, Operation operation) throws IOException {
        int status;
        JSONObject reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new FamilyServer.Refused(405, "只接受 POST");
            JSONObject body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new FamilyServer.Refused(400, "请求格式不正确");
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String uid = accounts.uidFor(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
            if (needsToken && uid == null) throw new FamilyServer.Refused(401, "登录已过期，请重新登录");
            synchronized (this) {
                reply = operation.run(body.optString("op"), body, uid);
            }
            status = 200;
        } catch (FamilyServer.Refused refused) {
            status = refused.status;
            reply = errorJson(refused.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = errorJson("请求缺少字段");
        } catch (Exception e) {
            status = 500;
            reply = errorJson("服务器内部错误");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject errorJson(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private Family family(String uid) {
        return families.computeIfAbsent(uid, key -> new Family());
    }

    // ── remote bank and private bank ────────────────────────────────────────

    private JSONObject remoteBank(String op, JSONObject body, Family family) throws Exception {
        switch (op) {
            case "pull": {
                family.deviceName = body.optString("name");
                family.privateEnabled = body.optBoolean("privateEnabled");
                JSONObject reply = new JSONObject().put("revisions", new JSONObject(family.revisions.toString()));
                if (!family.commands.isEmpty()) reply.put("command", family.commands.get(0));
                if (!family.manage.isEmpty()) reply.put("manage", family.manage.remove(0));
                return reply;
            }
            case "project": {
                JSONArray changes = body.getJSONArray("changes");
                for (int i = 0; i < changes.length(); i++) {
                    JSONObject change = changes.getJSONObject(i);
                    family.revisions.put(change.getString("day"), change.getString("hash"));
                }
                return new JSONObject().put("saved", true);
            }
            case "resolve": return resolve(body);
            case "image": return catalogImage(body);
            case "ack": {
                long seq = body.getLong("seq");
                family.acks.add(body);
                family.commands.removeIf(command -> command.optLong("seq") == seq);
                String day = body.optString("date", body.optString("day"));
                if (!day.isEmpty()) family.revisions.put(day, body.optString("hash"));
                return new JSONObject().put("saved", true);
            }
            case "manageReply":
                family.manageReplies.add(body);
                return new JSONObject().put("saved", true);
            case "pbDates": {
                JSONObject dates = new JSONObject();
                String today = body.getString("today");
                for (Map.Entry<String, JSONObject> day : family.privateDays.entrySet()) {
                    if (day.getKey().compareTo(today) >= 0) dates.put(day.getKey(), day.getValue().getLong("revision"));
                }
                return new JSONObject().put("dates", dates);
            }
            case "pbDay": {
                JSONObject day = family.privateDays.get(body.getString("day"));
                return day != null ? new JSONObject(day.toString())
                        : new JSONObject().put("revision", 0).put("questions", new JSONArray());
            }
            case "pbPatch": return patch(body, family);
            case "getImage": {
                byte[] bytes = family.images.get(body.getString("id"));
                if (bytes == null) throw new FamilyServer.Refused(404, "图片不存在");
                return new JSONObject().put("mime", mime(bytes)).put("size", bytes.length)
                        .put("data", Base64.getEncoder().encodeToString(bytes));
            }
            case "beginImage":
                // Already held: "present". Otherwise the image comes inline through putImage,
                // since this server has no upload host of its own.
                return family.images.containsKey(body.getString("id"))
                        ? new JSONObject().put("present", true).put("image", body.getString("id"))
                        : new JSONObject();
            case "putImage": {
                byte[] bytes = Base64.getDecoder().decode(body.getString("data"));
                if (bytes.length == 0 || bytes.length > 2097152) throw new FamilyServer.Refused(400, "图片大小无效");
                String name = hex(MessageDigest.getInstance("SHA-256").digest(bytes)) + ("image/png".equals(mime(bytes)) ? ".png" : ".jpg");
                family.images.put(name, bytes);
                return new JSONObject().put("image", name);
            }
            default: throw new FamilyServer.Refused(400, "未知同步操作");
        }
    }

    /**
     * Applies a patch on top of the revision the device expects. A patch made against an older
     * revision is not applied: the whole current bank goes back, and the device merges again.
     */
    private JSONObject patch(JSONObject body, Family family) throws Exception {
        String dayKey = body.getString("day");
        JSONObject day = family.privateDays.get(dayKey);
        long revision = day == null ? 0 : day.getLong("revision");
        JSONArray questions = day == null ? new JSONArray() : day.getJSONArray("questions");
        if (body.getLong("expected") != revision) {
            return new JSONObject().put("revision", revision).put("questions", new JSONArray(questions.toString()))
                    .put("conflict", true);
        }
        LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
        for (int i = 0; i < questions.length(); i++) byId.put(questions.getJSONObject(i).getString("id"), questions.getJSONObject(i));
        JSONArray removed = body.optJSONArray("removed");
        for (int i = 0; removed != null && i < removed.length(); i++) byId.remove(removed.getString(i));
        JSONArray upserts = body.optJSONArray("upserts");
        for (int i = 0; upserts != null && i < upserts.length(); i++) {
            JSONObject row = upserts.getJSONObject(i);
            byId.put(row.getString("id"), row);
        }
        JSONObject next = new JSONObject().put("revision", revision + 1).put("questions", new JSONArray(byId.values()));
        family.privateDays.put(dayKey, next);
        JSONObject reply = new JSONObject().put("revision", revision + 1);
        if (!body.optBoolean("compact")) reply.put("questions", next.getJSONArray("questions"));
        return reply;
    }

    // ── catalog ─────────────────────────────────────────────────────────────

    private JSONObject catalog(String op, JSONObject body) throws Exception {
        switch (op) {
            case "directory": return withRevision(new JSONObject().put("books", stripCards(books)), body);
            case "list": return withRevision(new JSONObject().put("book", body.getString("book"))
                    .put("items", cardsWhere(card -> card.optString("book").equals(body.optString("book")))), body);
            case "search": {
                String query = body.optString("query");
                return withRevision(new JSONObject().put("items", cardsWhere(card ->
                        (body.optString("book").isEmpty() || card.optString("book").equals(body.optString("book")))
                                && card.optString("title").contains(query))), body);
            }
            case "cards": {
                JSONArray ids = body.getJSONArray("ids");
                JSONArray found = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject card = cards.get(ids.getString(i));
                    if (card == null) throw new FamilyServer.Refused(404, "有题目已下架或不可用，请重新选择");
                    found.put(card);
                }
                return new JSONObject().put("cards", found);
            }
            case "resolve": return resolve(body);
            case "image": return catalogImage(body);
            default: throw new FamilyServer.Refused(400, "未知题单操作");
        }
    }

    interface CardTest {
        boolean test(JSONObject card);
    }

    private JSONArray cardsWhere(CardTest test) {
        JSONArray found = new JSONArray();
        for (JSONObject card : cards.values()) if (test.test(card)) found.put(card);
        return found;
    }

    private static JSONArray stripCards(JSONArray books) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            out.put(new JSONObject().put("id", book.getString("id")).put("title", book.getString("title"))
                    .put("count", book.getJSONArray("cards").length()));
        }
        return out;
    }

    /** Every answer carries the SHA-256 of its content as revision; an unchanged one says so. */
    private static JSONObject withRevision(JSONObject reply, JSONObject request) throws Exception {
        String revision = hex(MessageDigest.getInstance("SHA-256").digest(reply.toString().getBytes(StandardCharsets.UTF_8)));
        if (revision.equals(request.optString("ifRevision"))) {
            return new JSONObject().put("unchanged", true).put("revision", revision);
        }
        return reply.put("revision", revision);
    }

    private JSONObject resolve(JSONObject body) throws Exception {
        JSONArray ids = body.getJSONArray("ids");
        JSONArray items = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject card = cards.get(ids.getString(i));
            if (card == null) throw new FamilyServer.Refused(404, "有题目已下架或不可用，请重新选择");
            items.put(new JSONObject().put("type", card.getString("type")).put("answer", card.getString("answer"))
                    .put("content", card.getJSONObject("content")));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject catalogImage(JSONObject body) throws Exception {
        byte[] bytes = catalogImages.get(body.getString("id"));
        if (bytes == null) throw new FamilyServer.Refused(404, "图片不存在");
        return new JSONObject().put("mime", mime(bytes)).put("size", bytes.length)
                .put("data", Base64.getEncoder().encodeToString(bytes));
    }

    // ── feedback ────────────────────────────────────────────────────────────

    private JSONObject feedback(String op, JSONObject body, Family family) throws Exception {
        switch (op) {
            case "feedback": {
                if (body.optString("message").trim().isEmpty()) throw new FamilyServer.Refused(400, "请填写留言内容");
                String requestId = body.optString("requestId");
                boolean repeat = false;
                for (JSONObject earlier : family.feedback) repeat |= !requestId.isEmpty() && requestId.equals(earlier.optString("requestId"));
                if (!repeat) family.feedback.add(body);
                return new JSONObject().put("sent", true);
            }
            case "hasUnreadReplies": {
                boolean unread = false;
                for (JSONObject reply : family.replies.values()) unread |= reply.isNull("readAt");
                return new JSONObject().put("hasUnread", unread);
            }
            case "syncReplies": {
                long since = body.optLong("since");
                JSONArray replies = new JSONArray();
                long cursor = since;
                for (JSONObject reply : family.replies.values()) {
                    if (reply.getLong("cursor") > since) {
                        replies.put(new JSONObject().put("id", reply.getString("id")).put("title", reply.getString("title"))
                                .put("createdAt", reply.getLong("createdAt")).put("readAt", reply.get("readAt")));
                        cursor = Math.max(cursor, reply.getLong("cursor"));
                    }
                }
                return new JSONObject().put("cursor", cursor).put("reset", false).put("hasMore", false).put("replies", replies);
            }
            case "getReply": {
                JSONObject reply = family.replies.get(body.getString("replyId"));
                if (reply == null) throw new FamilyServer.Refused(404, "回复不存在");
                return new JSONObject().put("reply", new JSONObject().put("body", reply.getJSONArray("body"))
                        .put("readAt", reply.get("readAt")));
            }
            case "readReply": {
                JSONObject reply = family.replies.get(body.getString("replyId"));
                if (reply == null) throw new FamilyServer.Refused(404, "回复不存在");
                if (reply.isNull("readAt")) {
                    reply.put("readAt", System.currentTimeMillis()).put("cursor", replyClock++);
                }
                return new JSONObject().put("readAt", reply.getLong("readAt"));
            }
            default: throw new FamilyServer.Refused(400, "未知操作");
        }
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private static String mime(byte[] bytes) {
        return bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' ? "image/png" : "image/jpeg";
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
