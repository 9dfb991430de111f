/*
 * Exposes JavaScript methods to the web page: two flags and a notice forwarded to injected
 * callbacks, plus read and write of a JSON id list per day in the given SharedPreferences. The day
 * key must fully match four, two and two digits separated by hyphens. Otherwise read answers "[]"
 * and write does nothing.
 */
package app.lorrevel.ui2;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

/**
 * JavaScript bridge of the study web page. It keeps a per-day list of ids in its own preferences;
 * only keys of the form yyyy-MM-dd are read or written.
 */
public final class StudyBridge {
    public final LocalBankCondition firstVisitFlag;
    public final Regex dayPattern;
    public final kotlin.jvm.functions.Function0 studyFlag;
    public final LocalBankCallback notifier;
    public final SharedPreferences prefs;

    public StudyBridge(SharedPreferences sharedPreferences, kotlin.jvm.functions.Function0 studyFlag, LocalBankCondition localBankCondition, LocalBankCallback localBankCallback) {
        this.prefs = sharedPreferences;
        this.studyFlag = studyFlag;
        this.firstVisitFlag = localBankCondition;
        this.notifier = localBankCallback;
        // Checks shape only, so a month or day out of range still matches. Regex.matches requires
        // the whole string to match.
        this.dayPattern = new Regex("\\d{4}-\\d{2}-\\d{2}");
    }

    @JavascriptInterface
    public final boolean claimFirstVisitHint() {
        return ((Boolean) this.firstVisitFlag.invoke()).booleanValue();
    }

    @JavascriptInterface
    public final void lightNotice(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.notifier.invoke(message);
    }

    @JavascriptInterface
    public final String read(String day) {
        Intrinsics.checkNotNullParameter(day, "day");
        if (this.dayPattern.matches(day)) {
            // An absent key yields "[]", the same answer as for an invalid day.
            String str = this.prefs.getString(day, "[]");
            if (str == null) {
                return "[]";
            }
            return str;
        }
        return "[]";
    }

    @JavascriptInterface
    public final boolean studyEnabled() {
        return ((Boolean) this.studyFlag.invoke()).booleanValue();
    }

    @JavascriptInterface
    public final void write(String day, String ids) {
        Intrinsics.checkNotNullParameter(day, "day");
        Intrinsics.checkNotNullParameter(ids, "ids");
        // Writes longer than 65536 characters are dropped silently, with no error reported to the
        // page.
        if (this.dayPattern.matches(day) && ids.length() <= 65536) {
            SharedPreferences.Editor builder = this.prefs.edit();
            if (ids.equals("[]")) {
                // An empty list removes the key rather than storing "[]", and read returns "[]"
                // for it anyway.
                builder.remove(day);
            } else {
                builder.putString(day, ids);
            }
            // apply saves asynchronously, so a read right after a write sees the new value in
            // memory, though it may not be on disk yet.
            builder.apply();
        }
    }
}
