package ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON helpers for the parent stats page.
 */
object JsonUtils {
    /** The array under key, or an empty array when the key is missing or holds no array. */
    @JvmStatic
    fun optArray(key: String, obj: JSONObject): JSONArray = obj.optJSONArray(key) ?: JSONArray()

    /** The object elements of the array, in order; other elements are skipped. */
    @JvmStatic
    fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) }
}
