/*
 * Wraps the private "bidpush" SharedPreferences file as typed properties that fall back to an
 * empty string, 0 or true when unset, and write asynchronously with apply(). Session state hinges
 * on token: loggedIn is true only while it is non-blank. clearLogin removes the token along with
 * the poll cursors, error texts and unread counters in one edit, then clears the launcher badge.
 * The companion migrate is meant to run before other reads, and removes a legacy base_url key once
 * per semantics version.
 */
package cn.solrenia.bidpush

import android.content.Context
import android.content.SharedPreferences

/** All persisted client state in one place. */
class Store(ctx: Context) {
    /**
     * This is the same file name and mode that migrate opens, so its base_url removal and version
     * marker sit beside these keys.
     */
    private val sp = ctx.getSharedPreferences("bidpush", Context.MODE_PRIVATE)
    // Used to clear the launcher badge on logout.
    private val app = ctx.applicationContext

    /** The site root; fixed, not stored in prefs. */
    val baseUrl: String get() = System.getProperty("bidpush.base_url") ?: "https://bidsite.example"

    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) { sp.edit().putString("token", v).apply() }

    var displayName: String
        get() = sp.getString("display_name", "") ?: ""
        set(v) { sp.edit().putString("display_name", v).apply() }

    /** Bid-push cursor / state */
    var cursor: Long
        get() = sp.getLong("cursor", 0)
        set(v) { sp.edit().putLong("cursor", v).apply() }

    /**
     * The service and the UI keep separate poll timestamps and error texts, so each side records
     * its state without overwriting the other.
     */
    var lastPollService: Long
        get() = sp.getLong("last_poll_service", 0)
        set(v) { sp.edit().putLong("last_poll_service", v).apply() }

    var lastErrorService: String
        get() = sp.getString("last_error_service", "") ?: ""
        set(v) { sp.edit().putString("last_error_service", v).apply() }

    /** Message (personal) sync — separate watermark */
    var msgCursor: Long
        get() = sp.getLong("msg_cursor", 0)
        set(v) { sp.edit().putLong("msg_cursor", v).apply() }

    var unreadMessages: Int
        get() = sp.getInt("unread_messages", 0)
        set(v) { sp.edit().putInt("unread_messages", v).apply() }

    /** Announcement (global) sync — separate watermark */
    var announceCursor: Long
        get() = sp.getLong("announce_cursor", 0)
        set(v) { sp.edit().putLong("announce_cursor", v).apply() }

    var unreadAnnouncements: Int
        get() = sp.getInt("unread_announcements", 0)
        set(v) { sp.edit().putInt("unread_announcements", v).apply() }

    var diagramNotified: String
        get() = sp.getString("diagram_notified", "") ?: ""
        set(v) { sp.edit().putString("diagram_notified", v).apply() }

    var unreadDiagrams: Int
        get() = sp.getInt("unread_diagrams", 0)
        set(v) { sp.edit().putInt("unread_diagrams", v).apply() }

    /** 今日未读（角标口径） */
    var unreadToday: Int
        get() = sp.getInt("unread_today", 0)
        set(v) { sp.edit().putInt("unread_today", v).apply() }

    /** 是否 owner，默认 true */
    var isOwner: Boolean
        get() = sp.getBoolean("is_owner", true)
        set(v) { sp.edit().putBoolean("is_owner", v).apply() }

    /** Main (UI) app's own poll state. */
    var lastPollUi: Long
        get() = sp.getLong("last_poll_ui", 0)
        set(v) { sp.edit().putLong("last_poll_ui", v).apply() }

    var lastErrorUi: String
        get() = sp.getString("last_error_ui", "") ?: ""
        set(v) { sp.edit().putString("last_error_ui", v).apply() }

    val loggedIn: Boolean get() = token.isNotBlank()

    var logoutReason: String
        get() = sp.getString("logout_reason", "") ?: ""
        set(v) { sp.edit().putString("logout_reason", v).apply() }

    /**
     * All session-derived keys go in one editor, so they are removed together; is_owner and
     * logout_reason are kept.
     */
    fun clearLogin() {
        sp.edit()
            .remove("token").remove("display_name")
            .remove("cursor").remove("last_poll_service").remove("last_error_service")
            .remove("last_poll_ui").remove("last_error_ui")
            .remove("msg_cursor").remove("unread_messages")
            .remove("announce_cursor").remove("unread_announcements")
            .remove("diagram_notified").remove("unread_diagrams").remove("unread_today")
            .apply()
        // The badge is cleared through the application context held in app, after apply() has
        // queued the removals.
        LauncherBadge.clear(app)   // 登出：桌面角标清零归位
    }

    companion object {
        /** Records that the stored base_url has been wiped. */
        private const val KEY_SEMANTICS = "base_url_semantics"
        private const val SEMANTICS = 3

        /** Run once, before anything reads the url — wipe the stored value an older semantics wrote. */
        fun migrate(ctx: Context) {
            val sp = ctx.getSharedPreferences("bidpush", Context.MODE_PRIVATE)
            // A missing marker reads as 1, so installs that never migrated count as the oldest
            // semantics. For example, a stored 1 or 2 is below 3 and proceeds, while 3 or more
            // returns at once.
            if (sp.getInt(KEY_SEMANTICS, 1) >= SEMANTICS) return
            // The removal and the new marker share one edit, so afterwards the check returns early
            // and the wipe does not repeat.
            sp.edit().remove("base_url").putInt(KEY_SEMANTICS, SEMANTICS).apply()
        }
    }
}
