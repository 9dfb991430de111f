package app.lorrevel.ui2

import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The child-mode record (child-mode.json): the running child session, the device-policy backup
 * still to be restored, and whether self protection was verified. Every change is written to the
 * file at once. [openingAction] holds the message of a record that could not be read; while it is
 * set, child mode can neither start nor end ([exitBlocker]).
 */
class ChildSessionStore(@Suppress("UNUSED_PARAMETER") kind: Int) {
    @JvmField
    var file: File? = null

    /** A non-empty message that stops child mode from ending: the unreadable-record message. */
    @JvmField
    var exitBlocker: Any? = ""

    var openingAction: Any? = ""
        set(value) {
            field = value
            exitBlocker = value
        }

    /** The policy backup waiting to be restored, or null. */
    @JvmField
    var pendingBackup: Any? = null

    var data: JSONObject = JSONObject()
        set(value) {
            field = value
            pendingBackup = value.optJSONObject("pendingBackup")
        }

    @Synchronized
    fun getSession(): ChildSession? = data.optJSONObject("session")?.let(::parseSession)

    @Synchronized
    fun setSession(session: ChildSession?) = write("session", session?.toJson())

    @Synchronized
    fun isSelfProtectionVerified(): Boolean = data.optBoolean("selfProtectionVerified")

    @Synchronized
    fun setSelfProtectionVerified(verified: Boolean) = write("selfProtectionVerified", if (verified) true else null)

    @Synchronized
    fun savePendingBackup(backup: JSONObject?) {
        write("pendingBackup", backup)
        pendingBackup = backup
    }

    /** Writes the record with [key] set (or removed for null); memory changes only after the write. */
    private fun write(key: String, value: Any?) {
        val next = JSONObject(data.toString())
        if (value == null) next.remove(key) else next.put(key, value)
        val target = AtomicFile(checkNotNull(file))
        target.baseFile.parentFile?.mkdirs()
        val out = target.startWrite()
        try {
            out.write(next.toString().toByteArray(Charsets.UTF_8))
            target.finishWrite(out)
        } catch (error: Exception) {
            target.failWrite(out)
            throw error
        }
        data = next
    }

    companion object {
        /** Throws when the record holds a session that cannot be read back. */
        @JvmStatic
        fun validateSession(record: JSONObject) {
            record.optJSONObject("session")?.let(::parseSession)
            require(!record.has("session") || record.optJSONObject("session") != null) { "session" }
        }

        /** Throws when the record holds a policy backup that cannot be read back. */
        @JvmStatic
        fun validatePolicy(record: JSONObject) {
            require(!record.has("pendingBackup") || parsePolicyBackup(record.optJSONObject("pendingBackup")) != null) { "pendingBackup" }
        }

        /** The backup that ChildPolicyBackup.toJson wrote, or null for none. */
        @JvmStatic
        fun parsePolicyBackup(json: JSONObject?): ChildPolicyBackup? {
            if (json == null) return null
            val home = json.getString("home")
            return ChildPolicyBackup(
                home.ifEmpty { null },
                strings(json.getJSONArray("packages")),
                json.getInt("features"),
                json.getBoolean("uninstallBlocked"),
                strings(json.getJSONArray("userControl")),
            )
        }

        private fun parseSession(json: JSONObject): ChildSession =
            ChildSession(
                json.getBoolean("requested"),
                checkNotNull(parsePolicyBackup(json.getJSONObject("backup"))),
                strings(json.getJSONArray("ownedSuspensions")),
                json.getBoolean("compatible"),
                json.getBoolean("startTiming"),
                json.getBoolean("systemGestures"),
                json.getBoolean("overview"),
                strings(json.getJSONArray("ownedRestrictions")),
            )

        private fun strings(array: JSONArray): LinkedHashSet<String> {
            val result = LinkedHashSet<String>()
            for (index in 0 until array.length()) result.add(array.getString(index))
            return result
        }
    }
}
