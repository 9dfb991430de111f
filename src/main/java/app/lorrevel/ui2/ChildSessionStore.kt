package app.lorrevel.ui2

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The child-mode record, child-mode.json: the running child session (what this app changed on the
 * device, so that turning child mode off can undo exactly that), the policy backup taken before a
 * self-protection check, and whether self-protection was verified. ChildModeController reads the
 * file once at start and sets [file], [data] and [openingAction]; every change is written back at
 * once, through a temporary file.
 */
class ChildSessionStore {
    lateinit var file: File
    var data: JSONObject = JSONObject()
        set(value) {
            field = value
            pendingBackup = value.optJSONObject("pendingBackup")
        }
    /** The saved record, under the name the callers read it by. */
    val state: JSONObject get() = data

    /**
     * Non-empty when the saved record could not be read: it blocks every change to child mode
     * until a parent restores the file.
     */
    @JvmField var openingAction: Any = ""

    /** The policy backup waiting to be restored, as saved JSON, or null. */
    @JvmField var pendingBackup: Any? = null

    @Synchronized
    fun getSession(): ChildSession? = data.optJSONObject("session")?.let { parseSession(it) }

    @Synchronized
    fun setSession(session: ChildSession?) {
        val next = JSONObject(data.toString())
        if (session == null) next.remove("session") else next.put("session", session.toJson())
        save(next)
    }

    @Synchronized
    fun savePendingBackup(backup: ChildPolicyBackup?) {
        val next = JSONObject(data.toString())
        if (backup == null) next.remove("pendingBackup") else next.put("pendingBackup", backup.toJson())
        save(next)
    }

    @Synchronized
    fun isSelfProtectionVerified(): Boolean = data.optBoolean("selfProtectionVerified", false)

    @Synchronized
    fun setSelfProtectionVerified(verified: Boolean) {
        save(JSONObject(data.toString()).put("selfProtectionVerified", verified))
    }

    private fun save(next: JSONObject) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(next.toString())
        check(tmp.renameTo(file)) { "儿童模式记录保存失败" }
        data = next
    }

    companion object {
        /** Throws when the saved session is present but cannot be read back. */
        @JvmStatic
        fun validateSession(json: JSONObject) {
            json.optJSONObject("session")?.let { parseSession(it) }
        }

        /** Throws when the saved policy backup is present but cannot be read back. */
        @JvmStatic
        fun validatePolicy(json: JSONObject) {
            parsePolicyBackup(json.optJSONObject("pendingBackup"))
        }

        @JvmStatic
        fun parsePolicyBackup(json: JSONObject?): ChildPolicyBackup? {
            if (json == null) return null
            return ChildPolicyBackup(
                json.getString("home").ifEmpty { null },
                strings(json.getJSONArray("packages")),
                json.getInt("features"),
                json.getBoolean("uninstallBlocked"),
                strings(json.getJSONArray("userControl")),
            )
        }

        @JvmStatic
        fun parseSession(json: JSONObject): ChildSession = ChildSession(
            json.getBoolean("requested"),
            parsePolicyBackup(json.getJSONObject("backup")),
            strings(json.getJSONArray("ownedSuspensions")),
            json.getBoolean("compatible"),
            json.getBoolean("startTiming"),
            json.getBoolean("systemGestures"),
            json.getBoolean("overview"),
            strings(json.getJSONArray("ownedRestrictions")),
        )

        private fun strings(array: JSONArray): LinkedHashSet<String> =
            (0 until array.length()).mapTo(LinkedHashSet()) { array.getString(it) }
    }
}
