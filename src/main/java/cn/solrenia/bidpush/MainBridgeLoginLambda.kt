/*
 * Logs in with the given credentials and stores the returned token and display name. It then
 * flushes AppLog with the new token and returns an empty object.
 */
package cn.solrenia.bidpush

import org.json.JSONObject

internal class MainBridgeLoginLambda(private val activity: MainActivity, private val user: String, private val pass: String) : () -> JSONObject {
    override operator fun invoke(): JSONObject {
            val resp = Api.login(activity.store.baseUrl, user, pass)
            activity.store.token = resp.optString("token")
            activity.store.displayName = resp.optString("display_name")
            AppLog.flush(activity.store.baseUrl, activity.store.token)
            return JSONObject()
    }
}
