/*
 * Clears the stored login and replies with an empty JSON object.
 */
package cn.solrenia.bidpush

import org.json.JSONObject

internal class MainBridgeLogoutLambda(private val activity: MainActivity) : () -> JSONObject {
    override operator fun invoke(): JSONObject {
            activity.store.clearLogin()
            return JSONObject()
    }
}
