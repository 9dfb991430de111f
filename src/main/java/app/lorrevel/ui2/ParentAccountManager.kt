/*
 * Keeps a parent account's signed-in session, the parent uid bound to this phone ("owner") and a
 * cached control authorization, all stored in the "lorrevel-account" preferences. Sign-in goes
 * through startFlow, which posts a random secret and gets a flow id, then claimFlow, which is
 * called until the server stops answering "waiting" and then checks and installs the session,
 * owner and PIN. Requests that need a token go through withFreshSession, which refreshes a token
 * close to expiry and signs out on HTTP 401. The shown callers change the session under
 * sessionLock, and touch the record and stateVersion under ownerLock. PIN changes happen under the
 * gate store's own lock, which is taken after sessionLock. stateVersion goes up whenever the
 * account changes, so approvals issued under an earlier account stop passing checkApproval.
 */
package app.lorrevel.ui2

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import androidx.core.content.edit
import app.velbetra.android.MainApplication
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.SecureRandom
import java.util.regex.Pattern
import org.json.JSONObject

class ParentAccountManager(@JvmField val appContext: Context) {
  @JvmField val prefs = appContext.getSharedPreferences("lorrevel-account", Context.MODE_PRIVATE)
  private val apiUrl: String get() = BackendAddress.url("/api/account")
  @JvmField val deviceStore = AiClient(appContext, 5)
  /**
   * Both secure stores share the same preferences under the keys "session" and
   * "controlAuthorization"; hasStoredSession checks the "session" key directly.
   */
  private val sessionStore = AiSessionStore(prefs, "session")
  private val controlStore = AiSessionStore(prefs, "controlAuthorization")
  @JvmField val feedbackInbox = AccountStore(File(appContext.noBackupFilesDir, "feedback-inbox"))
  @JvmField val sessionLock = Any()
  @JvmField val ownerLock = Any()
  /**
   * Each lazy source is computed once. The device id is read as a String and the boot count as a
   * Number, and a negative boot count blocks approvals in currentApproval, confirmApproval and
   * fetchProfile.
   */
  @JvmField val deviceIdSource = lazy(DeviceInfoProvider(this, 0))
  private val bootCountSource = lazy(DeviceInfoProvider(this, 1))

  /**
   * These flags make loadSession and loadRecord read storage only once; the setters also set them,
   * so a later load never overwrites a value that was just written.
   */
  private var sessionLoaded = false
  private var recordLoaded = false

  @Volatile
  @JvmField var session: AccountSession? = null
  private var cachedRecord: ControlAuthorization? = null
  @Volatile
  @JvmField var sessionChecked = false
  @JvmField var stateVersion = 0L

  @Volatile
  @JvmField var profile = ChildProfile()
  /**
   * clearSession puts these elapsed-realtime stamps back to the same start values.
   */
  @JvmField var profileFetchedAt = -300_000L
  @JvmField var refreshBackoff = -10_000L

  fun hasStoredSession(): Boolean {
    return prefs.contains("session")
  }

  /**
   * Returns false for an empty owner, and otherwise only when the bound owner equals the stored
   * session's uid.
   */
  fun isOwnerSignedIn(owner: String): Boolean {
    return synchronized(sessionLock) {
      owner.isNotEmpty() && owner == getOwner() && loadSession()?.identity?.uid == owner
    }
  }

  /**
   * The check and the action run under one hold of sessionLock, so the session cannot change
   * between them; a mismatch throws IllegalStateException before the action runs.
   */
  fun withOwnerCheck(owner: String, action: () -> Any?): Any? {
    return synchronized(sessionLock) {
      check(owner == getOwner() && loadSession()?.identity?.uid == owner) { "家长账号已变化" }
      action.invoke()
    }
  }

  /**
   * A token is reused only while it has more than 10 s left. For example, expires = now + 5000
   * gives a refresh first. transform also runs under sessionLock, so a CheckStateException from
   * its own requests (HTTP 401 in postJson) also clears the session and becomes
   * ParentLoginRequiredException.
   */
  fun withFreshSession(transform: (AccountSession) -> Any?): Any? {
    return synchronized(sessionLock) {
      val loaded = loadSession() ?: throw ParentLoginRequiredException()
      try {
        val current = if (loaded.expires > System.currentTimeMillis() + 10_000L) loaded else {
          val refreshed = postToApi(12, "refresh", null, JSONObject().put("refresh", loaded.refresh), this).getJSONObject("session")
          val next = AccountSession(
            AccountIdentity(refreshed.getString("uid"), refreshed.getString("phone")),
            refreshed.getString("token"),
            refreshed.getString("refresh"),
            refreshed.getLong("expires"),
          )
          // A refreshed session is stored only if it keeps the same uid.
          check(next.identity.uid == loaded.identity.uid)
          setSession(next)
          next
        }
        transform(current)
      } catch (error: CheckStateException) {
        clearSession()
        throw ParentLoginRequiredException("登录已过期，请重新登录")
      }
    }
  }

