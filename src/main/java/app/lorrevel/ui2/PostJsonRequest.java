/*
 * Sends one request to the AI service and returns the text collected from its response. invoke
 * takes a Boolean flag and builds the JSON body through AiClient.buildRequestBody. It posts the
 * body in UTF-8 on the connection from openConnection2(true), and on a 2xx status reads the
 * response line by line into AppUtils.collectStreamText. SyncStep receives the caller's intRef,
 * longRef, start time and onUpdate callback, so the caller can read those refs after the call.
 * Once the connection is open, it is disconnected on both success and failure.
 */
package app.lorrevel.ui2;

import app.valranix.AppUtils;
import app.quiz.tasks.QuizTaskLambda;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class PostJsonRequest implements kotlin.jvm.functions.Function1 {
    public final kotlin.jvm.internal.Ref.LongRef longRef;
    public final Object requestData;
    public final List history;
    public final long time;
    public final kotlin.jvm.internal.Ref.IntRef intRef;
    public final kotlin.jvm.functions.Function1 onUpdate;
    public final AiClient store;

    public PostJsonRequest(AiClient aiSessionStore, Object obj, List list, kotlin.jvm.internal.Ref.LongRef longRef, long j, kotlin.jvm.internal.Ref.IntRef intRef, kotlin.jvm.functions.Function1 function) {
        this.store = aiSessionStore;
        this.requestData = obj;
        this.history = list;
        this.longRef = longRef;
        this.time = j;
        this.intRef = intRef;
        this.onUpdate = function;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            AiClient aiSessionStore = this.store;
            // Unboxing means a null argument fails with NullPointerException before any request is
            // built.
            boolean booleanValue = (Boolean) obj;
            JSONObject buildRequestBody = aiSessionStore.buildRequestBody(this.requestData, true, booleanValue);
            HttpURLConnection httpURLConnection = aiSessionStore.openConnection2(true);
            String collectStreamContent;
            try {
                OutputStream outputStream = httpURLConnection.getOutputStream();
                Charset charset;
                try {
                    String jSONObject = buildRequestBody.toString();
                    Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
                    charset = Charsets.UTF_8;
                    byte[] bytes = jSONObject.getBytes(charset);
                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    // If the write fails, the stream is closed through i0.k_2.p with the error
                    // before it propagates; on success it is closed explicitly before the status
                    // is read.
                    outputStream.write(bytes);
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        i0.k_2.p(outputStream, th);
                    }
                }
                outputStream.close();
                int responseCode = httpURLConnection.getResponseCode();
                // Any status outside 200..299 is an error: 204 is read as success, while 199 and
                // 301 are not. checkErrorResponse is given whether history is non-empty and the
                // request flag.
                if (200 > responseCode || responseCode >= 300) {
                    AiClient.checkErrorResponse(httpURLConnection, !this.history.isEmpty(), booleanValue, false, false);
                    // throw null raises NullPointerException if checkErrorResponse ever returns,
                    // so this branch cannot fall through to reading.
                    throw null;
                }
                // objectRef starts as the empty string and booleanRef as false; both are handed to
                // the QuizTaskLambda passed to collectStreamText.
                kotlin.jvm.internal.Ref.ObjectRef objectRef = new kotlin.jvm.internal.Ref.ObjectRef();
                objectRef.element = "";
                kotlin.jvm.internal.Ref.BooleanRef booleanRef = new kotlin.jvm.internal.Ref.BooleanRef();
                InputStream inputStream = httpURLConnection.getInputStream();
                Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                // Reads the body with the same UTF-8 charset used for the request, through an
                // 8192-character buffer.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset), 8192);
                try {
                    collectStreamContent = AppUtils.collectStreamText(AppUtils.lineSequenceOf(bufferedReader), new QuizTaskLambda(2, objectRef, booleanRef), new SyncStep(this.intRef, this.longRef, this.time, this.onUpdate));
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        i0.k_2.p(bufferedReader, th);
                    }
                }
                bufferedReader.close();
            } catch (Throwable th2) {
                // Disconnects before rethrowing, so the connection is released on failure too.
                httpURLConnection.disconnect();
                throw th2;
            }
            httpURLConnection.disconnect();
            return collectStreamContent;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
