package app.lorrevel.ui2;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads back the marks PrivateBankBaseline.toJson writes: an object of question id to
 * [hash, index].
 */
public final class BankMarks {
    private BankMarks() {
    }

    /** A missing state or key gives an empty map. */
    public static LinkedHashMap fromJson(String key, JSONObject syncState) throws JSONException {
        LinkedHashMap marks = new LinkedHashMap();
        JSONObject object = syncState != null ? syncState.optJSONObject(key) : null;
        if (object == null) {
            return marks;
        }
        Iterator<String> ids = object.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            marks.put(id, fromArray(object.getJSONArray(id)));
        }
        return marks;
    }

    public static BankMark fromArray(JSONArray array) throws JSONException {
        return new BankMark(array.getInt(1), array.getString(0));
    }
}
