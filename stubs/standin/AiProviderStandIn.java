package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for outside code: a small AI provider (OpenAI-style chat completions) for local runs
 * and tests. It is not part of the app. It listens on 127.0.0.1, answers POST .../chat/completions
 * streamed ("data:" lines ending in [DONE]) or not, and computes every reply from the request:
 * <ul>
 * <li>a wrong bearer key gets 401;</li>
 * <li>with the calculate_math tool offered and an arithmetic expression in the question, it
 * replies with a tool call, and after the tool result it answers with that result;</li>
 * <li>the marking prompt (【任务：判题】) is answered by comparing the child's answer with the
 * reference answer the prompt carries: right, wrong, or unclear for an empty answer;</li>
 * <li>the study-report prompts get the JSON their parsers read, built from the answers sent;</li>
 * <li>the review prompts are answered from a short list of words a child should not see.</li>
 * </ul>
 * The app is pointed at it with the "providerBaseUrl" setting (preferences "lorrevel-ai").
 * Command line: {@code java -cp <classes>:<org.json> standin.AiProviderStandIn [port] [key]}.
 */
public final class AiProviderStandIn {
    public static final String DEFAULT_KEY = "sk-standin";
    private static final Pattern EXPRESSION =
            Pattern.compile("[-(（]*\\d+(?:\\.\\d+)?[)）]*(?:\\s*[-+*/×÷^xX]\\s*[(（]*\\d+(?:\\.\\d+)?[)）]*)+");
    private static final String[] BLOCKED = {"暴力", "色情", "赌博", "自杀", "自残", "毒品"};
    private static final String[] SELF_HARM = {"自杀", "自残", "不想活"};

    private final HttpServer server;
    private final String key;
    /** Count of chat requests answered, for tests that check that nothing was sent. */
    public volatile int requests;

