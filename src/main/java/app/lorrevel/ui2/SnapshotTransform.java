/*
 * One callable performs one of several JSON operations over a captured source object. kind selects
 * the operation: 0 to 10 each have a branch, and any other value takes the last one. Kinds 0, 6
 * and 8 mutate their argument and return Unit; the others look up source by the string argument
 * and return a derived value. Any throwable, including JSON errors from missing keys, is rethrown
 * unchanged.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

import monitor.DispatchFunction;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SnapshotTransform implements Function1 {
    public final int kind;
    public final JSONObject source;

    public SnapshotTransform(JSONObject source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            int i = 0;
            switch (this.kind) {
                case 0:
                    JSONObject next = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(next, "next");
                    JSONObject snapshot = this.source;
                    Iterator it = Dialogs.toJsonObjectList(snapshot.getJSONArray("events")).iterator();
                    while (it.hasNext()) {
                        JSONObject event = (JSONObject) it.next();
                        // Removes each event the snapshot carried from the pending events map,
                        // keyed by event id.
                        next.getJSONObject("events").remove(event.getString("id"));
                    }
                    Iterator it2 = Dialogs.toJsonObjectList(snapshot.getJSONArray("usage")).iterator();
                    while (it2.hasNext()) {
                        JSONObject usage = (JSONObject) it2.next();
                        // Usage keys are the epoch milliseconds of the hour's start at UTC+8, so
                        // hour 9 of a day becomes 01:00 UTC on that same day.
                        long hourMillis = LocalDate.parse(usage.getString("day")).atTime(usage.getInt("hour"), 0).toInstant(ZoneOffset.ofHours(8)).toEpochMilli();
                        JSONObject hourEntry = next.getJSONObject("usage").optJSONObject(String.valueOf(hourMillis));
                        if (hourEntry != null) {
                            // sentMillis only grows, so an older snapshot cannot lower it.
                            hourEntry.put("sentMillis", Math.max(hourEntry.optLong("sentMillis"), usage.getLong("millis")));
                            // An hour is marked sent only when its revision matches the
                            // snapshot's; otherwise the sent flag is left unchanged.
                            if (hourEntry.optLong("revision") == usage.optLong("revision")) {
                                hourEntry.put("sent", true);
                            }
                        }
                    }
                    return Unit.INSTANCE;
                case 1:
                    JSONObject settingsEntry = this.source.optJSONObject((String) obj);
                    // A missing entry and a missing settings object both give null.
                    return settingsEntry != null ? settingsEntry.optJSONObject("settings") : null;
                case 2:
                    Intrinsics.checkNotNullParameter((String) obj, "it");
                    JSONObject questionEntry = this.source.optJSONObject((String) obj);
                    // A missing entry gives null, but an entry without a question object throws.
                    return questionEntry != null ? questionEntry.getJSONObject("question") : null;
                case 3:
                    // Unlike kind 2, a missing entry throws here.
                    JSONObject question = this.source.getJSONObject((String) obj).getJSONObject("question");
                    Intrinsics.checkNotNullExpressionValue(question, "getJSONObject(...)");
                    return Dialogs.referencedImageIds(question);
                case 4:
                    String id = (String) obj;
                    JSONObject record = this.source.getJSONObject(id);
                    Intrinsics.checkNotNull(id);
                    JSONObject questionJson = record.getJSONObject("question");
                    Intrinsics.checkNotNullExpressionValue(questionJson, "getJSONObject(...)");
                    // Pairs the id with the parsed question and keeps the whole record as well.
                    return new Attempt(id, Dialogs.parseQuestion(questionJson), record);
                case 5:
                    JSONObject mistakeEntry = this.source.optJSONObject((String) obj);
                    if (mistakeEntry != null) {
                        JSONObject mistakes = mistakeEntry.optJSONObject("mistakes");
                        if (mistakes != null) {
                            i = mistakes.length();
                        }
                    }
                    // True only when the entry exists and its mistakes object has at least one
                    // key.
                    return Boolean.valueOf(i > 0);
                case 6:
                    JSONObject state = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(state, "next");
                    JSONObject hints = state.optJSONObject("catalogTopicHints");
                    if (hints == null) {
                        // Creates the hints object on first use and attaches it to the state, so
                        // the merge below writes into the state.
                        hints = new JSONObject();
                        state.put("catalogTopicHints", hints);
                    }
                    JSONObject hintSource = this.source;
                    Iterator<String> keys = hintSource.keys();
                    Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Source keys overwrite existing hints with the same key; all other hints
                        // are kept.
                        hints.put(key, hintSource.getString(key));
                    }
                    return Unit.INSTANCE;
                case 7:
                    JSONObject job = this.source.getJSONObject((String) obj);
                    // A job counts as pending while queued or working, or when failed but carrying
                    // nextAt. A failed job without nextAt, or any other status, gives false.
                    return Boolean.valueOf(d1.j_2.j0(new String[]{"queued", "working"}).contains(job.optString("status")) || (Intrinsics.areEqual(job.optString("status"), "failed") && job.has("nextAt")));
                case 8:
                    JSONObject target = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(target, "it");
                    // remove returns the removed value rather than the object, so batches is
                    // removed in a separate statement.
                    target.put("status", "ready").put("report", this.source).remove("rows");
                    target.remove("batches");
                    return Unit.INSTANCE;
                case 9:
                    JSONObject group = this.source.getJSONObject((String) obj);
                    // Passes the group's keys, and a reference to group.getJSONObject, to a
                    // helper.
                    return x1.k_2.n0(d1.c_2.f("keys(...)", group), new DispatchFunction(1, group, JSONObject.class, "getJSONObject", "getJSONObject(Ljava/lang/String;)Lorg/json/JSONObject;", 0, 0, 29));
                case 10:
                    String name = (String) obj;
                    Intrinsics.checkNotNullParameter(name, "name");
                    Object value = this.source.opt(name);
                    String trimmed = null;
                    String text = value instanceof String ? (String) value : null;
                    if (text != null) {
                        trimmed = y1.i_2.E0(text).toString();
                    }
                    if (trimmed == null) {
                        trimmed = "";
                    }
                    // Requires a string value whose helper-processed text is 1 to 360 characters
                    // long. That text must contain no digit of any script, no ASCII or full-width
                    // percent sign, and none of the listed phrases. A missing or non-string value
                    // becomes empty and fails, and text containing 80 is rejected for its digits.
                    if (trimmed.length() <= 0 || trimmed.length() > 360 || Pattern.compile("[\\p{N}%％]|百分之|已经掌握|掌握不牢").matcher(trimmed).find()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    return trimmed;
                default:
                    String period = (String) obj;
                    Intrinsics.checkNotNullParameter(period, "period");
                    // A missing period entry or knowledge object throws. The topics are read from
                    // knowledge through Dialogs.arrayOrEmpty.
                    JSONObject knowledge = this.source.getJSONObject(period).getJSONObject("knowledge");
                    Intrinsics.checkNotNullExpressionValue(knowledge, "getJSONObject(...)");
                    return d1.k_2.c0(Dialogs.toJsonObjectList(Dialogs.arrayOrEmpty(knowledge, "topics")));
            }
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
