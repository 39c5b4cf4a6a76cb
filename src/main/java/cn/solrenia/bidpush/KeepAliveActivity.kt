/*
 * Shows a live diagnostics page for background delivery. onCreate wires the system-settings
 * shortcut buttons once, and every onResume rebuilds the status rows from KeepAlive queries and
 * values read from Store, so changes made in system settings appear on return. Each check becomes
 * one inflated row with a green or red dot. Recent service and UI errors stored in Store are
 * listed below the rows and hidden when both are blank.
 */
package cn.solrenia.bidpush

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 收不到通知？看这一页。逐项列实时状态，绿=正常 红=有问题，
 * 并提供直达电池优化与应用详情系统设置的按钮。
 */
class KeepAliveActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keepalive)

        findViewById<View>(R.id.btnBatterySettings).setOnClickListener {
            // Opens the battery optimization list, or the general settings screen if that intent
            // fails to start.
            try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            catch (_: Exception) { startActivity(Intent(Settings.ACTION_SETTINGS)) }
        }
        findViewById<View>(R.id.btnAppSettings).setOnClickListener {
            try {
                // The package: URI selects this app's own details page.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            } catch (_: Exception) { startActivity(Intent(Settings.ACTION_SETTINGS)) }
        }
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvGuide).text = getString(R.string.keepalive_guide)
    }

    /**
     * Rendering on resume rather than in onCreate refreshes the checks after the user returns from
     * a settings screen.
     */
    override fun onResume() { super.onResume(); render() }

    /** 一行检测：绿点/红点 + 标题 + 说明 */
    private fun check(box: LinearLayout, ok: Boolean, label: String, value: String) {
        val row = layoutInflater.inflate(R.layout.item_check, box, false)
        row.findViewById<View>(R.id.chkDot)
            .setBackgroundResource(if (ok) R.drawable.bg_dot_ok else R.drawable.bg_dot_bad)
        row.findViewById<TextView>(R.id.chkLabel).text = label
        row.findViewById<TextView>(R.id.chkValue).text = value
        box.addView(row)
    }

    private fun render() {
        val s = Store(this)
        val notifOn = KeepAlive.notificationsEnabled(this)
        val imp = KeepAlive.alertImportance(this)
        val unrestricted = KeepAlive.ignoringBatteryOptimizations(this)
        // The service counts as alive only if it recorded a poll within the last hour. A stored 0
        // means it never polled, so the check fails.
        val polled = s.lastPollService > 0L &&
                System.currentTimeMillis() - s.lastPollService < 60L * 60_000L   // 1 小时内轮询过算活着

        // 顶部账号与服务器地址（带一键复制）
        findViewById<TextView>(R.id.tvKaLogin).text =
            if (s.loggedIn) "已登录（${s.displayName}）" else "未登录"
        findViewById<TextView>(R.id.tvKaServer).text =
            s.baseUrl.ifBlank { "(未填)" }
        // The copy link is hidden when no server address is stored. Otherwise its listener copies
        // the address read during this render.
        findViewById<TextView>(R.id.tvKaCopy).run {
            if (s.baseUrl.isBlank()) visibility = View.GONE
            else {
                visibility = View.VISIBLE
                setOnClickListener {
                    copyToClipboard(this@KeepAliveActivity, s.baseUrl, getString(R.string.ka_copied))
                }
            }
        }
        findViewById<TextView>(R.id.tvKaVersion).text = "v" + BuildConfig.VERSION_NAME

        val box = findViewById<LinearLayout>(R.id.boxChecks)
        // Rows are cleared first because render runs on every resume and would otherwise stack
        // duplicate rows.
        box.removeAllViews()
        check(box, notifOn, getString(R.string.ka_notif),
            if (notifOn) "已允许" else "已关闭 —— 收不到任何提醒")
        // Only HIGH or above passes, since lower levels are described as not reliably ringing.
        check(box, imp >= NotificationManager.IMPORTANCE_HIGH, getString(R.string.ka_importance), KeepAlive.importanceText(imp))
        check(box, unrestricted, getString(R.string.ka_battery),
            if (unrestricted) "已加入（后台不易被杀）" else "未加入 —— 后台可能被系统杀掉")
        check(box, polled, getString(R.string.ka_lastpoll), KeepAlive.ago(s.lastPollService))

        // 后台服务与界面刷新的最近错误
        val err = StringBuilder()
        if (s.lastErrorService.isNotBlank()) err.append("⚠ 后台服务上次出错：").append(s.lastErrorService)
            .append("\n（若持续失败，请检查手机能否访问该服务器地址）\n")
        if (s.lastErrorUi.isNotBlank()) err.append("（界面刷新上次出错：").append(s.lastErrorUi).append("）")
        findViewById<TextView>(R.id.tvKaError).run {
            // The error box appears only when at least one error text was appended. trim drops the
            // trailing newline of the service message when no UI error follows it.
            if (err.isBlank()) visibility = View.GONE
            else { visibility = View.VISIBLE; text = err.toString().trim() }
        }
    }
}