  /**
   * The callback runs inside withFreshSession and gets the current session; its result is cast to
   * JSONObject.
   */
  fun requestInbox(inbox: AccountReplyStore, op: String, owner: String? = null, length: Long? = null): JSONObject {
    return withFreshSession(CachedFetch(inbox, this, owner, length, op)) as JSONObject
  }

  fun postOwnerRequest(owner: String, path: String?, body: JSONObject): JSONObject {
    return withFreshSession(RemoteBankRequest(0, owner, path, body, this)) as JSONObject
  }

  /**
   * The owner is bound only if a PIN is still set and the gate revision still equals the epoch the
   * caller captured; saveOwner leaves an existing owner unchanged.
   */
  fun adoptOwnerIfCurrent(identity: AccountIdentity, epoch: Long) {
    val gate = LorreVel.helper.getGateStore(appContext)
    synchronized(gate) {
      if (gate.hasPin() && gate.getAuthRevision() == epoch) {
        saveOwner(identity.uid)
      }
    }
  }

  /**
   * The cheap checks run without locks. The locks are then taken in the same order as claimFlow
   * uses, sessionLock then gate.
   */
  fun adoptCurrentOwner(epoch: Long) {
    if (getOwner().isNotEmpty() || !hasStoredSession()) return
    synchronized(sessionLock) {
      val current = loadSession()?.identity ?: return
      val gate = LorreVel.helper.getGateStore(appContext)
      synchronized(gate) {
        if (gate.getAuthRevision() == epoch && gate.hasPin()) {
          saveOwner(current.uid)
        }
      }
    }
  }

  private fun saveOwner(uid: String) {
    synchronized(ownerLock) {
      // This short-circuits: an empty uid or an owner that is already bound writes nothing and
      // passes. Otherwise commit() writes synchronously, and a false result throws, so the owner
      // is written at most once.
      check(uid.isEmpty() || getOwner().isNotEmpty() || prefs.edit().putString("owner", uid).commit()) { "家长账号保存失败，请重试" }
    }
  }

  fun reportAnalytics(op: String, request: JSONObject): JSONObject {
    // AccountMatcher's String result is sent as the bearer value, and "/api/analytics" replaces
    // the account path on the same host.
    val base = withFreshSession(AccountMatcher(this, op)) as String
    val url = URI(apiUrl).resolve("/api/analytics").toString()
    return postJson("report", base, url, request)
  }

  /**
   * All conditions must hold. An empty owner accepts any uid. Both clocks must be within 24 h
   * (86_400_000 ms) and not behind the stored stamps, and the boot count must match, so a reboot
   * invalidates the record. For example, checkedAt = 1000 and now = 86_401_000 gives a difference
   * of exactly 86_400_000, which is not less, so the record is invalid.
   */
  private fun isApprovalValid(approval: ControlAuthorization): Boolean {
    val owner = getOwner()
    val device = deviceIdSource.value as String
    val wallClock = System.currentTimeMillis()
    val elapsed = SystemClock.elapsedRealtime()
    val boot = getBootCount()
    return approval.uid.isNotEmpty() && isEmptyOrEqual(owner, approval.uid) && approval.device == device && approval.strong && wallClock >= approval.checkedAt && wallClock - approval.checkedAt < 86_400_000L && approval.boot == boot && elapsed >= approval.elapsedAt && elapsed - approval.elapsedAt < 86_400_000L
  }

