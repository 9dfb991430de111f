/*
 * Three-way merge of rule edits: base is what the editor started from, edited is what the editor
 * produced, and current is the latest stored value. Edited changes are applied onto current, and
 * an IllegalAppStateException is thrown when an item the editor changed was also changed elsewhere
 * to a different value. Settings are merged key by key through their JSON form, and the weekly
 * schedule is merged day by day.
 */
package app.lorrevel.ui2;

import java.time.DayOfWeek;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RuleMerger {
    // Keys that belong together: when one of them changes, all are checked for conflicts
    public static final List LINKED_KEY_GROUPS = a.a_2.z(new Set[]{d1.j_2.j0(new String[]{"allowEarlyAnswers", "playUnlock"}),
            d1.j_2.j0(new String[]{"allowDeferredAnswers", "dailyDeferrals"}),
            d1.j_2.j0(new String[]{"rewardEnabled", "rewardMode", "rewardStreak", "rewardMinutes"}),
            d1.j_2.j0(new String[]{"penaltyEnabled", "penaltyMode", "allowedMistakes", "penaltyMinutes",
            "penaltyDeductMinutes"})});

    public static final GateSettings mergeSettings(GateSettings current, GateSettings base, GateSettings edited) throws JSONException {
        JSONObject json = current.toJson();
        JSONObject json2 = base.toJson();
        JSONObject json3 = edited.toJson();
        // changedKeys are the edited JSON's keys that pass JsonFieldsDiffer, which is built over
        // the edited and base objects.
        kotlin.sequences.Sequence editedKeys = d1.c_2.f("keys(...)", json3);
        JsonFieldsDiffer changedFilter = new JsonFieldsDiffer(json3, json2, 0);
        List changedKeys = x1.k_2.r0(kotlin.sequences.SequencesKt.filter(editedKeys, changedFilter));
        LinkedHashSet checkedKeys = new LinkedHashSet<>(changedKeys);
        // If any key of a linked group changed, the whole group is checked for conflicts. For
        // example, a changed rewardMinutes puts all four reward keys into checkedKeys, but only
        // rewardMinutes is written below.
        for (Set group : (List<Set>) LINKED_KEY_GROUPS) {
            if (group != null && group.isEmpty()) {
                continue;
            }
            Iterator iterator = group.iterator();
            while (iterator.hasNext()) {
                if (changedKeys.contains((String) iterator.next())) {
                    checkedKeys.addAll(group);
                    break;
                }
            }
        }
        if (!checkedKeys.isEmpty()) {
            for (String str : (LinkedHashSet<String>) checkedKeys) {
                // A key conflicts when current differs from both base and edited. For example,
                // base 30, edited 45 and current 60 throws, while current 45 passes. org.json's
                // get throws JSONException for a missing key.
                if (!Intrinsics.areEqual(json.get(str), json2.get(str)) && !Intrinsics.areEqual(json.get(str), json3.get(str))) {
                    throw new IllegalAppStateException("手机或其他页面已更新这项规则。请核对后重新编辑。");
                }
            }
        }
        // Only the changed keys are copied, so unrelated changes already in current are kept.
        for (String str2 : (List<String>) changedKeys) {
            json.put(str2, json3.get(str2));
        }
        Intrinsics.checkNotNull(json);
        return GateHelpers.settingsOf(json);
    }

    public static final WeekSchedule mergeSchedule(WeekSchedule current, WeekSchedule base, WeekSchedule edited) {
        Intrinsics.checkNotNullParameter(current, "current");
        WeekSchedule merged = current;
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            List baseSlots = base.slotsFor(dayOfWeek);
            List editedSlots = edited.slotsFor(dayOfWeek);
            List currentSlots = current.slotsFor(dayOfWeek);
            // Days the editor did not touch keep current's slots. A touched day conflicts only
            // when current matches neither base nor edited; otherwise merged is reassigned to a
            // schedule that carries the edited slots.
            if (!Intrinsics.areEqual(baseSlots, editedSlots)) {
                if (!Intrinsics.areEqual(currentSlots, baseSlots) && !Intrinsics.areEqual(currentSlots, editedSlots)) {
                    throw new IllegalAppStateException("手机或其他页面已更新这一天的可用时段。请核对后重新编辑。");
                }
                merged = merged.withSlots(dayOfWeek, editedSlots);
            }
        }
        return merged;
    }
}
