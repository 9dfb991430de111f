/*
 * Builds LAN servers for this device and answers requests by routing them through the default
 * LanServer. createSession gathers the account manager, the AI settings, the bundled admin HTML
 * page and the lazily built guard and discovery objects into one LanServer. handleRequest first
 * checks the default server's parent state and the token, then limits methods and sections,
 * answers PIN checks itself and sends everything else down an /api path, turning results and
 * exceptions into status codes. The companion reads AI provider settings from JSON and saves them.
 */
package app.lorrevel.ui2

import aiconfig.AiSettingsCallback
import android.content.Context
import app.velbetra.android.MainApplication
import app.quiz.tasks.QuizTaskLambda as ServerCallback
import app.lorrevel.ui2.GateTask as NoticeHandler
import app.lorrevel.ui2.LazyProvider as AdminTask
import java.io.IOException
import java.net.InetAddress
import org.json.JSONException
import org.json.JSONObject

/**
 * Each lazy holds an AdminTask with its own index and is created on first use. Its value is cast
 * at the point of use: the guard to LorreVel, the key provider to ControlManager, the default
 * server to LanServer and discovery to ParentAccountManager2.
 */
class AdminServer(val context: Context) {
    var session: LanServer? = null
    /**
     * This token holder is shared by every server created without a peer.
     */
    val sessions = AuthTokenHolder()
    val entryGuardLazy = lazy(AdminTask(this, 1))
    val catalogProvider = lazy(AdminTask(this, 2))
    val keyProvider = lazy(AdminTask(this, 3))
    val defaultServerLazy = lazy(AdminTask(this, 4))
    val discoveryLazy = lazy(AdminTask(this, 5))

    /**
     * Opening or reading the admin HTML asset can throw IOException, which reaches the caller
     * unchanged.
     */
    @Throws(IOException::class)
    fun createSession(address: InetAddress?, port: Int, peer: (() -> Boolean)?, timeout: Long?): LanServer {
        val notifications = app.valranix.ValraNixManager(context)
        val application = context.applicationContext as MainApplication
        val accountManager = application.receiverProvider.value as ParentAccountManager
        val accountSession = AccountSession2(accountManager, keyProvider.value as ControlManager)
        val aiSettings = AiSettingsStore(context, 0)
        val aiConfig = AiSettingsCallback(context)
        val adminHtml = context.assets.open("lorrevel-admin.html").bufferedReader().use { it.readText() }
        val guard = profile()
        val discovery = discoveryLazy.value as ParentAccountManager2
        // Discovery is only advertised for a bound address without a peer session.
        val advertised = if (address == null || peer != null) null else discovery
        // A server with a peer gets a fresh AuthTokenHolder, so its tokens stay apart from the
        // shared holder.
        val serverSessions = if (peer == null) sessions else AuthTokenHolder()
        return LanServer(
            guard, address, adminHtml, AdminTask(this, 0), NoticeHandler(10, notifications, this),
            ServerCallback(8, this, notifications), AdminTask(this, 8), AdminHandler(this, 2),
            accountSession::operate, AdminHandler(this, 3), MultiModeCallback(this, aiConfig, aiSettings, 3),
            JsonPredicate(this, aiConfig, aiSettings, 0), port, peer, timeout, AdminHandler(this, 0),
            serverSessions, AdminHandler(this, 1), AdminTask(this, 6), AdminTask(this, 7),
            JsonPredicate(this, aiConfig, aiSettings, 1), ServerCallback(7, this, accountManager),
            accountManager::isWebsiteDeviceOwner, advertised, accountManager::publicCatalog
        )
    }

    fun profile(): LorreVel = entryGuardLazy.value as LorreVel

