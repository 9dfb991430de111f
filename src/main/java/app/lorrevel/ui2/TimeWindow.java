/*
 * Holds a range of minutes within one day, checked on construction and compared and hashed by its
 * start and end.
 */
package app.lorrevel.ui2;

// Start and end are minutes of the day; a window may not cross midnight.
public final class TimeWindow {
    public static final TimeWindow ALL_DAY;

    public final int start;
    public final int end;

    public TimeWindow(int start, int end) {
        // Accepts start 0 to 1439 and end 1 to 1440 with start before end; 1320 to 120 is rejected
        // and must be split into 1320 to 1440 and 0 to 120.
        if (start < 0 || start >= 1440 || 1 > end || end >= 1441 || start >= end) {
            throw new IllegalArgumentException("结束时间必须晚于开始时间，跨午夜请分到两天设置");
        }
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeWindow)) return false;
        TimeWindow other = (TimeWindow) o;
        if (this.start != other.start) return false;
        return this.end == other.end;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(start);
        result = result * 31 + Integer.hashCode(end);
        return result;
    }

    @Override
    public String toString() {
        return "TimeWindow(start=" + start + ", end=" + end + ")";
    }

    static {
        // The widest window the check allows.
        ALL_DAY = new TimeWindow(0, 1440);
    }
}
