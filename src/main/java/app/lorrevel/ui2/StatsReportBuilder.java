/*
 * Function2 that turns a stats object and a map of candidate lists into an AI study report. It
 * fills a daily or weekly prompt template with the period, the stats JSON and the candidates as
 * JSON, then asks AiClient for a JSONObject answer.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class StatsReportBuilder implements kotlin.jvm.functions.Function2 {
    public final AiClient store;
    public final boolean weekly;
    public final LocalDate start;
    public final LocalDate end;

    public StatsReportBuilder(AiClient store, boolean weekly, LocalDate start, LocalDate end) {
        this.store = store;
        this.weekly = weekly;
        this.start = start;
        this.end = end;
    }

    @Override
    public final Object invoke(Object it, Object it2) {
        JSONObject stats = (JSONObject) it;
        Map candidates = (Map) it2;
        Intrinsics.checkNotNullParameter(stats, "stats");
        Intrinsics.checkNotNullParameter(candidates, "candidates");
        String promptKey = this.weekly ? "study-weekly" : "study-daily";
        // Weekly mode joins start and end with "至"; daily mode uses start alone and ignores end.
        String period = this.weekly
                ? start + " 至 " + end
                : start.toString();
        Map candidateArrays = new LinkedHashMap<>(d1.y.b0(candidates.size()));
        for (Map.Entry entry : (Set<Map.Entry>) candidates.entrySet()) {
            // Each value must be a Collection or the cast throws; candidateArrays keeps the
            // insertion order of candidates.
            candidateArrays.put(entry.getKey(), new JSONArray((Collection) entry.getValue()));
        }
        Map variables = d1.y.c0(new kotlin.Pair[]{new kotlin.Pair("统计周期", period), new kotlin.Pair("统计数据", stats.toString()), new kotlin.Pair("达标候选", new JSONObject(candidateArrays).toString())});
        AiClient aiClient = this.store;
        String prompt = aiClient.loadPrompt(promptKey, variables);
        d1.a_2 ctl = new d1.a_2(16, candidates);
        // The result of askWithAttempts is cast to JSONObject, so any other result type throws
        // ClassCastException.
        return (JSONObject) aiClient.askWithAttempts(prompt, d1.s_2.a, 1, ctl);
    }
}
