/*
 * Builds the reply for one of three study request types from the application's current status
 * JSON, then encrypts it with the 32-byte key sent in the request. study-reports returns the daily
 * and weekly sections with reports trimmed and each topic's question list replaced by a count.
 * study-topic pages through one topic's questions. study-image returns one chunk of a cached image
 * file after checking that the status references it. The serialized reply is sealed with AES-GCM
 * under a fresh IV, with requestId:type as associated data, so decrypting with another request id
 * or type fails the tag check.
 */
package app.lorrevel.ui2

import android.content.Context
import app.velbetra.android.MainApplication
import java.io.RandomAccessFile
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * 按请求类型生成学情数据，并用请求携带的 studyKey 以 AES-GCM 加密（AAD 为 requestId:type）。
 */
object StudyPayloadSealer {
    /**
     * The type values that sealResponse handles; any other type reaches the error branch.
     */
    val studyTypes = setOf("study-reports", "study-topic", "study-image")

    fun sealResponse(
        context: Context,
        type: String,
        requestId: String,
        request: JSONObject,
    ): JSONObject {
        val key = Base64.getDecoder().decode(request.getString("studyKey"))
        // Only a 32-byte key, which selects AES-256, is accepted, and it is checked before any
        // status data is read.
        require(key.size == 32) { "学情会话已失效，请刷新后重试" }
        val application = context.applicationContext
        val status = (application as MainApplication).appListProvider.value
        val rawResponse =
            when (type) {
                "study-reports" -> {
                    status.publishState()
                    // apply edits status.status in place and returns that same object as the
                    // reply.
                    status.status.apply {
                        listOf("daily", "weekly").forEach { period ->
                            val item = getJSONObject(period)
                            item.optJSONObject("report")?.let { report ->
                                item.put(
                                    "report",
                                    JSONObject().apply {
                                        // Only these four report fields are kept; report.get
                                        // throws if any of them is missing.
                                        listOf("start", "end", "stats", "findings").forEach { name ->
                                            put(name, report.get(name))
                                        }
                                    },
                                )
                            }
                            jsonArrayField("topics", item.getJSONObject("knowledge"))
                                .objects()
                                .forEach { topic ->
                                    topic.remove("questions")?.let { it as? JSONArray }?.length()
                                        ?.let { topic.put("questionCount", it) } ?: topic.put("questionCount", 0)
                                }
                        }
                    }
                }
                "study-topic" -> {
                    val response = status.status
                    val period = request.getString("period")
                    require(period in setOf("daily", "weekly")) { "学情日期无效" }
                    val knowledge = response.getJSONObject(period).getJSONObject("knowledge")
                    // A different start means the client is paging an older knowledge window, so
                    // the request is refused.
                    require(knowledge.getString("start") == request.getString("start")) { "学情已更新，请刷新后查看" }
                    val topic =
                        jsonArrayField("topics", knowledge).objects().firstOrNull {
                            it.optString("category") == request.optString("category") &&
                                it.optString("topic") == request.optString("topic")
                        } ?: throw IllegalArgumentException("知识点已变化，请刷新后查看")
                    val questions = jsonArrayField("questions", topic)
                    var offset = request.getInt("offset")
                    // offset may equal the length, which yields an empty page with next null.
                    require(offset in 0..questions.length()) { "学情分页位置无效" }
                    var bytes = 0
                    val page = JSONArray()
                    // A page ends at 12 questions or before a question that would push the
                    // serialized total over 160,000 bytes. With 50,000-byte questions, three give
                    // 150,000, the fourth makes 200,000, so the page holds three.
                    while (offset < questions.length() && page.length() < 12) {
                        val question = questions.getJSONObject(offset).toString()
                        val size = question.toByteArray().size
                        // A single question at or above the limit could never fit a page, so it is
                        // refused outright.
                        require(size < 160_000) { "此题内容较大，请在孩子设备上查看" }
                        bytes += size
                        if (bytes > 160_000) break
                        page.put(questions.getJSONObject(offset)); offset++
                    }
                    // next is the index of the first unsent question, or JSON null once the topic
                    // is exhausted.
                    JSONObject().put("questions", page).put("next", if (offset < questions.length()) offset else JSONObject.NULL)
                }
                "study-image" -> {
                    val status = status.status
                    val fileName = request.getString("id")
                    val answer = request.getBoolean("answer")
                    val offset = request.getInt("offset")
                    require(LorreVelHelper.isKnownImage(fileName) && offset >= 0) { "学情图片请求无效" }
                    // Only images referenced by a daily or weekly question are served; answer
                    // picks answerImage matching over imageIds membership.
                    val referenced =
                        sequenceOf("daily", "weekly")
                            .flatMap { period ->
                                jsonArrayField("topics", status.getJSONObject(period).getJSONObject("knowledge")).objects()
                            }
                            .flatMap { topic -> jsonArrayField("questions", topic).objects() }
                            .any { if (answer) it.optString("answerImage") == fileName else fileName in it.imageIds() }
                    // answer also selects which cache the file is read from.
                    val cache = LorreVel.helper.getGateStore(context).let { if (answer) it.answerImages else it.questionImages }
                    require(referenced && cache.hasImage(fileName)) { "学情图片已不可用" }
                    RandomAccessFile(cache.fileFor(fileName), "r").use { file ->
                        val total = file.length().toInt()
                        require(offset < total) { "学情图片位置无效" }
                        // Chunks are at most 120,000 bytes: for a 300,000-byte file, offsets 0,
                        // 120,000 and 240,000 return 120,000, 120,000 and 60,000 bytes.
                        val chunkSize = min(120_000, total - offset)
                        val data = ByteArray(chunkSize)
                        file.seek(offset.toLong())
                        file.readFully(data)
                        // The chunkSize field is always 120,000, while data can be shorter on the
                        // last chunk.
                        JSONObject().put("type", ImageCache.mimeTypeOf(fileName)).put("total", total).put("chunkSize", 120_000)
                            .put("data", Base64.getEncoder().encodeToString(data))
                    }
                }
                else -> error("学情请求无效")
            }
        val plaintext = rawResponse.toString()
        // A new random 12-byte IV per reply, as GCM needs a unique IV for each encryption under
        // one key.
        val iv = ByteArray(12).apply { SecureRandom().nextBytes(this) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // Cipher requires the associated data before doFinal; doFinal appends the 128-bit tag
            // to the ciphertext.
            updateAAD("$requestId:$type".toByteArray())
        }
        // The reply carries only the IV and the sealed bytes, both Base64-encoded.
        return JSONObject()
            .put("iv", Base64.getEncoder().encodeToString(iv))
            .put(
                "sealed",
                Base64.getEncoder().encodeToString(cipher.doFinal(plaintext.toByteArray())),
            )
    }
}

/* The names this file reads for the report manager's status and the shared JSON helpers. */
internal val StudyReportManager.status: JSONObject
    get() = getStatus()

private fun jsonArrayField(name: String, json: JSONObject): JSONArray = json.arrayOrEmpty(name)

private fun JSONArray.objects(): List<JSONObject> = jsonObjects()

private fun JSONObject.imageIds(): List<String> = referencedImageIds(this)
