/*
 * Runs a chat request through AiClient as a Function1 whose Boolean argument is handed on to the
 * client's request methods. Mode 1 posts one JSON body over HttpURLConnection and returns the
 * first choice's message content as a String. Mode 0 runs a tool loop: it sends the conversation,
 * and when the model answers with calls it appends the assistant turn and one tool reply per call,
 * then asks again. It returns the text list from the first round with no calls. The only tool
 * served is calculate_math, evaluated locally with BigDecimal, and every failure leaves invoke
 * through sneakyThrow.
 */
package app.lorrevel.ui2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import app.widget.ImageHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AiChatTask implements Function1 {
    /**
     * 0 selects the tool loop and 1 the single request. It is set only by which constructor was
     * used.
     */
    public final int mode;
    /**
     * In mode 0 this becomes the one user message. In mode 1 it is handed to buildRequestBody.
     */
    public final Object content;
    public final AiClient client;
    /**
     * Only its emptiness is read here; a non-empty list is passed on as a true flag to the client.
     */
    public final List tools;

    /**
     * Argument order tells the constructors apart: content first gives mode 0.
     */
    public AiChatTask(Object obj, AiClient aiSessionStore, List list) {
        this.mode = 0;
        this.content = obj;
        this.client = aiSessionStore;
        this.tools = list;
    }

    /**
     * Client first gives mode 1.
     */
    public AiChatTask(AiClient aiSessionStore, Object obj, List list) {
        this.mode = 1;
        this.client = aiSessionStore;
        this.content = obj;
        this.tools = list;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            if (this.mode != 0) {
                boolean booleanValue = ((Boolean) obj).booleanValue();
                boolean z3 = !this.tools.isEmpty();
                JSONObject buildRequestBody = this.client.buildRequestBody(this.content, false, booleanValue);
                HttpURLConnection openConnection2 = this.client.openConnection2(false);
                try {
                    OutputStream outputStream = openConnection2.getOutputStream();
                    try {
                        String jSONObject = buildRequestBody.toString();
                        Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
                        byte[] bytes = jSONObject.getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                        outputStream.write(bytes);
                    } catch (Throwable th) {
                        i0.k_2.p(outputStream, th);
                        throw th;
                    }
                    // The body must be fully written and the stream closed before getResponseCode,
                    // which completes the request and reads the status.
                    outputStream.close();
                    int responseCode = openConnection2.getResponseCode();
                    // Any status outside 200 to 299, for example 404 or 500, is handed to
                    // checkErrorResponse along with the tool and Boolean flags.
                    if (200 > responseCode || responseCode >= 300) {
                        AiClient.checkErrorResponse(openConnection2, z3, booleanValue, false, false);
                        throw null;
                    }
                    InputStream inputStream = openConnection2.getInputStream();
                    Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                    String readText;
                    try {
                        readText = i0.k_2.d0(bufferedReader);
                    } catch (Throwable th) {
                        i0.k_2.p(bufferedReader, th);
                        throw th;
                    }
                    bufferedReader.close();
                    // Reads choices[0].message.content. A missing key or an empty choices array
                    // makes org.json throw JSONException, which sneakyThrow passes on.
                    String string = new JSONObject(readText).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
                    Intrinsics.checkNotNull(string);
                    // When q0 returns true the text is dropped, so the call throws
                    // IllegalStateException instead of returning it.
                    if (y1.i_2.q0(string)) {
                        string = null;
                    }
                    if (string != null) {
                        return string;
                    }
                    throw new IllegalStateException("模型返回为空");
                } finally {
                    // disconnect runs on every exit, including the error path and thrown
                    // exceptions.
                    openConnection2.disconnect();
                }
            }
            boolean booleanValue2 = ((Boolean) obj).booleanValue();
            Object obj2 = this.content;
            List list = this.tools;
            // The conversation starts as a single user message. Each round appends to this same
            // array, so every later request carries the full history.
            JSONArray put = new JSONArray().put(new JSONObject().put("role", "user").put("content", obj2));
            Intrinsics.checkNotNull(put);
            boolean z4 = !list.isEmpty();
            AiClient aiSessionStore = this.client;
            // z5 starts true. After the first QuizStateException it is switched off for good and
            // the round is retried without it. A QuizStateException in a later round then ends in
            // IllegalStateException.
            boolean z5 = true;
            // Up to four rounds; only the first three may still be answered with tool calls.
            for (int i5 = 0; i5 < 4; i5++) {
                // z6 tells the client whether calls are still allowed. The last argument is true
                // only in round 0.
                boolean z6 = i5 < 3;
                AiMathTurn requestCompletion;
                try {
                    requestCompletion = aiSessionStore.requestCompletion(put, z4, booleanValue2, z5, z6, i5 == 0);
                } catch (QuizStateException unused) {
                    if (!z5) {
                        throw new IllegalStateException("Check failed.");
                    }
                    z5 = false;
                    requestCompletion = aiSessionStore.requestCompletion(put, z4, booleanValue2, false, z6, i5 == 0);
                }
                ArrayList arrayList = requestCompletion.text;
                ArrayList list2 = requestCompletion.calls;
                String str = requestCompletion.reasoning;
                // A round without calls is final, and its text pieces are returned as a list.
                if (list2.isEmpty()) {
                    return arrayList;
                }
                if (!z6) {
                    throw new IllegalStateException("已达到本轮计算次数上限");
                }
                // The string built from the text pieces becomes the assistant content. When it is
                // empty, JSON null is sent instead.
                String o02 = d1.k_2.o0(arrayList, "", null, 62);
                JSONObject put3 = new JSONObject().put("role", "assistant").put("content", o02.length() > 0 ? o02 : JSONObject.NULL);
                // Each call is echoed as a function entry with its id, name and raw argument
                // string, so the tool replies below can be matched by tool_call_id.
                ArrayList arrayList2 = new ArrayList(d1.l_2.Z(list2));
                for (Object call : list2) {
                    AiMathCall aiMathCall = (AiMathCall) call;
                    arrayList2.add(new JSONObject().put("id", aiMathCall.id).put("type", "function").put("function", new JSONObject().put("name", aiMathCall.name).put("arguments", aiMathCall.arguments)));
                }
                JSONObject put4 = put3.put("tool_calls", new JSONArray((Collection) arrayList2));
                // reasoning_content is added only when the round carried non-empty reasoning.
                if (str.length() > 0) {
                    put4.put("reasoning_content", str);
                }
                // The assistant turn has to precede its tool replies in the array.
                put.put(put4);
                for (Object call : list2) {
                    AiMathCall aiMathCall2 = (AiMathCall) call;
                    // Every call gets exactly one tool message, even when it is rejected, so no id
                    // goes unanswered.
                    JSONObject put5 = new JSONObject().put("role", "tool").put("tool_call_id", aiMathCall2.id);
                    String str2 = aiMathCall2.name;
                    String str3 = aiMathCall2.arguments;
                    String reply;
                    // Only calculate_math with arguments of at most 12352 characters is evaluated.
                    // Anything else gets a fixed error reply rather than an exception.
                    if (str2.equals("calculate_math") && str3.length() <= 12352) {
                        Object parsed;
                        try {
                            parsed = new JSONObject(str3);
                        } catch (Throwable th) {
                            parsed = a.a_2.k(th);
                        }
                        // A parse failure arrives as Result.Failure and is turned into null, so it
                        // falls through to the argument-shape error reply.
                        if (parsed instanceof kotlin.Result.Failure) {
                            parsed = null;
                        }
                        JSONObject args = (JSONObject) parsed;
                        Object obj3 = args != null ? args.opt("expression") : null;
                        String str4 = obj3 instanceof String ? (String) obj3 : null;
                        // The arguments object must have exactly one key, expression, holding a
                        // string. For example, {"expression":"1+1","x":1} is rejected.
                        if (args != null && args.length() == 1 && str4 != null) {
                            MathContext mathContext = ExpressionSupport.mathContext;
                            try {
                                int length = str4.length();
                                // The expression must be 1 to 2048 characters long.
                                if (1 > length || length >= 2049) {
                                    throw new IllegalArgumentException("输入须为 1–2048 个字符");
                                }
                                // v0 receives ';' and '\n'. Each part it yields is turned into a
                                // string through E0, and only the non-empty ones become
                                // statements.
                                Iterable parts = y1.i_2.v0(str4, new char[]{';', '\n'}, 6);
                                ArrayList trimmed = new ArrayList(d1.l_2.Z(parts));
                                for (String part : (Iterable<String>) parts) {
                                    trimmed.add(y1.i_2.E0(part).toString());
                                }
                                ArrayList statements = new ArrayList();
                                for (Object statement : trimmed) {
                                    if (((String) statement).length() > 0) {
                                        statements.add(statement);
                                    }
                                }
                                int count = statements.size();
                                // One to 32 statements are allowed. None, or 33 and up, throws
                                // IllegalArgumentException, whose message becomes the tool reply.
                                if (1 > count || count >= 33) {
                                    throw new IllegalArgumentException("每次最多 32 条数学语句");
                                }
                                // All statements go to evaluateAll together, which yields a single
                                // BigDecimal for the reply.
                                BigDecimal value = new ImageHelper().evaluateAll(statements);
                                BigDecimal normalized;
                                // Zero is rebuilt with scale 0, so every zero prints as 0. Other
                                // values lose trailing zeros: 2.500 becomes 2.5, and 1000 prints
                                // as 1000 through toPlainString, not as 1E+3.
                                if (value.signum() == 0) {
                                    normalized = new BigDecimal(BigInteger.ZERO, 0);
                                } else {
                                    normalized = value.stripTrailingZeros();
                                }
                                reply = normalized.toPlainString();
                                Intrinsics.checkNotNull(reply);
                            } catch (IllegalArgumentException e) {
                                String message = e.getMessage();
                                if (message == null) {
                                    message = "输入不符合数学语法";
                                }
                                reply = "计算错误：".concat(message);
                            } catch (ArithmeticException e) {
                                reply = "计算错误：数值超出支持范围或运算无定义";
                            }
                        } else {
                            reply = "计算错误：请只传入 expression 字符串";
                        }
                    } else {
                        reply = "计算错误：工具或参数无效";
                    }
                    put.put(put5.put("content", reply));
                }
            }
            throw new IllegalStateException("模型未返回最终回复");
        } catch (Throwable th) {
            // Any failure from either mode, such as an IOException from the connection, leaves
            // invoke unchanged.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        // The cast to T is erased, so th is thrown as it is. The RuntimeException return type only
        // lets callers write throw.
        throw (T) th;
    }
}
