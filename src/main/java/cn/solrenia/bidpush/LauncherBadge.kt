/*
 * Keeps the launcher icon badge in step with a count supplied by the caller, through two paths.
 * First, broadcasts go to several vendor-specific launcher actions on every update. Then a quiet
 * ongoing notification carries the count through setNumber. A count of zero or less sends zero to
 * the launchers and cancels the notification instead of posting it. The notification channel is
 * created lazily on the first post, and each broadcast, post and cancel sits in its own try block
 * so one failure does not stop the others.
 */
package cn.solrenia.bidpush

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * 桌面图标「红点+未读数」。机制分两条：
 *
 * 1) 一条常驻、不出声、开启角标的通知，角标数走 setNumber，点一下进 APP。
 * 2) 各厂商 launcher 的专用角标广播兜底。
 */
object LauncherBadge {

    private const val CHANNEL_ID = "bid_badge_v1"
    private const val NOTIF_ID = 5000001

    /** 设为 count；<=0 则撤掉常驻角标通知并把厂商角标清零 */
    fun update(ctx: Context, count: Int) {
        // Negative counts are clamped, so -3 and 0 both clear the badge.
        val c = if (count > 0) count else 0
        // Vendor broadcasts are sent for zero as well, so those launchers are told to clear their
        // badge.
        vendorBadges(ctx, c)
        if (c <= 0) { cancel(ctx); return }
        try {
            // The channel must exist before notify, because the notification is built against
            // CHANNEL_ID.
            ensureChannel(ctx)
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, build(ctx, c))
        } catch (_: Exception) {}
    }

    fun clear(ctx: Context) = update(ctx, 0)

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left untouched, so any changes the user made to it are kept.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID, ctx.getString(R.string.badge_channel_name), NotificationManager.IMPORTANCE_LOW
        ).apply {
            // LOW importance with sound and vibration off keeps the notification silent while the
            // channel still allows a badge.
            setShowBadge(true)      // 允许该渠道出角标
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(ch)
    }

    private fun build(ctx: Context, count: Int): Notification {
        // Falls back to MainActivity when the package has no launch intent.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent(ctx, MainActivity::class.java)
        launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Using NOTIF_ID as the request code together with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent across updates. FLAG_IMMUTABLE supplies the explicit mutability flag that
        // newer Android versions demand.
        val pi = PendingIntent.getActivity(
            ctx, NOTIF_ID, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(ctx.getString(R.string.badge_notif_text, count))
            .setNumber(count)
            .setBadgeIconType(Notification.BADGE_ICON_SMALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(pi)
            .build()
    }

    private fun cancel(ctx: Context) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Cancels by NOTIF_ID alone, matching the id used by notify in update.
            nm.cancel(NOTIF_ID)
        } catch (_: Exception) {}
    }

    /** 各厂商 launcher 专用角标广播的兜底，各自失败互不影响 */
    private fun vendorBadges(ctx: Context, count: Int) {
        val pkg = ctx.packageName
        // Without a launch activity there is no component to name, so no vendor broadcast is sent
        // at all.
        val cls = ctx.packageManager.getLaunchIntentForPackage(pkg)?.component?.className ?: return
        // The component string has the form package/class, as the first three broadcasts expect.
        val component = "$pkg/$cls"

        try {
            ctx.sendBroadcast(Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE").apply {
                putExtra("android.intent.extra.update_application_component_name", component)
                // This action receives zero as an empty text rather than the string 0.
                putExtra("android.intent.extra.update_application_message_text", if (count > 0) count.toString() else "")
            })
        } catch (_: Exception) {}
        // 华为
        try {
            ctx.sendBroadcast(Intent("com.huawei.android.launcher.action.CHANGE_BADGE").apply {
                putExtra("com.huawei.android.launcher.extra.COMPONENT_NAME", component)
                putExtra("com.huawei.android.launcher.extra.COUNT", count)
            })
        } catch (_: Exception) {}
        // 荣耀
        try {
            ctx.sendBroadcast(Intent("com.hihonor.android.launcher.action.CHANGE_BADGE").apply {
                putExtra("com.hihonor.android.launcher.extra.COMPONENT_NAME", component)
                putExtra("com.hihonor.android.launcher.extra.COUNT", count)
            })
        } catch (_: Exception) {}
        // OPPO
        try {
            // This broadcast names the package only and repeats the count under two keys.
            ctx.sendBroadcast(Intent("com.oppo.unsettledevent").apply {
                putExtra("pakeageName", pkg)
                putExtra("number", count)
                putExtra("upgradeNumber", count)
            })
        } catch (_: Exception) {}
        try {
            ctx.sendBroadcast(Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
                putExtra("packageName", pkg)
                putExtra("className", cls)
                putExtra("notificationNum", count)
            })
        } catch (_: Exception) {}
        // 索尼
        try {
            ctx.sendBroadcast(Intent("com.sonyericsson.home.action.UPDATE_BADGE").apply {
                putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", pkg)
                putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", cls)
                // This launcher takes a show flag, which is false when the count is zero, plus the
                // count as a string.
                putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0)
                putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE_COUNT", count.toString())
            })
        } catch (_: Exception) {}
    }
}
