/*
 * Reads a bundled asset as UTF-8 text and returns it under "text". The name must first match the
 * allowed pattern; a name with a slash is refused with an exception.
 */
package cn.solrenia.bidpush

import java.io.BufferedReader
import java.io.InputStreamReader

import org.json.JSONObject

internal class MainBridgeAssetLambda(private val name: String, private val activity: MainActivity) : () -> JSONObject {
    override operator fun invoke(): JSONObject {
            if (!name.matches(Regex("[A-Za-z0-9_.-]+"))) throw IllegalArgumentException("不支持的资源名")
            val text = BufferedReader(InputStreamReader(activity.assets.open(name), Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { it.readText() }
            return JSONObject().put("text", text)
    }
}
