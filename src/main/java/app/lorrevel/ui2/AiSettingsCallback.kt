package app.lorrevel.ui2

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks that an AI provider config works by sending it one short request, remembers the last
 * config that passed, and saves configs through [AiSettingsStore].
 */
class AiSettingsCallback(context: Context) {
    private val context: Context = context.applicationContext
    private val store = AiSettingsStore(this.context, 0)
    private val preferences = this.context.getSharedPreferences("lorrevel-ai", Context.MODE_PRIVATE)

    /** Sends one request with [config] and returns the model's reply; throws when it fails. */
    fun verify(config: AiProviderConfig): String {
        val reply = AiClient(context, config).askParsed("连接测试：请只回复“连接成功”。", emptyList(), 1) { it } as String
        remember(SuccessfulProbe(config.provider, config.model, keyHash(config.key), System.currentTimeMillis()))
        return reply.trim()
    }

    fun b(config: AiProviderConfig): String = verify(config)

    /** True when [config] is the last config that passed [verify]. */
    fun isVerified(config: AiProviderConfig): Boolean =
        lastProbe()?.matches(config, keyHash(config.key)) == true

    suspend fun testConnection(config: AiProviderConfig): Result<String> =
        withContext(Dispatchers.IO) { runCatching { verify(config) } }

    fun matches(config: AiProviderConfig): Boolean = store.loadConfig(null) == config

    fun save(config: AiProviderConfig) = store.saveConfig(config)

    /**
     * The last probe that passed, kept in the preferences (the key only as its SHA-256), so a
     * test made on one screen or by the family website counts for the others.
     */
    private fun remember(probe: SuccessfulProbe) {
        val record = JSONObject()
            .put("provider", probe.provider)
            .put("model", probe.model)
            .put("keyHash", Base64.encodeToString(probe.keyHash, Base64.NO_WRAP))
            .put("testedAt", probe.testedAt)
        preferences.edit().putString("verifiedConfig", record.toString()).commit()
    }

    /** The remembered probe, or null when none is stored or the record cannot be read. */
    private fun lastProbe(): SuccessfulProbe? = runCatching {
        val record = JSONObject(preferences.getString("verifiedConfig", null) ?: return null)
        SuccessfulProbe(
            record.getString("provider"),
            record.getString("model"),
            Base64.decode(record.getString("keyHash"), Base64.NO_WRAP),
            record.getLong("testedAt")
        )
    }.getOrNull()

    private fun keyHash(key: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
}
