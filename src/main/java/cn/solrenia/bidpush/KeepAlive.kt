/*
 * Answers each background-delivery check with a read-only system query, and turns channel
 * importance values and poll timestamps into Chinese status text for the diagnostics page. Each
 * query catches any exception and returns a fixed fallback: false for the battery whitelist, true
 * for notifications, and -1 for importance.
 */
package cn.solrenia.bidpush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager

/**
 * 逐项检测「后台常驻」所需的系统条件。
 * 全部纯查询，无副作用；任何异常返回安全默认，绝不影响调用方。
 */
object KeepAlive {

    /** 是否已加入电池优化「不限制」白名单 */
    fun ignoringBatteryOptimizations(ctx: Context): Boolean = try {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    } catch (_: Exception) { false }

    /** 通知总开关是否开启 */
    fun notificationsEnabled(ctx: Context): Boolean = try {
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .areNotificationsEnabled()
    } catch (_: Exception) { true }

    /** 「中标提醒」频道的重要性（NotificationManager.IMPORTANCE_*） */
    fun alertImportance(ctx: Context): Int = try {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A missing channel and a failed query both give -1, which importanceText reports as not
        // created.
        nm.getNotificationChannel(Notifier.CHANNEL_ID)?.importance ?: -1   // -1 = 频道没建
    } catch (_: Exception) { -1 }

    /** 重要性数字 → 中文 */
    fun importanceText(v: Int): String = when {
        v < 0 -> "未创建（异常）"
        v >= NotificationManager.IMPORTANCE_HIGH -> "高（会响铃）"
        // Values from zero up to just below the default level fall through to the low/off text.
        v == NotificationManager.IMPORTANCE_DEFAULT -> "默认（可能不响铃）"
        else -> "低/已关闭（不会响铃）"
    }

    /** 时间戳(ms) → 相对时间 */
    fun ago(ms: Long): String {
        if (ms <= 0L) return "从未"
        // Counts whole minutes, truncated. For example, a poll 90 minutes ago gives min=90, which
        // is shown as 1 hour 30 minutes ago.
        val min = (System.currentTimeMillis() - ms) / 60_000
        return when {
            min < 1L -> "刚刚"
            min < 60L -> "${min} 分钟前"
            else -> "${min / 60} 小时 ${min % 60} 分钟前"
        }
    }
}
