/*
 * Keeps a status for each package's launch check, stored as one JSON object under the results key
 * of the app-launch-checks preferences. Each change reads the whole map with loadResults, edits it
 * and writes it back with saveResults. The synchronized methods share the instance lock, so
 * read-modify-write steps made through them do not interleave. filterInstalled narrows a package
 * set to those PackageQuery reports among non-dialer apps.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class LaunchCheckStore {
    public final Context appContext;
    public final SharedPreferences prefs;

    public LaunchCheckStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Uses the application context so the store holds no reference to a shorter-lived
        // activity.
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        this.prefs = applicationContext.getSharedPreferences("app-launch-checks", 0);
    }

    /**
     * Replaces the whole stored object; a false result from the synchronous commit becomes an
     * IllegalStateException, and any error is rethrown unchanged.
     */
    public final void saveResults(LinkedHashMap<String, String> linkedHashMap) {
        try {
            JSONObject jSONObject = new JSONObject();
            for (Map.Entry<String, String> entry : linkedHashMap.entrySet()) {
                jSONObject.put(entry.getKey(), entry.getValue());
            }
            if (!this.prefs.edit().putString("results", jSONObject.toString()).commit()) {
                throw new IllegalStateException("启动检查记录保存失败");
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final synchronized void addPending(Set<String> set) {
        // An empty set returns without reading or writing preferences.
        if (set.isEmpty()) {
            return;
        }
        LinkedHashMap<String, String> loadResults = loadResults();
        Iterator it = d1.k_2.u0(set).iterator();
        while (it.hasNext()) {
            // Packages already stored are reset to pending and new ones added; packages not in the
            // set keep their stored status.
            loadResults.put((String) it.next(), "pending");
        }
        saveResults(loadResults);
    }

    public final synchronized void setStatus(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "pkg");
        LinkedHashMap<String, String> loadResults = loadResults();
        // Only packages already in the map are updated; an unknown package is ignored and nothing
        // is written, e.g. with only a stored, setStatus for b changes nothing.
        if (loadResults.containsKey(str)) {
            loadResults.put(str, str2);
            saveResults(loadResults);
        }
    }

    /**
     * Synchronized too; calls from addPending and setStatus re-enter the same lock, which Java
     * monitors allow.
     */
    public final synchronized LinkedHashMap<String, String> loadResults() {
        Object obj;
        try {
            SharedPreferences sharedPreferences = this.prefs;
            // A missing results entry reads as "{}", giving an empty map.
            String string = sharedPreferences.getString("results", "{}");
            if (string == null) {
                string = "{}";
            }
            obj = new JSONObject(string);
        } catch (Throwable th) {
            obj = a.a_2.k(th);
        }
        JSONObject jSONObject = new JSONObject();
        // If parsing threw, the value from a.a_2.k is checked for kotlin.Result.Failure and
        // replaced by an empty object, so bad stored text yields an empty map rather than an
        // error.
        if (obj instanceof kotlin.Result.Failure) {
            obj = jSONObject;
        }
        JSONObject jSONObject2 = (JSONObject) obj;
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
        Iterator<String> keys = jSONObject2.keys();
        Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
        while (keys.hasNext()) {
            String next = keys.next();
            linkedHashMap.put(next, jSONObject2.optString(next, "pending"));
        }
        return linkedHashMap;
    }

    /** The stored results, in the order they were added (loadResults). */
    public final LinkedHashMap<String, String> getStatuses() {
        return loadResults();
    }

    /** Marks the packages pending again before they are checked (addPending). */
    public final void resetStatuses(java.util.Collection<String> packages) {
        // Copying into a LinkedHashSet drops duplicates while keeping the collection's order.
        addPending(new LinkedHashSet<>(packages));
    }

    public final Set filterPackages(Set<String> set) {
        return filterInstalled(set);
    }

    public final Set filterInstalled(Set<String> set) {
        if (set.isEmpty()) {
            // An empty input returns d1.u.a without querying installed apps.
            return d1.u.a;
        }
        Context context = this.appContext;
        Intrinsics.checkNotNullExpressionValue(context, "appContext");
        ArrayList allNonDialerApps = new PackageQuery(context).getNonDialerApps();
        ArrayList arrayList = new ArrayList(d1.l_2.Z(allNonDialerApps));
        Iterator it = allNonDialerApps.iterator();
        while (it.hasNext()) {
            arrayList.add(((ChildApp) it.next()).pkg);
        }
        // Output order follows PackageQuery's app list, not the input set, and repeated package
        // names collapse; e.g. input {x, y} with apps y, z, x gives y, x.
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            if (set.contains((String) next)) {
                linkedHashSet.add(next);
            }
        }
        return linkedHashSet;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