  fun startFlow(action: ManagementAction, isNativeStart: Boolean): AccountFlow {
    val gate = LorreVel.helper.getGateStore(appContext)
    // The revision is captured before any network call, so claimFlow can detect a PIN change made
    // while the flow was pending.
    val pinRevision = gate.getAuthRevision()
    val owner = if (action == ManagementAction.RECOVER_MANAGEMENT) {
      getOwner().also { check(it.isNotEmpty()) { "这台手机还没有确认家长账号，无法通过短信找回管理密码" } }
    } else {
      getOwner()
    }
    // The 32-byte secret stays only in the returned AccountFlow and must be sent again by
    // claimFlow.
    val secretBytes = ByteArray(32)
    SecureRandom().nextBytes(secretBytes)
    val secret = Base64.encodeToString(secretBytes, 11)
    val request = JSONObject()
      .put("action", action.wireName)
      .put("native", isNativeStart)
      .put("owner", owner)
      .put("secret", secret)
    val result = postToApi(12, "start", null, request, this)
    val flowId = result.getString("flow")
    // The flow id is interpolated into the URL below only after it matches 24–64 URL-safe
    // characters.
    require(Pattern.compile("[A-Za-z0-9_-]{24,64}").matcher(flowId).matches())
    return AccountFlow(flowId, secret, action, isNativeStart, "$apiUrl?flow=$flowId", pinRevision)
  }

  fun claimFlow(flow: AccountFlow, pinInput: String?): AccountIdentity? {
    val result = postToApi(12, "claim", null, JSONObject().put("flow", flow.id).put("secret", flow.secret), this)
    // Callers keep calling while the server reports "waiting"; null means not finished yet.
    if (result.optString("state") == "waiting") return null
    check(result.getString("action") == flow.action.wireName && result.getBoolean("native") == flow.nativeFlag)
    val identity = AccountIdentity(result.getString("uid"), result.getString("phone"))
    synchronized(sessionLock) {
      check(isEmptyOrEqual(getOwner(), identity.uid)) { "请使用与这台手机绑定的家长账号" }
      val gate = LorreVel.helper.getGateStore(appContext)
      if (pinInput != null) {
        val runtimeState = (appContext.applicationContext as MainApplication).repositoryProvider.value as ChildModeController
        check(!runtimeState.hasPendingState()) { "请先关闭管控，再设置家长管理密码" }
      }
      val pinInfo = result.optJSONObject("pin")
      // A recovery result must carry PIN data, and any other action must not.
      check((flow.action == ManagementAction.RECOVER_MANAGEMENT) == (pinInfo != null)) { "账号找回结果与本次操作不符" }
      val sessionObj = result.optJSONObject("session")
      val pendingSession = sessionObj?.let {
        AccountSession(AccountIdentity(it.getString("uid"), it.getString("phone")), it.getString("token"), it.getString("refresh"), it.getLong("expires"))
      }
      // A session from the server is accepted only for a native flow and only for the identity
      // just claimed.
      check(pendingSession == null || (flow.nativeFlag && pendingSession.identity == identity))
      // The first-PIN path is allowed only for a native LOGIN that returned a session, in the
      // ACCOUNT first-run phase, with no PIN, control off and an unchanged revision. Session,
      // owner and PIN are then stored together under the gate lock.
      if (pinInput != null) {
        require(pinInput.length in 6..64 && !pinInput.isBlank()) { "家长管理密码须为 6–64 位" }
        check(flow.action == ManagementAction.LOGIN && flow.nativeFlag && pendingSession != null)
        synchronized(gate) {
          check(
            gate.getFirstRunPhase() == FirstRunPhase.ACCOUNT &&
              !gate.isEnabled() &&
              !gate.hasPin() &&
              gate.getAuthRevision() == flow.pinRevision
          ) { "家长管理密码已设置或管控状态已变化，请返回后重新进入" }
          setSession(pendingSession!!)
          saveOwner(identity.uid)
          gate.setPin(pinInput)
        }
      }
      // Recovery installs the server's salt and hash, and only for the owner already bound here.
      if (pinInfo != null) {
        check(getOwner() == identity.uid) { "这台设备的家长账号不匹配" }
        gate.resetPin(flow.pinRevision, pinInfo.getString("salt"), pinInfo.getString("hash"))
      } else if (pinInput == null) {
        check(gate.getAuthRevision() == flow.pinRevision) { "家长密码已变更，请重新发起操作" }
      }
      if (pendingSession != null) {
        // The PIN path above has already stored the session.
        if (pinInput == null) {
          setSession(pendingSession)
        }
        profile = parseStudentProfile(result.optJSONObject("profile"))
        profileFetchedAt = SystemClock.elapsedRealtime()
      }
      synchronized(gate) {
        // LOGIN or ENABLE binds the owner only on an unconfigured phone: no owner, no PIN, control
        // off.
        if (flow.action == ManagementAction.LOGIN || flow.action == ManagementAction.ENABLE) {
          val currentOwner = getOwner()
          if (currentOwner.isEmpty() && !gate.hasPin() && !gate.isEnabled()) {
            saveOwner(identity.uid)
          }
        }
      }
    }
    return identity
  }

