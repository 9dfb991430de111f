/*
 * Function1 that edits a state JSONObject for one of two jobs, chosen by the constructor used.
 * Kind 0 applies a round choice: it either defers the choice's question ids and resets the round,
 * or only marks the choice accepted. Kind 1 applies a mistake-book command: it deletes whole
 * question groups for forget and forget-many and passes every other action to
 * GateHelpers.applyReviewAction. When the command carries a day, kind 1 edits both that day's
 * dated mistakes and the state.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class MistakeSyncFunction implements kotlin.jvm.functions.Function1 {
    /**
     * Fixed by the constructor used: 0 for the RoundChoice form and 1 for the JSONObject command
     * form; data and date hold that form's arguments and are cast back in invoke.
     */
    public final int kind;
    public final Object data;
    public final LorreVel bank;
    public final Object date;
    /**
     * In kind 0 it picks the deferring path; in kind 1 a true value lifts the check that blocks
     * deleting every group.
     */
    public final boolean merge;

    public MistakeSyncFunction(boolean merge, RoundChoice data, LorreVel bank, UsageSnapshot date) {
        this.kind = 0;
        this.merge = merge;
        this.data = data;
        this.bank = bank;
        this.date = date;
    }

    public MistakeSyncFunction(JSONObject data, LorreVel bank, LocalDate date, boolean merge) {
        this.kind = 1;
        this.data = data;
        this.bank = bank;
        this.date = date;
        this.merge = merge;
    }

    @Override
    public final Object invoke(Object it) {
        try {
            return switch (kind) {
                case 0 -> {
                    RoundChoice data = (RoundChoice) this.data;
                    UsageSnapshot date = (UsageSnapshot) this.date;
                    JSONObject state = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(state, "it");
                    if (this.merge) {
                        state.put("deferredQuestionIds", new JSONArray(data.questionIds))
                                .put("deferredUsed", state.optInt("deferredUsed") + 1);
                        bank.carryQuotaOver(state, date.totalMillis);
                        state.remove("mergedQuizActive");
                        LorreVel.resetRoundNow(bank, state);
                    } else {
                        state.put("acceptedRoundChoice", true);
                    }
                    yield kotlin.Unit.INSTANCE;
                }
                default -> {
                    JSONObject command = (JSONObject) data;
                    LocalDate localDate = (LocalDate) date;
                    JSONObject state = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(state, "it");
                    if (d1.j_2.j0(new String[]{"forget", "forget-many"}).contains(command.getString("action"))) {
                        // With a null date, the current date supplies the dated mistakes, while
                        // the id lookup and the grouping source fall back to state itself.
                        LocalDate selected = localDate;
                        if (selected == null) {
                            selected = bank.getCurrentDate();
                        }
                        Intrinsics.checkNotNull(selected);
                        bank.getClass();
                        JSONObject datedMistakes = LorreVel.getDatedMistakes(selected, state, false);
                        LinkedHashMap originIds = GateHelpers.originMistakeIds(state);
                        LinkedHashMap mistakeIds = LorreVel.originMistakeIdMap(localDate == null ? state : bank.getBankForDay(localDate));
                        LinkedHashMap byId = new LinkedHashMap(originIds);
                        // Ids from the chosen day's map overwrite equal keys taken from state,
                        // because putAll replaces existing entries.
                        byId.putAll(mistakeIds);
                        JSONObject source = localDate == null ? state : datedMistakes;
                        Set ids;
                        if (!Intrinsics.areEqual(command.getString("action"), "forget")) {
                            JSONArray idArray = command.getJSONArray("ids");
                            int length = idArray.length();
                            // forget-many needs 1 to 300 ids: 0 or 301 ids throw, and 300 pass.
                            if (1 > length || length >= 301) {
                                throw new IllegalArgumentException("请选择要删除的错题");
                            }
                            kotlin.ranges.IntRange range = i0.k_2.k0(0, idArray.length());
                            ArrayList idList = new ArrayList<>(d1.l_2.Z(range));
                            kotlin.collections.IntIterator indexIterator = (kotlin.collections.IntIterator) range.iterator();
                            while (indexIterator.hasNext()) {
                                idList.add(idArray.getString(indexIterator.nextInt()));
                            }
                            ids = d1.k_2.E0(idList);
                        } else {
                            ids = a.a_2.O(command.getString("id"));
                        }
                        List groups = GateHelpers.groupMistakesByQuestion(source, byId);
                        ArrayList<AttemptGroup> selectedGroups = new ArrayList<>();
                        // A group is selected when any of its attempts has a requested id; the
                        // break adds it only once even if several attempts match, and groups with
                        // no attempts are never selected.
                        for (AttemptGroup group : (List<AttemptGroup>) groups) {
                            List attemptList = group.attempts;
                            if (!attemptList.isEmpty()) {
                                Iterator attempts = attemptList.iterator();
                                while (attempts.hasNext()) {
                                    Attempt attempt = (Attempt) attempts.next();
                                    if (ids.contains(attempt.id)) {
                                        selectedGroups.add(group);
                                        break;
                                    }
                                }
                            }
                        }
                        // Without merge, selecting two or more groups that together cover every
                        // group is refused. With 3 groups, picking all 3 throws and picking 2 does
                        // not, and a book with a single group can still be emptied because the
                        // selection size must exceed 1.
                        if (!this.merge && selectedGroups.size() > 1) {
                            if (selectedGroups.size() >= groups.size())
                                throw new IllegalArgumentException("清空错题本需要家长操作");
                        }
                        LinkedHashSet testedIds = new LinkedHashSet();
                        // The list built here holds every attempt id of the selected group, not
                        // only the requested ones, before it is handed with testedIds to
                        // d1.p_2.b0.
                        for (AttemptGroup selectedGroup : selectedGroups) {
                            List groupAttempts = selectedGroup.attempts;
                            ArrayList questionIds = new ArrayList(d1.l_2.Z(groupAttempts));
                            Iterator attemptIterator = groupAttempts.iterator();
                            while (attemptIterator.hasNext()) {
                                questionIds.add(((Attempt) attemptIterator.next()).id);
                            }
                            d1.p_2.b0(questionIds, testedIds);
                        }
                        // The same id set is removed from the dated mistakes and from state; with
                        // no date in the command, the dated object is the current date's.
                        GateHelpers.removeMistakes(datedMistakes, testedIds);
                        GateHelpers.removeMistakes(state, testedIds);
                    } else {
                        if (localDate != null) {
                            bank.getClass();
                            // The dated copy is updated first, then state, each with the same
                            // command.
                            GateHelpers.applyReviewAction(LorreVel.getDatedMistakes(localDate, state, false), command);
                        }
                        GateHelpers.applyReviewAction(state, command);
                    }
                    yield kotlin.Unit.INSTANCE;
                }
            };
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
