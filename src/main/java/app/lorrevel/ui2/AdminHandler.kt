package app.lorrevel.ui2

import org.json.JSONObject

/**
 * The editor server's loaders, picked by kind: 0 reads an asset's bytes, 1 reads or changes the
 * study-report switch, 2 switches control on or off and returns its status, 3 returns the AI
 * settings.
 */
class AdminHandler(private val owner: AdminServer, private val kind: Int) : (Any?) -> Any? {
    fun load(value: Any?): Any? = invoke(value)

    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> owner.context.assets.open(value as String).use { it.readBytes() }
        1 -> {
            val request = value as JSONObject?
            val store = owner.profile()
            // A GET passes null; a POST sets the switch it names.
            if (request != null) {
                require(request.length() == 1 && request.opt("enabled") is Boolean) { "学情分析设置无效" }
                store.setStudyAnalysis(request.getBoolean("enabled"))
            }
            JSONObject().put("enabled", store.isStudyAnalysisEnabled())
        }
        2 -> (owner.keyProvider.value as ControlManager).startControl(value == true, null)
        else -> {
            val config = AiSettingsStore(owner.context, 0).loadSettings(value as String?)
            val store = owner.profile()
            JSONObject()
                .put("provider", config.provider)
                .put("model", config.model)
                .put("key", config.key)
                .put("studyEnabled", store.isStudyAnalysisEnabled())
        }
    }
}