  /**
   * Wraps a valid cached record with the current stateVersion and saveAfterStart = false; returns
   * null if the service is unconfigured, the boot count is negative, or no valid record exists.
   */
  fun currentApproval(): ControlStartApproval? {
    return synchronized(ownerLock) {
      if (!isServiceConfigured() || getBootCount() < 0) return null
      val cached = loadRecord()
      val approval = cached?.let { record -> if (isApprovalValid(record)) record else null } ?: return null
      ControlStartApproval(approval, stateVersion, false)
    }
  }

  fun checkApproval(approval: ControlStartApproval) {
    synchronized(ownerLock) {
      check(approval.epoch == stateVersion && isApprovalValid(approval.authorization)) { "管控授权已变更，请重新开启" }
    }
  }

  fun confirmApproval(approval: ControlStartApproval) {
    synchronized(ownerLock) {
      // Approvals built by currentApproval carry false, so confirmApproval does not save them
      // again.
      if (approval.saveAfterStart && approval.epoch == stateVersion && getBootCount() >= 0 && isApprovalValid(approval.authorization)) {
        setRecord(approval.authorization)
      }
    }
  }

  fun checkIdentity(identity: AccountIdentity) {
    check(isEmptyOrEqual(getOwner(), identity.uid)) { "家长账号与这台手机的绑定不匹配" }
  }

  fun isServiceConfigured(): Boolean {
    return apiUrl.isNotEmpty()
  }

  fun getOwner(): String {
    return prefs.getString("owner", "") ?: ""
  }

  /**
   * Unreadable or incomplete stored JSON loads as null. A null session also empties the feedback
   * inbox.
   */
  fun loadSession(): AccountSession? {
    if (!sessionLoaded) {
      val saved = sessionStore.readSecure()
      session = saved?.let {
        runCatching {
          AccountSession(
            AccountIdentity(it.getString("uid"), it.getString("phone")),
            it.getString("token"),
            it.getString("refresh"),
            it.getLong("expires"),
          )
        }.getOrNull()
      }
      if (session == null) feedbackInbox.clearAll()
      sessionLoaded = true
    }
    return session
  }

  private fun setSession(value: AccountSession?) {
    synchronized(ownerLock) {
      // A change of account means null or a different uid. A token refresh for the same uid keeps
      // stateVersion, sessionChecked and the record.
      val changedAccount = value == null || session?.identity?.uid != value.identity.uid
      if (changedAccount) {
        sessionChecked = false
        stateVersion += 1
        if (value == null) {
          setRecord(null)
        } else if (loadRecord()?.uid != value.identity.uid) {
          setRecord(null)
        }
      }
    }
    // This is computed before the write, because the write creates the "session" key; only the
    // first sign-in stamps analyticsLoginSince.
    val shouldStamp = value != null && !hasStoredSession()
    sessionStore.writeSecure(value?.let {
      JSONObject()
        .put("uid", it.identity.uid)
        .put("phone", it.identity.phone)
        .put("token", it.token)
        .put("refresh", it.refresh)
        .put("expires", it.expires)
    })
    if (value == null) {
      prefs.edit { remove("analyticsLoginSince") }
    } else if (shouldStamp) {
      prefs.edit { putLong("analyticsLoginSince", System.currentTimeMillis()) }
    }
    synchronized(feedbackInbox) {
      // The comparison runs before session is reassigned, so it sees the old account.
      if (value == null || session?.identity?.uid != value.identity.uid) feedbackInbox.clearAll()
      session = value
    }
    sessionLoaded = true
  }

  private fun clearSession() {
    synchronized(sessionLock) {
      setSession(null)
      profile = ChildProfile()
      profileFetchedAt = -300_000L
      refreshBackoff = -10_000L
    }
  }

