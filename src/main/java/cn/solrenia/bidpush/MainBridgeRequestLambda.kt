/*
 * Relays a request to the server through Api.bridgeRequest using the stored token. The method is
 * uppercased and then checked before the path is checked.
 */
package cn.solrenia.bidpush

import org.json.JSONObject

/** 白名单收紧(仅 /api/ + GET/POST)。
 *  JSON 体以字符串传入，回传按 JSON 解析，解析失败时原文放进 __text */
internal class MainBridgeRequestLambda(private val method: String, private val path: String, private val body: String, private val activity: MainActivity) : () -> JSONObject {
    override operator fun invoke(): JSONObject {
            val m = method.uppercase()
            if (m != "GET" && m != "POST") throw IllegalArgumentException("不支持的请求方法")
            if (!path.startsWith("/api/")) throw IllegalArgumentException("不支持的路径")
            // A blank body sends no payload and no content type.
            val payload = if (body.isBlank()) null else body.toByteArray(Charsets.UTF_8)
            val bytes = Api.bridgeRequest(activity.store.baseUrl, activity.store.token, m, path, payload, if (payload != null) "application/json; charset=utf-8" else null)
            val text = String(bytes, Charsets.UTF_8)
            // A blank reply gives an empty object.
            return if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (e: Exception) { JSONObject().put("__text", text) }
    }
}
