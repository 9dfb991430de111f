/*
 * Implements two unrelated Function1 callbacks, picked by which constructor ran. Mode 0 collects
 * streamed text chunks and emits the growing decoded value of an "explanation" JSON string as it
 * arrives. Mode 1 applies an app selection change to a JSON state object. The four generic fields
 * hold different types in each mode and are cast back inside invoke, and exceptions, including
 * checked JSONException, reach the caller unchanged.
 */
package app.lorrevel.ui2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class ExplanationExtractor implements kotlin.jvm.functions.Function1 {
    /**
     * 0 for the streaming extractor and 1 for the selection writer.
     */
    public final int getMode;

    public final Object buffer;

    public final Object previous;

    public final Object stream;

    public final Object callback;

    /**
     * Mode 0: buffer gathers every chunk, previous holds the text already emitted, stream receives
     * only the new characters and callback gets the full text so far.
     */
    public ExplanationExtractor(StringBuilder buffer, TutorRepository repository, kotlin.jvm.internal.Ref.ObjectRef previous, StreamBuffer stream, kotlin.jvm.functions.Function1 callback) {
        this.getMode = 0;
        this.buffer = buffer;
        this.previous = previous;
        this.stream = stream;
        this.callback = callback;
    }

    /**
     * Mode 1: current and previous selections are compared, and the store and usage snapshot
     * supply the values written into the state.
     */
    public ExplanationExtractor(AppManagementSelection current, AppManagementSelection previous, LorreVel store, UsageSnapshot usage) {
        this.getMode = 1;
        this.buffer = current;
        this.previous = previous;
        this.stream = store;
        this.callback = usage;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            switch (this.getMode) {
                case 0: {
                    StringBuilder buffer = (StringBuilder) this.buffer;
                    kotlin.jvm.internal.Ref.ObjectRef emitted = (kotlin.jvm.internal.Ref.ObjectRef) this.previous;
                    StreamBuffer stream = (StreamBuffer) this.stream;
                    kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) this.callback;
                    String part = (String) value;
                    Intrinsics.checkNotNullParameter(part, "part");
                    // The whole buffer is scanned again on each chunk because the key or the value
                    // may be split across chunks.
                    buffer.append(part);
                    // Find the start of the (possibly still incomplete) "explanation" string value.
                    Pattern pattern = Pattern.compile("\"explanation\"\\s*:\\s*\"");
                    Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                    Matcher matcher = pattern.matcher(buffer);
                    Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                    boolean found = matcher.find(0);
                    Matcher match;
                    // Until the key and its opening quote have arrived, nothing is emitted.
                    if (!found) {
                        match = null;
                    } else {
                        match = matcher;
                    }
                    if (match != null) {
                        Matcher matched = match;
                        int end;
                        int start = end = i0.k_2.k0(matched.start(), matched.end()).getLast() + 1;
                        // Set to 1 right after an unescaped backslash, so an escaped quote does
                        // not end the value; in a\"b the quote is skipped and scanning goes on to
                        // b.
                        int escaped = 0;
                        // Scan up to the first unescaped quote.
                        for (; end < buffer.length(); end++) {
                            char c = buffer.charAt(end);
                            if (escaped == 0 && c == '"') {
                                break;
                            }
                            if (escaped == 0 && c == '\\') {
                                escaped = 1;
                            } else {
                                escaped = 0;
                            }
                        }
                        // With no closing quote yet, end equals the buffer length and raw is the
                        // partial value so far.
                        String raw = buffer.substring(start, end);
                        if (escaped != 0) {
                            Intrinsics.checkNotNullExpressionValue(raw, "element");
                            // Drop a dangling backslash so the partial value still parses.
                            if (raw.length() > 0) {
                                raw = y1.i_2.j0(1, raw);
                            }
                        }
                        Object decoded;
                        try {
                            // Wrapping raw in a one-field object lets JSONObject decode escapes
                            // such as \n; an incomplete escape makes it throw, and this chunk then
                            // emits nothing.
                            decoded = new JSONObject("{\"v\":\"" + raw + "\"}").getString("v");
                        } catch (Throwable th) {
                            decoded = a.a_2.k(th);
                        }
                        String text = (String) (!(decoded instanceof kotlin.Result.Failure) ? decoded : null);
                        // Emission needs this check on the new and emitted text to pass and the
                        // new text to be longer; the delta is what follows the emitted length, so
                        // emitted length 2 and text "The c" give "e c".
                        if (text != null && y1.p_2.e0(text, (String) emitted.element) && text.length() > ((String) emitted.element).length()) {
                            String delta = text.substring(((String) emitted.element).length());
                            Intrinsics.checkNotNullExpressionValue(delta, "substring(...)");
                            stream.appendDelta(delta);
                            // Storing the full text means the next chunk sends only characters
                            // beyond it.
                            emitted.element = text;
                            // Once the stream is marked finished the callback is skipped, but the
                            // delta has still been appended.
                            if (!stream.finished.get()) {
                                callback.invoke(text);
                            }
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                }
                default: {
                    AppManagementSelection current = (AppManagementSelection) this.buffer;
                    AppManagementSelection previous = (AppManagementSelection) this.previous;
                    LorreVel store = (LorreVel) this.stream;
                    UsageSnapshot usage = (UsageSnapshot) this.callback;
                    JSONObject object = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(object, "it");
                    // Round state is touched only when the set of selected apps changes; otherwise
                    // just the selection is rewritten below.
                    if (!current.allSelected().equals(previous.allSelected())) {
                        store.carryQuotaOver(object, usage.totalMillis);
                        // Same mode and exclusions keep the round going: resumeSince becomes now
                        // and roundRevision goes up by one, so 4 becomes 5 and a missing value
                        // becomes 1.
                        if (current.mode == previous.mode && Intrinsics.areEqual(current.monitorExclusions, previous.monitorExclusions)) {
                            long carried = usage.roundMillis;
                            // Negative round time is stored as 0.
                            object.put("carriedMillis", carried < 0L ? 0L : carried)
                                    .put("resumeSince", ((Number) store.clock.invoke()).longValue())
                                    .put("roundRevision", object.optLong("roundRevision") + 1L);
                        } else {
                            // A change of mode or exclusions resets the round instead of carrying
                            // it.
                            LorreVel.resetRoundNow(store, object);
                        }
                    }
                    LorreVel.writePackageSelection(object, current);
                    return kotlin.Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