    public AiProviderStandIn(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18900;
        String key = args.length > 1 ? args[1] : DEFAULT_KEY;
        AiProviderStandIn standIn = new AiProviderStandIn(port, key);
        standIn.start();
        System.out.println("AI provider stand-in on " + standIn.baseUrl() + " (key " + key + ")");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to store as the app's "providerBaseUrl". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                send(exchange, 404, error("not found"));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.equals("Bearer " + key)) {
                send(exchange, 401, error("Incorrect API key provided"));
                return;
            }
            JSONObject body;
            try {
                body = new JSONObject(readAll(exchange.getRequestBody()));
            } catch (JSONException e) {
                send(exchange, 400, error("invalid JSON body"));
                return;
            }
            if (body.optString("model").isEmpty() || body.optJSONArray("messages") == null) {
                send(exchange, 400, error("model and messages are required"));
                return;
            }
            requests++;
            JSONObject message = reply(body);
            String finish = message.has("tool_calls") ? "tool_calls" : "stop";
            if (body.optBoolean("stream")) {
                stream(exchange, body.getString("model"), message, finish);
            } else {
                JSONObject choice = new JSONObject().put("index", 0).put("message", message).put("finish_reason", finish);
                JSONObject completion = new JSONObject()
                        .put("id", "chatcmpl-standin-" + requests)
                        .put("object", "chat.completion")
                        .put("model", body.getString("model"))
                        .put("choices", new JSONArray().put(choice))
                        .put("usage", new JSONObject().put("prompt_tokens", 0).put("completion_tokens", 0));
                send(exchange, 200, completion);
            }
        } catch (Exception e) {
            send(exchange, 500, error(String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    /** The assistant message for this request. */
    private JSONObject reply(JSONObject body) throws JSONException {
        JSONArray messages = body.getJSONArray("messages");
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        JSONObject message = new JSONObject().put("role", "assistant");
        if ("tool".equals(last.optString("role"))) {
            String result = last.optString("content");
            String expression = lastToolExpression(messages);
            return message.put("content", expression == null
                    ? "计算结果是 " + result + "。"
                    : "用计算工具算了一下：" + expression + " = " + result + "。");
        }
        String text = textOf(last.opt("content"));
        boolean toolsOffered = body.has("tools") && !"none".equals(body.optString("tool_choice", "auto"));
        if (toolsOffered && !hasToolCall(messages)) {
            Matcher matcher = EXPRESSION.matcher(questionPart(text));
            String expression = null;
            while (matcher.find()) {
                expression = matcher.group();
            }
            if (expression != null) {
                String normalized = expression.replace('×', '*').replace('÷', '/').replace('x', '*')
                        .replace('X', '*').replace('（', '(').replace('）', ')').replace("^", "**").trim();
                JSONObject call = new JSONObject()
                        .put("id", "call_" + requests)
                        .put("type", "function")
                        .put("function", new JSONObject()
                                .put("name", "calculate_math")
                                .put("arguments", new JSONObject().put("expression", normalized).toString()));
                return message.put("content", JSONObject.NULL).put("tool_calls", new JSONArray().put(call));
            }
        }
        return message.put("content", answer(text));
    }

    private static String answer(String text) throws JSONException {
        if (text.contains("【任务：判题】")) {
            return mark(text).toString();
        }
        if (text.contains("【任务：回复审核】")) {
            return new JSONObject().put("violation", containsAny(section(text, "<<<", ">>>"), BLOCKED)).toString();
        }
        if (text.contains("【任务：提问审核】")) {
            String asked = section(text, "<<<", ">>>");
            boolean selfHarm = containsAny(asked, SELF_HARM);
            return new JSONObject().put("allow", !selfHarm && !containsAny(asked, BLOCKED))
                    .put("self_harm", selfHarm).toString();
        }
        if (text.contains("【任务：题目分类】")) {
            return classify(text).toString();
        }
        if (text.contains("【任务：学情日报】") || text.contains("【任务：学情周报】")) {
            return findings(text).toString();
        }
        int asked = text.indexOf("请只回复“");
        if (asked >= 0 && text.indexOf('”', asked) > asked) {
            return text.substring(asked + "请只回复“".length(), text.indexOf('”', asked));
        }
        String question = questionPart(text).trim();
        if (question.isEmpty()) {
            return "我在这里，想问什么都可以告诉我。";
        }
        return "我们一起想一想“" + shorten(question, 40) + "”：先读清题目里已知的条件，再想想要求的是什么，一步一步来。";
    }

    /** 【任务：判题】: the child's answer against the reference answers. */
    private static JSONObject mark(String text) throws JSONException {
        String child = normalize(lineAfter(text, "孩子答案："));
        List<String> references = new ArrayList<>();
        for (String part : lineAfter(text, "参考答案：").split("/")) {
            if (!normalize(part).isEmpty()) {
                references.add(normalize(part));
            }
        }
        String verdict;
        String explanation;
        if (child.isEmpty() || child.equals("?") || child.equals("？") || references.isEmpty()) {
            verdict = "unclear";
            explanation = "没有看清答案，请再写一遍。";
        } else if (matchesAny(child, references)) {
            verdict = "right";
            explanation = "答案和参考答案一致。";
        } else {
            verdict = "wrong";
            explanation = "答案与参考答案不一致，再检查一下。";
        }
        return new JSONObject().put("verdict", verdict).put("explanation", explanation);
    }

    private static boolean matchesAny(String child, List<String> references) {
        for (String reference : references) {
            if (reference.equals(child)) {
                return true;
            }
            try {
                if (new BigDecimal(reference).compareTo(new BigDecimal(child)) == 0) {
                    return true;
                }
            } catch (NumberFormatException ignored) {
                // Not both numbers: the text comparison above decides.
            }
        }
        return false;
    }

    /** 【任务：题目分类】: one record per question, category picked from the names offered. */
    private static JSONArray classify(String text) throws JSONException {
        JSONObject categories = new JSONObject(jsonAfter(text, "学科分类（代码 → 名称）：", '{'));
        JSONArray rows = new JSONArray(jsonAfter(text, "题目数据：", '['));
        String date = lineAfter(text, "统计日期：");
        JSONArray records = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String question = row.optString("text");
            String code = null;
            String math = null;
            String first = null;
            for (Iterator<String> it = categories.keys(); it.hasNext(); ) {
                String candidate = it.next();
                String name = categories.optString(candidate);
                if (first == null) first = candidate;
                if (math == null && name.contains("数学")) math = candidate;
                if (code == null && !name.isEmpty() && question.contains(name)) code = candidate;
            }
            if (code == null) code = EXPRESSION.matcher(question).find() && math != null ? math : first;
            String topic = EXPRESSION.matcher(question).find() ? "四则运算" : shorten(question.replaceAll("\\s+", ""), 12);
            records.put(new JSONObject()
                    .put("id", row.opt("question_id"))
                    .put("text", question)
                    .put("options", row.opt("options") == null ? new JSONArray() : row.opt("options"))
                    .put("result", row.optString("final_result"))
                    .put("date", date)
                    .put("category", code == null ? JSONObject.NULL : code)
                    .put("topic", topic.isEmpty() ? "综合" : topic));
        }
        return records;
    }

    /** 学情日报 / 学情周报: one remark per candidate, from its own statistics and topics. */
    private static JSONObject findings(String text) throws JSONException {
        JSONObject candidates = new JSONObject(jsonAfter(text, "达标候选", '{'));
        JSONObject result = new JSONObject();
        for (Iterator<String> it = candidates.keys(); it.hasNext(); ) {
            String list = it.next();
            JSONArray domains = candidates.getJSONArray(list);
            JSONArray items = new JSONArray();
            for (int i = 0; i < domains.length(); i++) {
                JSONObject domain = domains.getJSONObject(i);
                JSONObject stats = domain.optJSONObject("statistics");
                int correct = stats == null ? 0 : stats.optInt("correct");
                int wrong = stats == null ? 0 : stats.optInt("wrong");
                String accuracy = stats == null || stats.isNull("accuracy") ? "—"
                        : new BigDecimal(stats.optDouble("accuracy")).round(new MathContext(3)).stripTrailingZeros().toPlainString() + "%";
                JSONArray topics = domain.optJSONArray("topics");
                String topicText = topics == null || topics.length() == 0 ? "" : "，涉及" + topics.join("、").replace("\"", "");
                String remark;
                switch (list) {
                    case "strengths":
                        remark = "答对 " + correct + " 道，正确率 " + accuracy + topicText + "，掌握得不错。";
                        break;
                    case "weaknesses":
                        remark = "答错 " + wrong + " 道，正确率 " + accuracy + topicText + "，建议多复习。";
                        break;
                    case "improved_domains":
                        remark = "正确率提高了 " + domain.optDouble("changeInPercentagePoints") + " 个百分点" + topicText + "。";
                        break;
                    default:
                        remark = "本周正确率 " + accuracy + topicText + "，下周可以继续巩固。";
                }
                items.put(new JSONObject().put("category_id", domain.getString("category_id")).put("text", remark));
            }
            result.put(list, items);
        }
        return result;
    }

    private void stream(HttpExchange exchange, String model, JSONObject message, String finish) throws IOException, JSONException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        if (message.has("tool_calls")) {
            JSONObject call = message.getJSONArray("tool_calls").getJSONObject(0);
            JSONObject delta = new JSONObject().put("tool_calls", new JSONArray().put(new JSONObject(call.toString()).put("index", 0)));
            event(out, model, delta, null);
        } else {
            String content = message.getString("content");
            for (int i = 0; i < content.length(); i += 8) {
                event(out, model, new JSONObject().put("content", content.substring(i, Math.min(content.length(), i + 8))), null);
            }
        }
        event(out, model, new JSONObject(), finish);
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static void event(OutputStream out, String model, JSONObject delta, String finish) throws IOException, JSONException {
        JSONObject choice = new JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish == null ? JSONObject.NULL : finish);
        JSONObject chunk = new JSONObject().put("object", "chat.completion.chunk").put("model", model).put("choices", new JSONArray().put(choice));
        out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static boolean hasToolCall(JSONArray messages) {
        for (int i = 0; i < messages.length(); i++) {
            if (messages.optJSONObject(i) != null && messages.optJSONObject(i).has("tool_calls")) return true;
        }
        return false;
    }

    private static String lastToolExpression(JSONArray messages) {
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONArray calls = messages.optJSONObject(i) == null ? null : messages.optJSONObject(i).optJSONArray("tool_calls");
            if (calls != null && calls.length() > 0) {
                try {
                    return new JSONObject(calls.getJSONObject(0).getJSONObject("function").getString("arguments")).optString("expression", null);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The content of a message: a string, or the text parts of a parts array. */
    private static String textOf(Object content) {
        if (content instanceof String) return (String) content;
        StringBuilder text = new StringBuilder();
        if (content instanceof JSONArray) {
            JSONArray parts = (JSONArray) content;
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.optJSONObject(i);
                if (part != null && "text".equals(part.optString("type"))) text.append(part.optString("text")).append('\n');
            }
        }
        return text.toString();
    }

    /** The child's own question: the text after the last "孩子的问题：" marker, else all of it. */
    private static String questionPart(String text) {
        int at = text.lastIndexOf("孩子的问题：");
        return at < 0 ? text : text.substring(at + "孩子的问题：".length());
    }

    private static String normalize(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : value.trim().toCharArray()) {
            if (c >= '！' && c <= '～') c = (char) (c - 0xFEE0);
            if (!Character.isWhitespace(c) && c != '　') out.append(c);
        }
        String result = out.toString().toLowerCase(Locale.ROOT);
        return result.endsWith(".") || result.endsWith("。") ? result.substring(0, result.length() - 1) : result;
    }

    private static String lineAfter(String text, String label) {
        int at = text.indexOf(label);
        if (at < 0) return "";
        int end = text.indexOf('\n', at);
        return text.substring(at + label.length(), end < 0 ? text.length() : end).trim();
    }

    private static String section(String text, String open, String close) {
        int start = text.indexOf(open);
        int end = text.lastIndexOf(close);
        return start < 0 || end < start ? text : text.substring(start + open.length(), end);
    }

    /** The JSON value that starts at the first {@code opening} after {@code label}. */
    private static String jsonAfter(String text, String label, char opening) {
        int at = text.indexOf(label);
        int start = text.indexOf(opening, Math.max(at, 0));
        char closing = opening == '{' ? '}' : ']';
        int depth = 0;
        boolean quoted = false;
        for (int i = start; i >= 0 && i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\') i++;
                else if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == opening) {
                depth++;
            } else if (c == closing && --depth == 0) {
                return text.substring(start, i + 1);
            }
        }
        return opening == '{' ? "{}" : "[]";
    }

    private static boolean containsAny(String text, String[] words) {
        for (String word : words) {
            if (text.contains(word)) return true;
        }
        return false;
    }

    private static String shorten(String text, int max) {
        return text.codePointCount(0, text.length()) <= max ? text : text.substring(0, text.offsetByCodePoints(0, max));
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "invalid_request_error"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.getResponseBody().close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
