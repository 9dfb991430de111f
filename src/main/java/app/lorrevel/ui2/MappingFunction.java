/*
 * One Function1 whose behaviour is picked by kind in invoke: parsing dates, formatting bytes as
 * hex, turning regex matches into spoken Chinese math text, reading or editing JSONObject fields,
 * and picking a Job out of a coroutine context element. The editing cases change their argument in
 * place and return Unit. Any throwable, including checked JSONException and failed casts, escapes
 * unchanged through sneakyThrow.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class MappingFunction implements kotlin.jvm.functions.Function1 {
    /**
     * Selects the branch in invoke; values 0 to 21 have their own cases and any other value takes
     * the default branch.
     */
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object it) {
        try {
            return switch (kind) {
                case 0 -> {
                    String text = (String) it;
                    Object parsed;
                    try {
                        parsed = LocalDate.parse(text);
                    } catch (Throwable error) {
                        parsed = a.a_2.k(error);
                    }
                    // Text that LocalDate.parse accepts comes back as a LocalDate; on the catch
                    // path the stored value is turned into null only when it is a
                    // kotlin.Result.Failure. Kind 11 behaves the same way.
                    yield (LocalDate) (!(parsed instanceof kotlin.Result.Failure) ? parsed : null);
                }
                // Masking with 255 maps the signed byte to 0..255 before %02x, so byte -1 gives
                // "ff" and byte 10 gives "0a"; kinds 15 and 16 do the same.
                case 1 -> String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) it).byteValue() & 255)}, 1));
                case 2 -> {
                    TextValue textValue = (TextValue) it;
                    Intrinsics.checkNotNullParameter(textValue, "it");
                    yield textValue.value;
                }
                case 3 -> {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult) it;
                    Intrinsics.checkNotNullParameter(match, "it");
                    // Group 2 is written before group 1, so groups "3" and "4" give "4分之3".
                    yield "%s分之%s".formatted(match.getGroupValues().get(2), match.getGroupValues().get(1));
                }
                case 4 -> {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult) it;
                    Intrinsics.checkNotNullParameter(match, "it");
                    yield "根号%s".formatted(match.getGroupValues().get(1));
                }
                case 5 -> {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult) it;
                    Intrinsics.checkNotNullParameter(match, "it");
                    String degree = (String) match.getGroupValues().get(1);
                    // Exponents 2 and 3 get fixed words; any other group value is spliced in, so
                    // "5" gives "的5次方".
                    yield Intrinsics.areEqual(degree, "2") ? "的平方" : Intrinsics.areEqual(degree, "3") ? "的立方" : "的" + degree + "次方";
                }
                case 6 -> {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult) it;
                    Intrinsics.checkNotNullParameter(match, "it");
                    yield "百分之%s".formatted(match.getGroupValues().get(1));
                }
                case 7 -> {
                    JSONObject item = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(item, "it");
                    yield item.getString("id");
                }
                case 8 -> {
                    JSONObject row = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(row, "row");
                    // The row is copied by serialising and reparsing it, and put returns that
                    // copy, so the caller's row is left unchanged.
                    yield (new JSONObject(row.toString())).put("source", "review");
                }
                case 9 -> ((JSONObject) it).getString("id");
                case 10 -> {
                    JSONObject item = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(item, "it");
                    yield item.getString("id");
                }
                case 11 -> {
                    String text = (String) it;
                    Object parsed;
                    try {
                        parsed = LocalDate.parse(text);
                    } catch (Throwable error) {
                        parsed = a.a_2.k(error);
                    }
                    yield (LocalDate) (!(parsed instanceof kotlin.Result.Failure) ? parsed : null);
                }
                case 12 -> {
                    JSONObject state = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(state, "it");
                    // Resets both counters to 0 and drops questionRetries in place; removing a key
                    // that is absent is harmless in org.json.
                    state.put("penaltyRemaining", 0).put("roundMistakes", 0).remove("questionRetries");
                    yield kotlin.Unit.INSTANCE;
                }
                case 13 -> {
                    JSONObject state = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(state, "it");
                    // getJSONObject throws JSONException when privateBankSync is missing, and that
                    // exception leaves through sneakyThrow.
                    state.getJSONObject("privateBankSync").put("enabled", false);
                    yield kotlin.Unit.INSTANCE;
                }
                case 14 -> {
                    JSONObject state = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(state, "it");
                    // The three first-run keys are removed in place; any of them that is absent is
                    // simply ignored.
                    state.remove("showFirstRunGuide");
                    state.remove("firstRunPhase");
                    state.remove("firstRunMode");
                    yield kotlin.Unit.INSTANCE;
                }
                case 15 -> String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) it).byteValue() & 255)}, 1));
                case 16 -> String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) it).byteValue() & 255)}, 1));
                case 17 -> {
                    JSONObject job = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(job, "it");
                    // Moves a job to working and drops nextAt and reason; kind 18 only sets
                    // queued, and kind 19 sets skipped with a fixed reason, neither touching
                    // nextAt.
                    job.put("status", "working").remove("nextAt");
                    job.remove("reason");
                    yield kotlin.Unit.INSTANCE;
                }
                case 18 -> {
                    JSONObject job = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(job, "it");
                    job.put("status", "queued");
                    yield kotlin.Unit.INSTANCE;
                }
                case 19 -> {
                    JSONObject job = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(job, "it");
                    job.put("status", "skipped").put("reason", "上一自然周还没有生成的学情日报。");
                    yield kotlin.Unit.INSTANCE;
                }
                case 20 -> {
                    JSONObject bank = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(bank, "it");
                    // getJSONArray throws when the bank has no questions array; otherwise the
                    // array goes through Dialogs.toJsonObjectList and that list through d1.k_2.c0.
                    yield d1.k_2.c0(Dialogs.toJsonObjectList(bank.getJSONArray("questions")));
                }
                case 21 -> {
                    ((Integer) it).intValue();
                    yield kotlin.Unit.INSTANCE;
                }
                default -> {
                    kotlin.coroutines.CoroutineContext.Element element = (kotlin.coroutines.CoroutineContext.Element) it;
                    // Elements that are not a Job map to null.
                    yield element instanceof kotlinx.coroutines.Job ? (kotlinx.coroutines.Job) element : null;
                }
            };
        } catch (Throwable e) {
            // Every throwable from the switch, casts included, is rethrown as is; the throw
            // keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
