/*
 * Adds per-app usage time into one JSON file per local calendar day in dir. Each file holds an
 * "apps" map from package to milliseconds and a "through" mark showing how far that day has been
 * counted. recordUsage cuts the span at midnights, asks usageSource for each uncounted slice and
 * rewrites that day's file. The files' marks and syncedUntil together keep the same time from
 * being added twice.
 */
package app.lorrevel.ui2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.text.Charsets;

public final class UsageAggregator {
    public final File dir;
    public final kotlin.jvm.functions.Function3 usageSource;
    /**
     * Highest slice end handled by this instance. It starts at 0 and is never saved, so after a
     * restart only the files' "through" marks prevent recounting.
     */
    public long syncedUntil;

    public UsageAggregator(File dir, kotlin.jvm.functions.Function3 usageSource) {
        this.dir = dir;
        this.usageSource = usageSource;
    }

    /**
     * [from, to) を暦日ごとに区切り、各日のファイルにまだ記録していない区間の利用時間（pkg→ミリ秒）を加算する。
     * 遡るのは to から最大 7 日前まで。
     */
    public final void recordUsage(long from, long to, Set<String> budgetPkgs, ZoneId zone) throws IOException, JSONException {
        long windowStart = Math.max(from, Math.max(syncedUntil, to - 604800000L));
        for (long cursor = windowStart; cursor < to; ) {
            LocalDate day = Instant.ofEpochMilli(cursor).atZone(zone).toLocalDate();
            // Slices stop at the next local midnight, so a span from 22:00 to 10:00 the next day
            // becomes 22:00 to midnight in one file and midnight to 10:00 in the next.
            long boundary = day.plusDays(1L).atStartOfDay(zone).toInstant().toEpochMilli();
            long end = Math.min(to, boundary);
            JSONObject record = loadDayFile(day);
            long sliceFrom = Math.max(cursor, record.optLong("through"));
            if (sliceFrom < end) {
                JSONObject apps = record.optJSONObject("apps");
                if (apps == null) {
                    apps = new JSONObject();
                }
                Map<?, ?> usage = (Map<?, ?>) usageSource.invoke(sliceFrom, end, budgetPkgs);
                for (Map.Entry<?, ?> entry : usage.entrySet()) {
                    String pkg = (String) entry.getKey();
                    long ms = ((Number) entry.getValue()).longValue();
                    if (!budgetPkgs.contains(pkg) || ms <= 0L) {
                        continue;
                    }
                    // Added time is capped at the slice length, so a package never gains more than
                    // the slice itself; packages outside budgetPkgs or with no time never reach
                    // this line.
                    apps.put(pkg, apps.optLong(pkg) + Math.min(ms, end - sliceFrom));
                }
                record.put("through", end).put("apps", apps);
                writeDayFile(day, record);
            }
            cursor = end;
            // This is advanced after the write, so if writeDayFile throws, syncedUntil stays at
            // the last finished day.
            syncedUntil = cursor;
        }
    }

    public final JSONObject loadDayFile(LocalDate day) {
        File f = new File(dir, day + ".json");
        if (!f.exists()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(n1.j_2.o0(f, Charsets.UTF_8));
        } catch (JSONException e) {
            i2.a_2.a.n(new Object[] {day});
            return new JSONObject();
        }
    }

    private void writeDayFile(LocalDate day, JSONObject record) throws IOException {
        dir.mkdirs();
        // The data is synced to disk in the .tmp file before it takes the .json name.
        File tmp = new File(dir, day + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] bytes = record.toString().getBytes(Charsets.UTF_8);
            out.write(bytes);
            out.getFD().sync();
        }
        File dst = new File(dir, day + ".json");
        GateHelpers.replaceFile(tmp, dst);
    }
}
