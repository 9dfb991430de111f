/*
 * One-argument step whose mode picks the job. Mode 0 downloads an image over the given
 * HttpURLConnection and checks it against the JSON metadata in payload. Mode 1 writes parent-pause
 * fields into a JSONObject. Every other mode stores payload's list under "batches". expectedSize
 * serves as a byte count, a minute count or a batch key depending on mode, and checked exceptions
 * are rethrown unchanged.
 */
package app.lorrevel.ui2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.valranix.AppUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import monitor.TextMapper;

import d1.CollectionUtils;

public final class DownloadOrJsonStep implements Function1 {
    public final int mode;
    public final int expectedSize;
    public final Object payload;

    /**
     * Arguments are ordered (expectedSize, payload, mode), which differs from the field order.
     */
    public DownloadOrJsonStep(int n, Object object, int n2) {
        this.mode = n2;
        this.expectedSize = n;
        this.payload = object;
    }

    @Override
    public final Object invoke(Object object) {
        try {
            switch (mode) {
                default: {
                    JSONObject jSONObject2 = (JSONObject)object;
                    // A missing "batches" object is created and attached first, so the put below
                    // always has a container. An existing entry with the same key is replaced.
                    JSONObject jSONObject3 = jSONObject2.optJSONObject("batches");
                    Object object2 = jSONObject3;
                    if (jSONObject3 == null) {
                        object2 = new JSONObject();
                        jSONObject2.put("batches", object2);
                    }
                    ((JSONObject)object2).put(String.valueOf(this.expectedSize), new JSONArray((List)this.payload));
                    return Unit.INSTANCE;
                }
                case 1: {
                    LorreVel lorreVel = (LorreVel)this.payload;
                    Intrinsics.checkNotNullParameter(object, "it");
                    object = (JSONObject)object;
                    ((JSONObject)object).put("parentPauseRemaining", 60000L * (long)this.expectedSize).put("parentPauseElapsed", lorreVel.getElapsedClock()).put("parentPauseBoot", lorreVel.getBootCount());
                    return Unit.INSTANCE;
                }
                case 0: 
            }
            JSONObject jSONObject = (JSONObject)this.payload;
            HttpURLConnection httpURLConnection = (HttpURLConnection)object;
            Intrinsics.checkNotNullParameter(httpURLConnection, "request");
            // Any status other than 200 skips to the download-failed exception at the end.
            if (httpURLConnection.getResponseCode() == 200) {
                int n = httpURLConnection.getContentLength();
                int n2 = this.expectedSize;
                // A length of -1 means the server sent no length, and only the streaming check
                // below then limits size. For example, expectedSize 1000 with a header of 1200
                // fails before any bytes are read.
                if (n != -1 && n != n2) {
                    throw new IllegalStateException("\u9898\u5e93\u914d\u56fe\u5927\u5c0f\u6821\u9a8c\u5931\u8d25");
                }
                InputStream inputStream = httpURLConnection.getInputStream();
                byte[] downloaded;
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(n2);
                    byte[] byArray = new byte[16384];
                    do {
                        n = inputStream.read(byArray);
                        if (n == -1) break;
                        // Reading stops as soon as the total would go past expectedSize, which
                        // bounds memory. For example, with 10000 expected, a 16384-byte chunk
                        // fails at once.
                        if (byteArrayOutputStream.size() + n > n2) {
                            throw new IllegalStateException("\u9898\u5e93\u914d\u56fe\u5927\u5c0f\u6821\u9a8c\u5931\u8d25");
                        }
                        byteArrayOutputStream.write(byArray, 0, n);
                    } while (true);
                    downloaded = byteArrayOutputStream.toByteArray();
                }
                catch (Throwable throwable) {
                    // On failure, the stream and the first throwable are passed to
                    // AppUtils.closeFinally, then the throwable is rethrown.
                    try {
                        throw throwable;
                    }
                    catch (Throwable throwable2) {
                        AppUtils.closeFinally(inputStream, throwable);
                        throw throwable2;
                    }
                }
                // The stream is closed here only on the success path.
                inputStream.close();
                String string = jSONObject.optString("hash");
                // An empty hash skips the SHA-256 check; the size must match either way.
                if (downloaded.length == n2) {
                    Intrinsics.checkNotNull(string);
                    if (string.length() == 0) {
                        return downloaded;
                    }
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(downloaded);
                    Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                    // The digest is turned into text with TextMapper(23) and must match the stored
                    // hash exactly.
                    if (Intrinsics.areEqual(CollectionUtils.joinToString(digest, new TextMapper(23)), string)) {
                        return downloaded;
                    }
                }
                // A size mismatch and a hash mismatch both end in this same exception.
                throw new IllegalStateException("\u9898\u5e93\u914d\u56fe\u6821\u9a8c\u5931\u8d25");
            }
            throw new IllegalStateException("\u65e0\u6cd5\u4e0b\u8f7d\u9898\u5e93\u914d\u56fe\uff0c\u8bf7\u91cd\u8bd5");
        } catch (Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
