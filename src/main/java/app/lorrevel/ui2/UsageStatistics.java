/*
 * Value record of per-day usage in milliseconds and an optional limit for today, with value
 * equality and hash.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

// 每日使用时长与今日限额。
public final class UsageStatistics {
    public final ArrayList<Long> dailyMillis;
    /**
     * May be null; equals and hashCode both allow for that.
     */
    public final Long todayLimitMillis;

    public UsageStatistics(ArrayList<Long> dailyMillis, Long todayLimitMillis) {
        this.dailyMillis = dailyMillis;
        this.todayLimitMillis = todayLimitMillis;
    }

    public List<Long> getDailyMillis() {
        // Returns the stored list itself, so changes made by a caller show up in this object and
        // in its hash.
        return this.dailyMillis;
    }

    public Long getTodayLimitMillis() {
        return this.todayLimitMillis;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof UsageStatistics)) {
                return false;
            }
            UsageStatistics stats = (UsageStatistics) other;
            // The lists compare element by element in order; the limit compares null-safely, and ^
            // true only negates the match.
            if (!this.dailyMillis.equals(stats.dailyMillis) || (Intrinsics.areEqual(this.todayLimitMillis, stats.todayLimitMillis) ^ true)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        // 31 times the list hash plus the limit's hash, or 0 when the limit is null; dailyMillis
        // has to be non-null.
        int result = this.dailyMillis.hashCode() * 31;
        Long l = this.todayLimitMillis;
        return result + (l == null ? 0 : l.hashCode());
    }

    public String toString() {
        return "UsageStatistics(dailyMillis=" + this.dailyMillis + ", todayLimitMillis=" + this.todayLimitMillis + ")";
    }
}
