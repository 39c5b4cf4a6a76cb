/*
 * Starts the polling service after boot or after this app is updated, but only when the stored
 * session is marked logged in; any other broadcast action is ignored.
 */
package cn.solrenia.bidpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// 开机或应用更新后：若已登录，自动拉起推送服务；失败则记日志并上传。
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        val a = intent?.action ?: return
        if (a != Intent.ACTION_BOOT_COMPLETED && a != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val store = Store(ctx)
        if (!store.loggedIn) return
        // On failure the error is logged and a flush is queued at once using the stored address
        // and token.
        try { PollService.start(ctx) } catch (e: Exception) {
            AppLog.e("boot.start.fail", "开机拉起推送服务失败", AppLog.errData(e))
            AppLog.flush(store.baseUrl, store.token)
        }
    }
}
