package app.lorrevel.ui2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small JSON and view helpers: the private-bank sync's rows and marks, arrays as lists.
 */
public final class JsonArrays {
    private JsonArrays() {
    }

    /** The array under key, or an empty one when it is missing. */
    public static JSONArray arrayOrEmpty(String key, JSONObject object) {
        JSONArray array = object.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    public static ArrayList toObjectList(JSONArray array) throws JSONException {
        ArrayList list = new ArrayList(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    /** A cloud row carries its index; a row without one reads as index 0. */
    public static PrivateBankRow parseRow(JSONObject json) {
        return new PrivateBankRow(Dialogs.parseQuestion(json), json.optInt("index"));
    }

    /** Local rows take their position as index. */
    public static ArrayList parseRows(JSONArray array) throws JSONException {
        ArrayList rows = new ArrayList(array.length());
        for (int i = 0; i < array.length(); i++) {
            rows.add(new PrivateBankRow(Dialogs.parseQuestion(array.getJSONObject(i)), i));
        }
        return rows;
    }

    /**
     * Reads the pending patch MultiModeCallback records: revision and rows of id to local and
     * cloud marks, either of which may be absent. A missing object gives null.
     */
    public static PendingBank parsePending(JSONObject pending) throws JSONException {
        if (pending == null) {
            return null;
        }
        LinkedHashMap rows = new LinkedHashMap();
        JSONObject rowsJson = pending.optJSONObject("rows");
        if (rowsJson != null) {
            Iterator<String> ids = rowsJson.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject row = rowsJson.getJSONObject(id);
                JSONArray local = row.optJSONArray("local");
                JSONArray cloud = row.optJSONArray("cloud");
                rows.put(id, new PrivateBankPendingRow(local != null ? BankMarks.fromArray(local) : null,
                        cloud != null ? BankMarks.fromArray(cloud) : null));
            }
        }
        return new PendingBank(pending.getLong("revision"), rows);
    }

    public static JSONArray getJsonArray(String key, JSONObject object) {
        return arrayOrEmpty(key, object);
    }

    public static JSONArray getArray(String key, JSONObject object) {
        return arrayOrEmpty(key, object);
    }

    public static ArrayList toList(JSONArray array) throws JSONException {
        return toObjectList(array);
    }

    public static ArrayList objects(JSONArray array) throws JSONException {
        ArrayList list = new ArrayList(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    public static JSONArray toJsonArray(java.util.List parts) {
        return Dialogs.toJsonArray(parts);
    }

    public static QuizQuestion parseQuestion(JSONObject json) {
        return Dialogs.parseQuestion(json);
    }

    public static boolean charEquals(char first, char second, boolean ignoreCase) {
        return kotlin.text.CharsKt.equals(first, second, ignoreCase);
    }

    /** Density-independent pixels to pixels, rounded. */
    public static int dp(android.content.Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
