package app.lorrevel.ui2

import android.content.Context
import android.util.Base64
import android.widget.EditText
import java.net.URL
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * The AI provider settings in the "lorrevel-ai" preferences: the chosen provider, and a model
 * name and key kept per provider, so switching the provider back brings its own values again.
 * "providerBaseUrl" (or, when unset, the system property lorrevel.aiProvider) sends every request
 * to that address instead of the provider's own (used with a local stand-in provider).
 */
class AiSettingsStore(context: Context, @Suppress("UNUSED_PARAMETER") kind: Int) {
    private val preferences = context.applicationContext.getSharedPreferences("lorrevel-ai", Context.MODE_PRIVATE)

    /** The stored config for [provider], or for the chosen provider when null. */
    fun loadConfig(provider: String?): AiProviderConfig {
        val name = provider ?: preferences.getString("provider", null) ?: AiProviderConfig.PROVIDERS[0] as String
        return AiProviderConfig(
            name,
            preferences.getString("model:$name", "") ?: "",
            preferences.getString("key:$name", null)?.let { runCatching { open(it) }.getOrNull() } ?: "",
        )
    }

    /** Without a kind: the AI settings store, as the study reports build it. */
    constructor(context: Context) : this(context, 0)

    fun loadSettings(provider: String?): AiProviderConfig = loadConfig(provider)

    fun load(provider: String?): AiProviderConfig = loadConfig(provider)

    fun saveConfig(config: AiProviderConfig) = save(config, null)

    /** Saves the config as the chosen provider and, when given, the guidance switch. */
    fun save(config: AiProviderConfig, guidanceEnabled: Boolean?) {
        val editor = preferences.edit()
            .putString("provider", config.provider)
            .putString("model:${config.provider}", config.model)
            .putString("key:${config.provider}", seal(config.key))
        if (guidanceEnabled != null) editor.putBoolean("guidanceEnabled", guidanceEnabled)
        check(editor.commit()) { "设置保存失败，请重试" }
    }

    /** [key] under KeyStoreHelper's AndroidKeyStore key: Base64 of the 12-byte GCM IV and the ciphertext. */
    private fun seal(key: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, KeyStoreHelper.getSecretKey())
        return Base64.encodeToString(cipher.iv + cipher.doFinal(key.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private fun open(sealed: String): String {
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, KeyStoreHelper.getSecretKey(), GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    }

    /** Fills the two fields with what is stored for [provider]. */
    fun applyProviderDefaults(provider: String, modelInput: EditText, apiKeyInput: EditText) {
        val config = loadConfig(provider)
        modelInput.setText(config.model)
        apiKeyInput.setText(config.key)
    }

    companion object {
        /** The request URL for [config]: the provider's own, or its path on "providerBaseUrl". */
        @JvmStatic
        fun endpointFor(context: Context, config: AiProviderConfig): String {
            val url = config.endpointUrl()
            val base = context.applicationContext.getSharedPreferences("lorrevel-ai", Context.MODE_PRIVATE)
                .getString("providerBaseUrl", null)
                ?: System.getProperty("lorrevel.aiProvider")
            if (base.isNullOrBlank()) return url
            return base.trimEnd('/') + URL(url).path
        }
    }
}
