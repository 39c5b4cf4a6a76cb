/*
 * Foreground service whose single worker thread polls the server every 15 minutes while the user
 * is logged in. Each round first fetches pending bid items. The message, announcement and diagram
 * sections run only if that first fetch succeeds, and each has its own try block so a failure in
 * one leaves the others alone. Cursors, unread counts and the notified diagram ids are kept in a
 * Store created fresh each round. onDestroy clears the running flag and interrupts the worker to
 * end the loop.
 */
package cn.solrenia.bidpush

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * 后台轮询服务：前台服务 + 常驻通知。
 * 每 15 分钟拉取待推送公告；有新命中就弹系统通知并推进游标。
 * 留言、公告、图纸任务各自独立拉取、各自游标、各自本地通知，
 * 互不干扰（一段失败不阻塞另一段）。
 */
class PollService : Service() {

    /**
     * Volatile because the worker thread reads it while onDestroy clears it on another thread.
     */
    @Volatile private var running = false
    private var worker: Thread? = null

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, since a service launched with startForegroundService must
        // call startForeground promptly.
        startForegroundCompat()
        // Repeated start commands reuse the existing worker instead of starting a second thread.
        if (!running) {
            running = true
            worker = Thread { loop() }.also { it.start() }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which is accepted here.
        return START_STICKY
    }

    private fun startForegroundCompat() {
        val notif = Notifier.buildServiceNotification(this, "正在监控新公告")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun loop() {
        while (running) {
            pollOnce()
            try {
                // An interrupt from onDestroy ends the sleep, and the break leaves the loop at
                // once.
                Thread.sleep(POLL_INTERVAL_MS)
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    private fun pollOnce() {
        val store = Store(this)
        // When logged out, the round only clears the launcher badge and makes no network calls.
        if (!store.loggedIn) {
            LauncherBadge.clear(this)
            return
        }
        try {
            // If this call or parsing throws, the outer catch skips every later section for this
            // round.
            val obj = Api.pending(store.baseUrl, store.token, store.cursor, 50, useDeviceCursor = true)
            val items = Api.parseItems(obj)
            if (items.isNotEmpty()) {
                Notifier.notifyItems(this, items)
                // latest_id falls back to the current cursor, and the local cursor only moves
                // forward. Example: cursor 90 with latest_id 120 moves to 120; latest_id 80 leaves
                // it at 90.
                val latest = obj.optLong("latest_id", store.cursor)
                if (latest > store.cursor) {
                    store.cursor = latest
                }
                // 推进服务端游标。
                try {
                    // Sends latest even when it did not exceed the local cursor. A failure is only
                    // logged, because the local cursor is already saved.
                    Api.advanceCursor(store.baseUrl, store.token, latest)
                } catch (e: Exception) {
                    AppLog.w("cursor.advance.fail", "服务端游标推进失败", AppLog.errData(e))
                }
            }
            // 角标：直接镜像服务端 unread_today。
            store.unreadToday = obj.optInt("unread_today", store.unreadToday)
            LauncherBadge.update(this, store.unreadToday)

            // 留言：独立拉取 — 失败不影响公告轮询的成功性。
            try {
                val mobj = Api.messages(store.baseUrl, store.token, since = store.msgCursor, limit = 50)
                val msgs = Api.parseMessages(mobj)
                // 仅推"管理员发的 + 未读 + 比游标新"的。
                val fresh = msgs.filter { it.fromAdmin && !it.read && it.id > store.msgCursor }
                // Sorted ascending so the oldest message is posted first.
                if (fresh.isNotEmpty()) Notifier.notifyMessages(this, fresh.sortedBy { it.id })
                val latestMsg = mobj.optLong("latest_id", store.msgCursor)
                if (latestMsg > store.msgCursor) store.msgCursor = latestMsg
                store.unreadMessages = mobj.optInt("unread", store.unreadMessages)
            } catch (e: Exception) {
                AppLog.w("msg.poll.fail", "拉取留言失败", AppLog.errData(e))
            }

            // 公告：独立拉取 — 失败不影响其他段；本地游标独立。
            try {
                val aobj = Api.announcements(store.baseUrl, store.token, since = store.announceCursor, limit = 50)
                val anns = Api.parseAnnouncements(aobj)
                // 仅推"重要 + 比本地游标新"的；普通公告保持静默。
                val fresh = anns.filter { it.important && it.id > store.announceCursor }
                if (fresh.isNotEmpty()) Notifier.notifyAnnouncements(this, fresh.sortedBy { it.id })
                val latestA = aobj.optLong("latest_id", store.announceCursor)
                if (latestA > store.announceCursor) store.announceCursor = latestA
                // 角标以服务端 unread 为准。
                store.unreadAnnouncements = aobj.optInt("unread", store.unreadAnnouncements)
            } catch (e: Exception) {
                AppLog.w("ann.poll.fail", "拉取公告失败", AppLog.errData(e))
            }

            // 图纸任务：独立拉取 — 完成（ready/failed）且未推过的弹一条通知。
            // 去重：本地 diagramNotified 记已通知 id。失败不影响其他段。
            try {
                // since = 0 fetches up to 50 jobs each time, so avoiding repeat notifications
                // depends entirely on diagramNotified.
                val dobj = Api.diagramJobs(store.baseUrl, store.token, since = 0L, limit = 50)
                val jobs = DiagramJob.list(dobj).filter {
                    it.status == "ready" || it.status == "failed"
                }
                // Ids are stored as comma-separated text; toLongOrNull drops blank or malformed
                // pieces, so an empty string gives an empty set.
                val notified = store.diagramNotified.split(",").mapNotNull { it.trim().toLongOrNull() }.toMutableSet()
                val fresh = jobs.filter { !notified.contains(it.id) }.sortedBy { it.id }
                if (fresh.isNotEmpty()) {
                    for (j in fresh) Notifier.notifyDiagram(this, j)
                    for (j in fresh) notified.add(j.id)
                    // 只留最近 100 个 id，防无界增长。
                    store.diagramNotified = notified.sorted().takeLast(100).joinToString(",")
                }
                // 角标以服务端 unread 为准。
                store.unreadDiagrams = dobj.optInt("unread", store.unreadDiagrams)
            } catch (e: Exception) {
                AppLog.w("diagram.poll.fail", "拉取图纸任务失败", AppLog.errData(e))
            }

            // Reached only when the pending section succeeded, so the earlier error is cleared
            // here.
            store.lastPollService = System.currentTimeMillis()
            store.lastErrorService = ""
            // 每轮顺带 flush 一次 AppLog。
            AppLog.flush(store.baseUrl, store.token)
        } catch (e: Exception) {
            // Falls back to the exception class name when there is no message.
            store.lastErrorService = e.message ?: e.javaClass.simpleName
        }
    }

    override fun onDestroy() {
        running = false
        // The interrupt wakes the worker from its sleep, so it exits without waiting out the
        // interval.
        worker?.interrupt()
        worker = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val NOTIF_ID = 1
        /**
         * 15 × 60_000 = 900_000 ms.
         */
        const val POLL_INTERVAL_MS = 15 * 60_000L

        fun start(ctx: Context) {
            // The service must then call startForeground soon, which onStartCommand does before
            // anything else.
            ctx.startForegroundService(Intent(ctx, PollService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, PollService::class.java))
        }
    }
}
