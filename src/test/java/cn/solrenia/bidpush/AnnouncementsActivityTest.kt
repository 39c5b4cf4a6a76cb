/*
 * Robolectric tests for AnnouncementsActivity against a local StubServer; the bidpush.base_url
 * system property is set to that server's URL before each test. One test opens the activity
 * through the announcement notification. It checks the order of the rendered text and that the
 * server's unread count drops to 0. The other test uses an invalid token and checks the failure
 * note. texts collects every TextView depth-first, so a card's contents can be compared as one
 * flat list.
 */
package cn.solrenia.bidpush

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.solrenia.bidpush.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnnouncementsActivityTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new Store over the same application.
     */
    private val store get() = Store(app)

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("bidpush.base_url", server.baseUrl)
    }

    @After fun tearDown() = server.stop()

    /**
     * ViewGroups are walked in child order; TextViews give their text, and any other view gives
     * nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    @Test fun opensFromNotificationShowsBothMarksImportantAndReadsThem() {
        store.token = Api.login(server.baseUrl, "13800000001", "secret1").getString("token")
        // Unread is preset to 2, so waiting for 0 proves that the activity's read report wrote the
        // count back.
        store.unreadAnnouncements = 2
        val anns = Api.parseAnnouncements(Api.announcements(server.baseUrl, store.token, 0L))
        // Only important announcements are notified, which makes single() below find exactly one
        // notification.
        Notifier.notifyAnnouncements(app, anns.filter { it.important })
        val nm = app.getSystemService(NotificationManager::class.java)
        // The notification's PendingIntent is unwrapped to its saved Intent, which then launches
        // the activity the way a tap would.
        val open = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        val act = Robolectric.buildActivity(AnnouncementsActivity::class.java, open).setup().get()
        val list = act.findViewById<ViewGroup>(R.id.annList)
        // Waits until the worker thread's read report has updated the store.
        idleUntil { store.unreadAnnouncements == 0 }
        val tag = act.getString(R.string.ann_important_tag)
        // Newest first; only the important one carries the tag, right above its title.
        assertEquals(listOf("新增站点", "已接入东湖区政府网。", tag, "系统升级通知", "本周六 22:00-24:00 系统升级，期间暂停推送。"),
            texts(list))
        // Checks the server side as well: the read mark the activity sent leaves 0 unread.
        assertEquals(0, Api.announcements(server.baseUrl, store.token, 0L).getInt("unread"))
    }

    @Test fun failureShowsItsReason() {
        // An unknown token makes the fetch fail with the same detail ApiTest sees for a bad token.
        store.token = "expired"
        val list = Robolectric.buildActivity(AnnouncementsActivity::class.java).setup().get()
            .findViewById<ViewGroup>(R.id.annList)
        // Waits for the worker thread to post the failure note.
        idleUntil { list.childCount > 0 }
        assertEquals(listOf(app.getString(R.string.ann_load_fail, "登录已失效，请重新登录")), texts(list))
    }
}
