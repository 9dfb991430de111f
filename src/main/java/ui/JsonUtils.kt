package ui

import app.lorrevel.ui2.arrayOrEmpty
import app.lorrevel.ui2.jsonObjects
import org.json.JSONArray
import org.json.JSONObject

/** The stats page's JSON reads, handing on to Dialogs' arrayOrEmpty / jsonObjects. */
object JsonUtils {
    fun optArray(key: String, json: JSONObject): JSONArray = json.arrayOrEmpty(key)

    fun objects(array: JSONArray): List<JSONObject> = array.jsonObjects()
}
