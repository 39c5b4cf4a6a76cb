/*
 * Posts system notifications for matched bid items, admin message replies, important announcements
 * and finished diagram jobs, and builds the ongoing notification of the polling service.
 * ensureChannels creates the two channels the builders name, and it does so only when a channel is
 * absent, so calling it repeatedly keeps what already exists. Each notification kind has its own
 * id band: 1, 2, 3 or 4 million, plus the source id modulo one million. The same number is used as
 * the PendingIntent request code, so reposting for the same source replaces the earlier
 * notification and its tap target.
 */
package cn.solrenia.bidpush

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager

/**
 * 通知：招投标公告用「bid_alerts_v1」通道（高重要性、响铃+震动），
 * 常驻轮询的前台服务用低优「bid_service_v1」通道。点击公告 → DetailActivity 详情。
 */
object Notifier {

    /**
     * Item, message, announcement and diagram notifications all share this channel; once it exists
     * on a device, changes to importance, sound or vibration in the block below don't reach it
     * under the same id.
     */
    const val CHANNEL_ID = "bid_alerts_v1"
    const val SERVICE_CHANNEL_ID = "bid_service_v1"

    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                ctx.getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = ctx.getString(R.string.notif_channel_desc)
                enableVibration(true)
                // Values alternate off and on in milliseconds: no delay, buzz 300, pause 150, buzz
                // 300.
                vibrationPattern = longArrayOf(0, 300, 150, 300)
                val aa = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), aa)
            }
            nm.createNotificationChannel(ch)
        }
        // The service channel is low importance with no badge, so the ongoing poll notification
        // stays quiet.
        if (nm.getNotificationChannel(SERVICE_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    SERVICE_CHANNEL_ID,
                    ctx.getString(R.string.notif_service_ticker),
                    NotificationManager.IMPORTANCE_LOW
                ).apply { setShowBadge(false) }
            )
        }
    }

    private fun detailIntent(ctx: Context, itemRaw: String, req: Int): PendingIntent {
        val intent = Intent(ctx, DetailActivity::class.java).apply {
            putExtra(DetailActivity.EXTRA_RAW, itemRaw)
            // NEW_TASK is needed because the launch comes from outside an activity; CLEAR_TOP
            // closes any activities above an existing DetailActivity in that task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code gets the
        // new extras, so the raw item text is the latest one posted for that id.
        return PendingIntent.getActivity(ctx, req, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun notifyItems(ctx: Context, items: List<Item>) {
        if (items.isEmpty()) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (it in items) {
            // Example: a name with budgetRaw "50万" becomes "name（50万）"; a blank budget leaves just
            // the name.
            val head = if (it.budgetRaw.isNotBlank()) "${it.name}（${it.budgetRaw}）" else it.name
            val meta = it.metaLine()
            // Blank parts are dropped before joining, so the expanded text has no empty lines;
            // requirements are cut to their first 200 characters.
            val body = listOf(head, meta, it.warningText(), it.requirements.take(200))
                .filter { s -> s.isNotBlank() }.joinToString("\n")
            val n = Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(head)
                .setContentText(meta)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(detailIntent(ctx, it.raw, notifyId(it)))
                .build()
            nm.notify(notifyId(it), n)
        }
    }

    /**
     * Example: matchId 12_345_678 gives 1_000_000 + 345_678 = 1_345_678. Ids that differ by a
     * multiple of one million share a slot and replace each other's notification.
     */
    private fun notifyId(it: Item): Int = (1_000_000 + (it.matchId % 1_000_000)).toInt()

    // ---- 留言（admin 回复 push）----
    private fun messageIntent(ctx: Context, req: Int): PendingIntent {
        val intent = Intent(ctx, MessagesActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(ctx, req, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun notifyMessages(ctx: Context, msgs: List<ChatMsg>) {
        if (msgs.isEmpty()) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (m in msgs) {
            // An image-only message shows a fixed label; a message with neither body nor image
            // posts with empty text.
            val body = if (m.body.isNotBlank()) m.body
                       else if (m.hasImage) ctx.getString(R.string.msg_image_label)
                       else ""
            val n = Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(ctx.getString(R.string.msg_notif_title))
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(messageIntent(ctx, msgNotifyId(m)))
                .build()
            nm.notify(msgNotifyId(m), n)
        }
    }

    /**
     * The 2 million band keeps message ids apart from item ids, which sit near 1 million.
     */
    private fun msgNotifyId(m: ChatMsg): Int = (2_000_000 + (m.id % 1_000_000)).toInt()

    // ---- 公告（重要公告 push）----
    // 同 CHANNEL_ID。点击打开 AnnouncementsActivity。
    private fun announceIntent(ctx: Context, req: Int): PendingIntent {
        val intent = Intent(ctx, AnnouncementsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(ctx, req, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun notifyAnnouncements(ctx: Context, items: List<Announcement>) {
        if (items.isEmpty()) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (a in items) {
            // Falls back to the title when the body is blank.
            val body = if (a.body.isNotBlank()) a.body else a.title
            val n = Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(ctx.getString(R.string.ann_notif_title))
                .setContentText(a.title)
                .setStyle(Notification.BigTextStyle().setBigContentTitle(a.title).bigText(body))
                .setAutoCancel(true)
                .setContentIntent(announceIntent(ctx, annNotifyId(a)))
                .build()
            nm.notify(annNotifyId(a), n)
        }
    }

    /**
     * The 3 million band is for announcements; the same value doubles as the request code of
     * announceIntent.
     */
    private fun annNotifyId(a: Announcement): Int = (3_000_000 + (a.id % 1_000_000)).toInt()

    // ---- 图纸任务完成推送 ----
    // 走 CHANNEL_ID。点击打开 DiagramWebActivity，携带 diagram_job_id。
    fun notifyDiagram(ctx: Context, job: DiagramJob) {
        // Any status other than "ready" takes the failed wording.
        val ok = job.status == "ready"
        val title = ctx.getString(R.string.diagram_notif_title)
        val body = ctx.getString(
            if (ok) R.string.diagram_notif_ready else R.string.diagram_notif_failed,
            job.projectTitle,
        )
        val n = Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().setBigContentTitle(title).bigText(body))
            .setAutoCancel(true)
            .setContentIntent(diagramIntent(ctx, job.id))
            .build()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(diagramNotifyId(job), n)
    }

    private fun diagramNotifyId(job: DiagramJob): Int = (4_000_000 + (job.id % 1_000_000)).toInt()

    private fun diagramIntent(ctx: Context, jobId: Long): PendingIntent {
        val intent = Intent(ctx, DiagramWebActivity::class.java).apply {
            putExtra("diagram_job_id", jobId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            ctx,
            (4_000_000 + (jobId % 1_000_000)).toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Posted on the low-importance service channel and marked ongoing; PollService uses it as its
     * foreground notification.
     */
    fun buildServiceNotification(ctx: Context, text: String): Notification =
        Notification.Builder(ctx, SERVICE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(ctx.getString(R.string.notif_service_ticker))
            .setContentText(text)
            .setOngoing(true)
            .build()
}
