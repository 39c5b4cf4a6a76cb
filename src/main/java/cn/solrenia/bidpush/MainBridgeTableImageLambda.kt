/*
 * Fetches a match's table image and returns its bytes under "b64" as Base64 without line breaks. A
 * non-numeric matchId throws from toLong.
 */
package cn.solrenia.bidpush

import org.json.JSONObject

internal class MainBridgeTableImageLambda(private val activity: MainActivity, private val matchId: String, private val name: String) : () -> JSONObject {
    override operator fun invoke(): JSONObject {
            val bytes = Api.tableImage(activity.store.baseUrl, activity.store.token, matchId.toLong(), name)
            return JSONObject().put("b64", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
    }
}
