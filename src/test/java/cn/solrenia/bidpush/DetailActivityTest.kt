/*
 * Drives DetailActivity against a StubServer with a seeded login, building each activity from an
 * item's raw JSON as fetched through Api.pending with done items included. The tests cover which
 * sections show or hide, marking an item read, star and ignore, adding a lead, document download,
 * table images, the diagram button and unparsable input. Asynchronous work is awaited by polling
 * with idleUntil, and server-side effects are checked by fetching the item's state again.
 */
package cn.solrenia.bidpush

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.solrenia.bidpush.stub.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private lateinit var server: StubServer
    private lateinit var store: Store

    /**
     * Each test gets a fresh stub server and a store logged in against it, and tearDown stops that
     * server.
     */
    @Before fun setUp() { server = StubServer.start(); store = loginSeeded(server) }
    @After fun tearDown() = server.stop()

    /**
     * Fetches the whole pending list on every call, so state() reports the server's view after an
     * action rather than a copy taken earlier; includeDone keeps starred and ignored items
     * findable by first().
     */
    private fun pending() = Api.parseItems(Api.pending(store.baseUrl, store.token, 0L, includeDone = true))
    private fun raw(mid: Long) = pending().first { it.matchId == mid }.raw
    private fun state(mid: Long) = pending().first { it.matchId == mid }.state
    /**
     * Passes the raw item JSON under EXTRA_RAW and runs the activity through create, start and
     * resume with setup().
     */
    private fun open(raw: String) = Robolectric.buildActivity(DetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra(DetailActivity.EXTRA_RAW, raw)).setup().get()
    private fun DetailActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Null when no toast has been shown since the last reset.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun sectionsRenderHideWhenEmptyAndOpeningMarksRead() {
        val a = open(raw(101))
        assertEquals("江城大学2025年物业管理服务采购项目", a.findViewById<TextView>(R.id.tvTitle).text.toString())
        for (id in listOf(R.id.budgetBox, R.id.secBasic, R.id.secTime, R.id.secPay, R.id.secReq, R.id.secGetDoc,
                R.id.secTables, R.id.secQual, R.id.secSrc)) assertTrue(a.shown(id))
        for (id in listOf(R.id.secShot, R.id.cardShot, R.id.secNoticeTables, R.id.tvWarn)) assertTrue(!a.shown(id))
        // The feasibility card fills asynchronously, so the test waits for a child view before it
        // checks that the section is visible.
        idleUntil { a.findViewById<LinearLayout>(R.id.cardFeas).childCount > 0 }
        assertTrue(a.shown(R.id.secFeas))
        // Opening the detail marks the item read on the server, which is confirmed by polling the
        // fetched state.
        idleUntil { state(101) == "read" }

        val b = open(raw(105))   // no payment, no doc_get, no tables, no review method
        for (id in listOf(R.id.secPay, R.id.secGetDoc, R.id.secTables, R.id.secShot)) assertTrue(!b.shown(id))
        assertTrue(b.findViewById<TextView>(R.id.tvWarn).text.contains("评审方法待补充"))

        // An unknown match makes the feasibility call fail: the section hides.
        val c = open(JSONObject(raw(103)).put("match_id", 999).toString())
        // The stub does not know match 999, so the feasibility call fails; the test waits for the
        // feas.fail line in log.jsonl before checking both feasibility views, because they are
        // hidden only after that async failure.
        idleUntil { File(c.filesDir, "log.jsonl").let { it.isFile && it.readText().contains("feas.fail") } }
        assertTrue(!c.shown(R.id.secFeas) && !c.shown(R.id.cardFeas))
    }

    @Test
    fun starAndIgnoreReachTheServerAndClose() {
        val a = open(raw(102))
        a.findViewById<View>(R.id.btnStar).performClick()
        // Star and ignore each finish the activity once the server call completes, so the test
        // waits on isFinishing before it fetches the state.
        idleUntil { a.isFinishing }
        assertEquals("starred", state(102))
        val b = open(raw(102))
        b.findViewById<View>(R.id.btnIgnore).performClick()
        idleUntil { b.isFinishing }
        assertEquals("ignored", state(102))
    }

    @Test
    fun addLeadAsksThenReportsCreatedExistsNoPhone() {
        // Taps add-lead, checks that the confirmation names the project, resets toasts so a stale
        // message cannot end the wait, confirms, and returns the toast shown for the result.
        fun add(a: DetailActivity): String? {
            a.findViewById<View>(R.id.btnAddLead).performClick()
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(shadowOf(d).message.contains("江城大学") || shadowOf(d).message.contains("街道"))
            ShadowToast.reset()
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil { toast() != null }
            return toast()
        }
        val a = open(raw(101))
        // Adding the same item twice gives the created message and then the already-exists
        // message; item 105 yields the no-phone message.
        assertEquals(a.getString(R.string.lead_add_ok), add(a))
        assertEquals(a.getString(R.string.lead_add_exists), add(a))
        assertEquals(a.getString(R.string.lead_add_nophone), add(open(raw(105))))
    }

    @Test
    fun documentPickEnqueuesAnAuthorizedDownload() {
        val a = open(raw(101))
        a.findViewById<View>(R.id.btnDoc).performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        // Item 101 offers two documents. Picking the first enqueues exactly one DownloadManager
        // request, with its URL built by Api.docUrl and the stored token sent as a Bearer header.
        assertEquals(2, list.adapter.count)
        shadowOf(list).performItemClick(0)
        val dm = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        val req = shadowOf(dm.getRequest(0))
        assertEquals(Api.docUrl(store.baseUrl, 101, "招标文件.pdf"), req.uri.toString())
        assertTrue(req.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer ${store.token}" })

        // Item 105 has no attached document, so the button only shows a toast that points to the
        // source link.
        open(raw(105)).findViewById<View>(R.id.btnDoc).performClick()
        idleUntil { toast() == "该公告未附采购文件，请通过原文链接查看" }
    }

    @Test
    fun tableExpandLoadsImagesAndTapZooms() {
        val a = open(raw(101))
        // Tapping the head of the first table block loads two images into its body asynchronously,
        // and tapping an image opens a zoom dialog.
        val blk = a.findViewById<LinearLayout>(R.id.cardTables).getChildAt(0)
        blk.findViewById<View>(R.id.tbHead).performClick()
        val body = blk.findViewById<LinearLayout>(R.id.tbBody)
        idleUntil { (0 until body.childCount).count { body.getChildAt(it) is ImageView } == 2 }
        (0 until body.childCount).map { body.getChildAt(it) }.first { it is ImageView }.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun diagramButtonOpensItsPageOrSaysWhyNot() {
        val a = open(raw(101))
        a.findViewById<View>(R.id.btnDiagram).performClick()
        // The diagram page receives the match id under diagram_match_id; with match id 0 the
        // button shows the need-source toast instead.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(DiagramWebActivity::class.java.name, i.component?.className)
        assertEquals(101L, i.getLongExtra("diagram_match_id", 0))
        val b = open(JSONObject(raw(101)).put("match_id", 0).toString())
        b.findViewById<View>(R.id.btnDiagram).performClick()
        assertEquals(b.getString(R.string.diagram_need_source), toast())
    }

    @Test
    fun badRawLogsAndCloses() {
        // Unparsable raw JSON finishes the activity at once and writes an item.parse.fail line to
        // the log file.
        val a = open("{not json")
        assertTrue(a.isFinishing)
        idleUntil { File(a.filesDir, "log.jsonl").let { it.isFile && it.readText().contains("item.parse.fail") } }
    }
}