  /**
   * Sends the session token, because mask 8 has no 4 bit. A strong record for this uid, device and
   * owner gets fresh clock stamps and the current boot count, which restarts its 24 h window.
   */
  fun fetchProfile(session: AccountSession): ChildProfile {
    val remote = postToApi(8, "profile", session.token, JSONObject(), this)
    profile = parseStudentProfile(remote.optJSONObject("profile"))
    profileFetchedAt = SystemClock.elapsedRealtime()
    synchronized(ownerLock) {
      val cached = loadRecord()?.takeIf {
        val device = deviceIdSource.value as String
        getBootCount() >= 0 && it.strong && it.uid == session.identity.uid && it.device == device && isEmptyOrEqual(getOwner(), it.uid)
      }
      if (cached != null) {
        val device = deviceIdSource.value as String
        setRecord(ControlAuthorization(cached.uid, device, cached.strong, System.currentTimeMillis(), SystemClock.elapsedRealtime(), getBootCount()))
      }
    }
    return profile
  }

  // Refreshes the stored profile off the caller's thread; a failure keeps the previous one.
  fun refreshProfileAsync(session: AccountSession) {
    Thread { runCatching { fetchProfile(session) } }.start()
  }

  fun postJson(op: String, path: String?, endpoint: String, request: JSONObject): JSONObject {
    check(endpoint.isNotEmpty()) { "服务尚未配置" }
    val connection = URI(endpoint).toURL().openConnection() as HttpURLConnection
    try {
      connection.instanceFollowRedirects = false
      connection.requestMethod = "POST"
      connection.connectTimeout = 10_000
      // Feedback gets 22 s to read; every other op gets 12 s.
      connection.readTimeout = if (op == "feedback") 22_000 else 12_000
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
      if (path != null) connection.setRequestProperty("Authorization", "Bearer $path")
      // The caller's JSONObject is changed in place to add op and device.
      val payload = request.put("op", op).put("device", deviceIdSource.value as String).toString().toByteArray(Charsets.UTF_8)
      connection.outputStream.use { stream -> stream.write(payload) }
      val code = connection.responseCode
      // HTTP 401 becomes CheckStateException, which withFreshSession turns into sign-out.
      if (code == 401) throw CheckStateException("登录已过期，请重新登录")
      // Error bodies come from errorStream. A body that is missing or not JSON falls through to
      // the generic message below.
      val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
      val remote = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
      if (op == "resolve" && code == 404 && remote != null) {
        throw StateCheckException(remote.optString("error", "有题目已下架或不可用，请重新选择"))
      }
      if (code in 200..299 && remote != null) return remote
      throw IllegalStateException(remote?.optString("error")?.takeIf { it.isNotEmpty() } ?: "账号服务暂不可用，请稍后重试")
    } finally {
      connection.disconnect()
    }
  }

  fun getBootCount(): Int {
    return (bootCountSource.value as Number).toInt()
  }

  private fun loadRecord(): ControlAuthorization? {
    if (!recordLoaded) {
      // A read or parse failure also counts as loaded, so it is not retried until setRecord runs.
      cachedRecord = runCatching {
        controlStore.readSecure()?.let { saved ->
          ControlAuthorization(
            saved.getString("uid"),
            saved.getString("device"),
            saved.getBoolean("strong"),
            saved.getLong("checkedAt"),
            saved.getLong("elapsedAt"),
            saved.getInt("boot"),
          )
        }
      }.getOrNull()
      recordLoaded = true
    }
    return cachedRecord
  }

  private fun setRecord(value: ControlAuthorization?) {
    // A failed write is ignored, and the in-memory value is still replaced.
    runCatching { controlStore.writeSecure(value?.toJson()) }
    cachedRecord = value
    recordLoaded = true
  }

  companion object {
  // Bit 4 of the mask drops the token; the endpoint follows the op.
  @JvmStatic
  fun postToApi(
    timeoutSeconds: Int,
    op: String,
    token: String?,
    request: JSONObject,
    v: ParentAccountManager,
  ): JSONObject {
    // 12 and 4 is non-zero, so refresh, start and claim send no Authorization header. 8 and 4 is
    // 0, so profile sends the token.
    val serviceUrl = if ((timeoutSeconds and 4) != 0) null else token
    // Only "feedback" goes to its own path; every other op posts to the account URL.
    val endpoint = if (op == "feedback") BackendAddress.url("/api/feedback") else v.apiUrl
    return v.postJson(op, serviceUrl, endpoint, request)
  }
  }

  /** Signs out (DialogAction2's reset): clears the stored session and the cached profile. */
  fun reset() = clearSession()
}
