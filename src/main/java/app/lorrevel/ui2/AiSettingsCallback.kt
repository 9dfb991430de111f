package app.lorrevel.ui2

import android.content.Context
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
        preferences.edit().putString("verifiedConfig", fingerprint(config)).commit()
        return reply.trim()
    }

    fun b(config: AiProviderConfig): String = verify(config)

    /** True when [config] is the last config that passed [verify]. */
    fun isVerified(config: AiProviderConfig): Boolean =
        preferences.getString("verifiedConfig", null) == fingerprint(config)

    suspend fun testConnection(config: AiProviderConfig): Result<String> =
        withContext(Dispatchers.IO) { runCatching { verify(config) } }

    fun matches(config: AiProviderConfig): Boolean = store.loadConfig(null) == config

    fun save(config: AiProviderConfig) = store.saveConfig(config)

    private fun fingerprint(config: AiProviderConfig): String =
        AiClient.digestOf(config.provider, config.model, JSONObject().put("key", config.key))
}
