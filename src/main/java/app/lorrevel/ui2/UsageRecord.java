/*
 * Mutable per-day usage entry for one authorization. authorization, startMillis and day are fixed
 * at creation, while usedMillis, the counts, events and summary are open fields for callers to
 * update.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UsageRecord {
    public final String authorization;
    public final LocalDate day;
    public JSONArray events;
    public int pendingCount;
    public final long startMillis;
    public JSONObject summary;
    public long usedMillis;
    public int usedCount;

    public UsageRecord(String str, long j, LocalDate localDate, long j2) {
        Intrinsics.checkNotNullParameter(str, "authorization");
        Intrinsics.checkNotNullParameter(localDate, "day");
        this.authorization = str;
        this.startMillis = j;
        this.day = localDate;
        this.usedMillis = j2;
        // events starts as an empty array rather than null; summary stays null until assigned.
        this.events = new JSONArray();
    }
}
