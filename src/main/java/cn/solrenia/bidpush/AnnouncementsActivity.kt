/*
 * Shows announcements for all users as cards and reports them as read. onCreate binds the list and
 * calls load. load fetches on a worker thread, sorts the result by id from newest to oldest, and
 * posts render to the UI thread. If the fetch fails, the list is replaced by a note that carries
 * the error. After render is posted, the highest id is sent as the read mark, and the unread count
 * the server returns is written to Store.unreadAnnouncements.
 */
package cn.solrenia.bidpush

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** 全员公告：新的在前，重要的带标记；打开即上报已读。 */
class AnnouncementsActivity : Activity() {

    private lateinit var store: Store
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcements)
        setTitle(R.string.ann_title)
        store = Store(this)
        list = findViewById(R.id.annList)
        load()
    }

    private fun load() {
        // Base URL and token are captured once before the thread starts, so the fetch and the read
        // report use the same pair.
        val base = store.baseUrl; val tok = store.token
        Thread {
            val anns = try {
                // Sorting by id descending puts the newest first. For example, ids 1 and 2 render
                // as 2, then 1.
                Api.parseAnnouncements(Api.announcements(base, tok, 0L)).sortedByDescending { it.id }
            } catch (e: Exception) {
                val reason = e.message ?: e.javaClass.simpleName
                // A failure clears any earlier cards and shows only the reason. The thread then
                // returns without sending a read report.
                runOnUiThread { list.removeAllViews(); list.addView(note(getString(R.string.ann_load_fail, reason))) }
                return@Thread
            }
            // Rendering is skipped once the activity is finishing or destroyed. The read report
            // below still runs either way.
            runOnUiThread { if (!isFinishing && !isDestroyed) render(anns) }
            // An empty list has no max id, so nothing is reported and the stored unread count is
            // left as it was.
            val newest = anns.maxOfOrNull { it.id } ?: return@Thread
            try {
                // The response holds the remaining unread count, and a missing field counts as 0.
                // A failure here is only logged and does not touch the cards already shown.
                store.unreadAnnouncements = Api.markAnnouncementsRead(base, tok, newest).optInt("unread", 0)
            } catch (e: Exception) {
                AppLog.w("ann.read.fail", "公告已读上报失败", AppLog.errData(e))
            }
        }.start()
    }

    /**
     * Rebuilds the list from scratch on each call. Empty input gives a single note; otherwise
     * there is one vertical card per announcement, in the order given.
     */
    private fun render(anns: List<Announcement>) {
        list.removeAllViews()
        if (anns.isEmpty()) {
            list.addView(note(getString(R.string.ann_empty)))
            return
        }
        for (a in anns) {
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(getColor(R.color.card_white))
                setPadding(dp(14), dp(12), dp(14), dp(12))
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) }
            }
            // Only important items get the tag line above the title, so their cards have three
            // text rows instead of two.
            if (a.important) card.addView(text(getString(R.string.ann_important_tag), R.color.danger, 12f).apply {
                paint.isFakeBoldText = true
            })
            card.addView(text(a.title, R.color.ink, 16f).apply { paint.isFakeBoldText = true })
            card.addView(text(a.body, R.color.ink_sub, 14f).apply { setPadding(0, dp(6), 0, 0) })
            list.addView(card)
        }
    }

    /** 列表里的一行说明（无公告 / 加载失败）。 */
    private fun note(s: String) = text(s, R.color.ink_muted, 14f).apply {
        gravity = Gravity.CENTER; setPadding(0, dp(32), 0, dp(32))
    }

    private fun text(s: String, color: Int, size: Float) = TextView(this).apply {
        text = s; textSize = size; setTextColor(getColor(color))
    }
}
