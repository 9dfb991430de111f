/*
 * Builds one value for an AdminServer each time it is invoked, with kind choosing what. Kinds 0 to
 * 7 give the usage snapshot, the gate store, a new tracker, a new ControlManager, a session, a
 * parent account wrapper, a permission page as JSON, and whether the AI settings are complete. Any
 * other kind returns the current control status.
 */
package app.lorrevel.ui2

import app.velbetra.android.MainApplication
import app.lorrevel.ui2.QuotaCalculator as DeviceTracker
import org.json.JSONArray
import org.json.JSONObject

class LazyProvider(private val owner: AdminServer, private val kind: Int) : () -> Any? {
    /**
     * The default branch passes bridgeAvailable false, so a switch running in startControl shows
     * as "changing".
     */
    override fun invoke(): Any? = when (kind) {
        0 -> (owner.catalogProvider.value as DeviceTracker).snapshot()
        1 -> LorreVel.helper.getGateStore(owner.context)
        2 -> DeviceTracker(owner.context, owner.profile())
        // The ControlManager reuses the tracker from catalogProvider instead of building a new one
        // as kind 2 does.
        3 -> ControlManager(owner.context, owner.profile(), owner.catalogProvider.value as DeviceTracker)
        4 -> owner.createSession(null, 0, null, null)
        5 -> {
            val service = owner.context
            val manager = (service.applicationContext as MainApplication).receiverProvider.value as ParentAccountManager
            ParentAccountManager2(service, manager)
        }
        6 -> {
            val context = owner.context
            // Each permission row is copied into a JSON array, placed beside the page summary, the
            // instructions and the setup phrase.
            val plan = buildPermissionPage(context, grantedPermissions(context))
            val rows = JSONArray()
            (plan.rows as List<AuthorizationRow>).forEach { row ->
                rows.put(JSONObject()
                    .put("title", if (row.isGranted()) "${row.title}（必须）" else row.title)
                    .put("status", row.status)
                    .put("ready", row.ready)
                    .put("hint", row.hint))
            }
            JSONObject()
                .put("rows", rows)
                .put("summary", plan.summary)
                .put("message", plan.message)
                .put(
                    "instructions",
                    "用 USB 线连接这台设备和电脑，开启 USB 调试，再把口令发给支持本地操作的 AI 软件（如 Codex、WorkBuddy 或豆包工作）。AI 会协助检查并引导你补齐授权。",
                )
                .put("phrase", adbSetupPrompt(context))
        }
        7 -> {
            val diagnostics = AiSettingsStore(owner.context, 0).loadConfig(null)
            // True only when both the model and the API key are non-blank (the provider gives the URL).
            !diagnostics.model.isBlank() && !diagnostics.key.isBlank()
        }
        else -> (owner.keyProvider.value as ControlManager).buildStatus(false)
    }
}
