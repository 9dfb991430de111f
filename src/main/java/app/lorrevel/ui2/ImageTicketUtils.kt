/*
 * Downloads question-bank images over HTTPS and can replace a ticket's url field with the image
 * bytes in Base64. inlineImageData calls downloadImageBytes, which validates the ticket's declared
 * size and MIME type before going through withConnection. That helper opens only https URLs whose
 * host matches the COS pattern, and it always disconnects after the block returns or throws.
 */
package app.lorrevel.ui2

import android.util.Base64
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI

/** 题库配图工具：只从 myqcloud COS 域名下载配图，并可内联为 Base64。 */
internal object ImageTicketUtils {
    @JvmField val COS_URL_PATTERN =
        Regex("[a-z0-9][a-z0-9-]*-[0-9]+\\.cos\\.[a-z0-9-]+\\.myqcloud\\.com")

    val ALLOWED_IMAGE_MIME_TYPES = setOf("image/png", "image/jpeg", "image/svg+xml")

    @JvmStatic fun inlineImageData(response: JSONObject) {
        val imageUrl = response.optString("url")
        if (imageUrl.isNotEmpty()) {
            // The declared size may be at most 2100000 bytes. A larger or non-positive size fails
            // the require in downloadImageBytes.
            val imageBytes = downloadImageBytes(response, 2100000)
            response.remove("url")
            response.put(
                "data",
                Base64.encodeToString(imageBytes, Base64.NO_WRAP),
            )
        }
    }

    @JvmStatic fun downloadImageBytes(
        ticket: JSONObject,
        maxSize: Int,
    ): ByteArray {
        val size = ticket.getInt("size")
        val mimeType = ticket.getString("mime")
        require(size in 1..maxSize && mimeType in ALLOWED_IMAGE_MIME_TYPES)
        val imageUrl = ticket.getString("url")
        return withConnection(
            url = imageUrl,
            method = "GET",
            block = DownloadOrJsonStep(size, ticket, 0),
        ) as ByteArray
    }

    @JvmStatic fun <T> withConnection(
        url: String,
        method: String,
        block: (HttpURLConnection) -> T,
    ): T {
        val parsedUrl = URI(url)
        // An explicit port, user info or fragment fails this check even when the host matches; for
        // example, a matching host followed by ":8443" fails because port is not -1.
        require(
            parsedUrl.scheme == "https" &&
                parsedUrl.host?.matches(COS_URL_PATTERN) == true &&
                parsedUrl.port == -1 &&
                parsedUrl.userInfo == null &&
                parsedUrl.fragment == null
        ) {
            "题库配图地址无效"
        }

        val connection = parsedUrl.toURL().openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so the response comes only from the host validated
            // above.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.requestMethod = method
            return block(connection)
        } finally {
            connection.disconnect()
        }
    }
}