    /**
     * Checks done before the try below (parent state, method, AI payload) throw to the caller
     * instead of producing a status pair.
     */
    @Throws(JSONException::class)
    fun handleRequest(token: String, operation: String, method: String, payload: JSONObject): Pair<Int, JSONObject> {
        val server = defaultServerLazy.value as LanServer
        // The request fails when the default server already has a parentAuth set, or when its
        // deferred handler does not answer true for this token; a null answer also fails.
        if (server.parentAuth != null || server.deferredHandler.invoke(token) != true) {
            throw IllegalStateException("\u5bb6\u957f\u8d26\u53f7\u5df2\u53d8\u5316")
        }
        // GET may read only sections listed in SECTIONS, and POST may write only sections listed
        // in WRITE_SECTIONS. Any other method fails, so PUT on any section is rejected here.
        val allowed = if (method == "GET") {
            operation in LanServer.SECTIONS
        } else {
            method == "POST" && operation in LanServer.WRITE_SECTIONS
        }
        if (!allowed) {
            throw IllegalArgumentException("\u8bf7\u5728\u5b69\u5b50\u8bbe\u5907\u5b8c\u6210\u6b64\u64cd\u4f5c")
        }
        // Locking on the store keeps the PIN check and the reads of the error message and revision
        // together. A wrong PIN gives 400 with the store's message, and a right one gives 200 with
        // authRevision as a string.
        if (operation == "verify-entry") {
            synchronized(server.store) {
                return if (!server.store.verifyPin(payload.optString("password"))) {
                    400 to JSONObject().put("error", server.store.pinErrorMessage())
                } else {
                    200 to JSONObject().put("revision", server.store.authRevision.toString())
                }
            }
        }
        if (operation == "ai" || operation == "ai-test") {
            // Remotely only the switches may change; model and key stay on the child device.
            val onlySwitches = payload.keys().asSequence().all { it in setOf("guidanceEnabled", "studyEnabled") }
            if (!onlySwitches || operation == "ai-test" && payload.length() != 0) {
                throw IllegalArgumentException("\u8bf7\u5728\u5b69\u5b50\u8bbe\u5907\u914d\u7f6e AI \u6a21\u578b\u548c\u5bc6\u94a5")
            }
        }
        return try {
            val path = "/api/$operation"
            val body = payload.toString().toByteArray(Charsets.UTF_8)
            // The JSON payload is sent as UTF-8 bytes to the matching /api path, with the caller's
            // token and the other arguments left null.
            val response = server.route(method, path, body, null, null, null, token)
            // An unauthorised 401 from routing reaches the caller as 403 with a fixed error
            // message.
            if (response.label == 401) {
                403 to JSONObject().put("error", "\u8bbe\u5907\u5bb6\u957f\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5")
            } else {
                // If the response content is not valid JSON, the parse throws here and the catch
                // below turns it into 400.
                response.label to JSONObject(response.content)
            }
        } catch (e: IllegalAppStateException) {
            409 to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            // IllegalAppStateException maps to 409. Every other exception maps to 400, using a
            // fixed fallback text when the message is null.
            400 to JSONObject().put("error", e.message ?: "\u64cd\u4f5c\u5931\u8d25")
        }
    }

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun parseProvider(settings: AiSettingsStore, json: JSONObject): AiProviderConfig {
            if (json.has("provider")) {
                val provider = json.getString("provider")
                val model = json.getString("model").trim()
                val key = json.getString("key").trim()
                return AiProviderConfig(provider, model, key)
            }
            return settings.loadSettings(null)
        }

        @JvmStatic
        fun tryApply(aiConfig: AiSettingsCallback, settings: AiSettingsStore, json: JSONObject, skipIfSame: Boolean): Boolean {
            return runCatching {
                require(json.length() == 0 || json.has("provider"))
                val config = parseProvider(settings, json)
                if (!skipIfSame || !aiConfig.matches(config)) {
                    aiConfig.save(config)
                }
                // With no provider, the applied config must still equal a fresh load of the stored
                // settings, or the call reports false.
                check(json.has("provider") || config == settings.loadSettings(null))
            }.isSuccess
        }
    }
}

/**
 * A family-website request carries the parent account (uid) its session belongs to, checked by the
 * family server that queued it; it acts for this device only while that parent is the signed-in owner.
 */
private fun ParentAccountManager.isWebsiteDeviceOwner(token: String): Boolean = isOwnerSignedIn(token)

/**
 * The public question catalog (op directory, list, search, cards, image) through the family
 * server, answered from the local cache where CachedFetch allows it.
 */
private fun ParentAccountManager.publicCatalog(request: JSONObject): JSONObject {
    // Copying through a string round trip lets the removals below leave the caller's object
    // unchanged.
    val body = JSONObject(request.toString())
    // A missing or non-string "op" throws IllegalArgumentException.
    val op = body.remove("op") as? String ?: throw IllegalArgumentException("公共题库请求无效")
    // catalogCacheOnly is dropped and not sent on.
    body.remove("catalogCacheOnly")
    // The revision is taken out of the body and passed to CachedFetch separately; it is null when
    // absent or not a string.
    val revision = body.remove("revision") as? String
    val endpoint = BackendAddress.url("/api/question-catalog")
    // The result is cast to JSONObject, so any other result type throws ClassCastException.
    return withFreshSession(CachedFetch(this, op, body, endpoint, revision)) as JSONObject
}
