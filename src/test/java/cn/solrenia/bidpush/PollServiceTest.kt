/*
 * Runs PollService rounds against StubServer and checks what each round posts. Notices appear as
 * 1_000_000 plus match id and diagram jobs as 4_000_000 plus job id, and a separate notification
 * carries the badge number. The tests also check the match cursor on the device and the server,
 * and the message cursor over several pages. They cover rounds with no login and with a stopped
 * server. Each round creates the service, starts it once and destroys it after the wait.
 */
package cn.solrenia.bidpush

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import cn.solrenia.bidpush.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PollServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mgr get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val nm get() = shadowOf(mgr)
    private lateinit var server: StubServer
    private lateinit var store: Store

    @Before fun setUp() { server = StubServer.start(); store = loginSeeded(server) }
    @After fun tearDown() = server.stop()

    /** One round as the app drives it: start the service, wait for [done], stop it. */
    private fun round(done: () -> Boolean) {
        // Destroying in finally means a timed-out wait does not leave the service running into the
        // next test.
        val c = Robolectric.buildService(PollService::class.java).create().startCommand(0, 1)
        try { idleUntil(done) } finally { c.destroy() }
    }
    private fun ids() = nm.activeNotifications.map { it.id }.toSet()

    @Test
    fun roundNotifiesEachThingOnceMovesCursorsAndBadge() {
        val t = store.token
        // A project and one job for notice 101 give the round a diagram to report; the stub marks
        // a queued job ready the first time it is listed or fetched.
        val pid = Api.diagramCreateProject(store.baseUrl, t, "notice", 101, "", "")
            .getJSONObject("project").getLong("id")
        val job = Api.diagramCreateJobs(store.baseUrl, t, pid, listOf("org"), JSONObject(), "k1")
            .getJSONArray("items").getJSONObject(0).getLong("id")
        // lastPollService is only set once a round has finished.
        round { store.lastPollService > 0 }
        val expected = setOf(1_000_101, 1_000_102, 1_000_103, 1_000_105, 3_000_001, (4_000_000 + job).toInt())
        val got = ids()
        // Besides the expected ids, at least one id in the 2_000_000 range must be posted.
        assertTrue("$got", got.containsAll(expected) && got.any { it in 2_000_000..2_999_999 })
        assertTrue(3_000_002 !in got)
        // The device cursor moves to the highest match id posted, 105. The server-side cursor
        // moves too, so a pending call that uses it returns nothing.
        assertEquals(105L, store.cursor)
        assertEquals(0, Api.pending(store.baseUrl, t, 0L, useDeviceCursor = true).getJSONArray("items").length())
        // The badge number comes from the stub's unread_today: matched notices still in state new,
        // 4 here. Acking 101 as read drops it to 3.
        assertEquals(4, nm.getNotification(5_000_001).number)
        // The notice notification opens its detail page.
        val open = shadowOf(nm.getNotification(1_000_101).contentIntent).savedIntent
        assertEquals(DetailActivity::class.java.name, open.component?.className)
        assertEquals(101L, JSONObject(open.getStringExtra(DetailActivity.EXTRA_RAW)!!).getLong("match_id"))
        // The keep-alive page then shows the poll row green.
        val box = Robolectric.buildActivity(KeepAliveActivity::class.java).setup().get().findViewById<LinearLayout>(R.id.boxChecks)
        assertEquals(R.drawable.bg_dot_ok, shadowOf(box.getChildAt(3).findViewById<View>(R.id.chkDot).background).createdFromResId)

        // A second round posts nothing again; the badge follows unread_today.
        Api.ack(store.baseUrl, t, listOf(101L), "read")
        // Clears what the first round posted and resets the poll time, so the second round's wait
        // and posts are seen on their own.
        mgr.cancelAll()
        store.lastPollService = 0
        round { store.lastPollService > 0 }
        // Apart from the service's own NOTIF_ID, only the badge is posted again: nothing already
        // notified comes back.
        assertEquals(setOf(5_000_001), ids() - PollService.NOTIF_ID)
        assertEquals(3, nm.getNotification(5_000_001).number)
    }

    @Test
    fun messageCursorKeepsMovingPastFiftyMessages() {
        // Sends 60 messages, more than the stub's default page of 50; after two rounds the cursor
        // must reach the last id.
        val last = (1..60).map { Api.sendMessage(store.baseUrl, store.token, "第${it}条").getLong("id") }.last()
        repeat(2) { store.lastPollService = 0; round { store.lastPollService > 0 } }
        assertEquals(last, store.msgCursor)
    }

    @Test
    fun loggedOutFetchesNothingAndClearsBadge() {
        // With no login the stopped server must not matter. The round must still clear the badge
        // without recording an error or a poll time.
        store.clearLogin()
        LauncherBadge.update(app, 2)
        server.stop()
        round { nm.getNotification(5_000_001) == null }
        assertEquals("", store.lastErrorService)
        assertEquals(0L, store.lastPollService)
    }

    @Test
    fun failingServerLeavesLastErrorService() {
        server.stop()
        // A stopped server must leave error text, no poll time and no notice notification.
        round { store.lastErrorService.isNotBlank() }
        assertEquals(0L, store.lastPollService)
        assertNull(nm.getNotification(1_000_101))
    }
}
