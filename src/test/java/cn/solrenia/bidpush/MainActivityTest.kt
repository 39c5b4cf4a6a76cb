/*
 * Exercises MainActivity against the in-process StubServer. The tests cover the match list and its
 * detail page, the entry grid and logout, a star set in DetailActivity surviving the return to the
 * list, and the redirect to LoginActivity without a valid token. They also cover the keywords
 * dialog for a full account and a trial account. Most tests log in through Api and store the token
 * before building the activity. Results that arrive later on the main looper are waited for with
 * idleUntil.
 */
package cn.solrenia.bidpush

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import cn.solrenia.bidpush.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: StubServer
    /**
     * Built afresh on every access, so no Store instance is kept between steps of a test.
     */
    private val store get() = Store(RuntimeEnvironment.getApplication())

    @Before fun up() { server = StubServer.start(); System.setProperty("bidpush.base_url", server.baseUrl) }
    @After fun down() = server.stop()

    /**
     * Logs in over HTTP first, so the activity starts with a token the stub accepts.
     */
    private fun mainAs(user: String, pass: String): MainActivity {
        store.token = Api.login(store.baseUrl, user, pass).getString("token")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Reads the adapter's rows in display order; the cast fails if the adapter holds anything but
     * Item.
     */
    private fun items(act: MainActivity) = act.findViewById<ListView>(R.id.list).adapter.let { a -> List(a.count) { a.getItem(it) as Item } }

    /**
     * Depth-first walk that returns v itself and every descendant of class c, parents before
     * children. Dialog check boxes have no ids, so this is how they are found.
     */
    private fun <T : View> views(v: View, c: Class<T>): List<T> =
        (if (c.isInstance(v)) listOf(c.cast(v)) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), c) } } ?: emptyList())

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Opens the keywords entry; returns the dialog and its content column (field, count, label, title-only box, pick row). */
    private fun openKeywords(act: MainActivity): Pair<AlertDialog, LinearLayout> {
        // The fifth child of the first entry row opens the keywords dialog. Positions in this row
        // are fixed by the layout, so reordering it breaks this helper and the grid loop below.
        act.findViewById<LinearLayout>(R.id.moreRow1).getChildAt(4).performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val d = latestDialog()
        // The content column is the parent of the pick row; the callers then reach its other
        // children by index (field 0, count 1, title-only box 3).
        return d to (d.findViewById<View>(R.id.kwPickRow).parent as LinearLayout)
    }

    @Test
    fun listOpensDetailAndEntriesAndLogoutStopsService() {
        val act = mainAs("13800000001", "secret1")
        val list = act.findViewById<ListView>(R.id.list)
        // Waits for the first load, which fills the list asynchronously.
        idleUntil { list.adapter.count > 0 }
        val shown = items(act)
        // This local shadows the server field and holds a JSON page fetched with since 0 and limit
        // 50.
        val server = Api.pending(store.baseUrl, store.token, 0L, 50)
        // The screen must list the same matches as the server, newest match id first.
        assertEquals(Api.parseItems(server).map { it.matchId }.sortedDescending(), shown.map { it.matchId })
        // The stub counts unread_today as matched notices whose state is still new; the app must
        // copy it into Store and record a poll time.
        assertEquals(server.getInt("unread_today"), store.unreadToday)
        assertTrue(store.lastPollUi > 0)
        // The shadow ListView only creates child row views after populateItems, so getChildAt(0)
        // needs this call.
        shadowOf(list).populateItems()
        assertEquals(shown[0].name, list.getChildAt(0).findViewById<TextView>(R.id.rowTitle).text.toString())

        shadowOf(list).performItemClick(0)
        val detail = shadowOf(act).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component?.className)
        // The detail intent carries the notice's raw JSON in EXTRA_RAW, and its match_id must
        // match the clicked row.
        assertEquals(shown[0].matchId, JSONObject(detail.getStringExtra(DetailActivity.EXTRA_RAW)!!).getLong("match_id"))

        val grid = act.findViewById<LinearLayout>(R.id.moreRow1)
        // Children 0 to 3 of the first row must open these four screens in this order;
        // nextStartedActivity removes each start, so every click is checked on its own.
        listOf(MessagesActivity::class.java, AnnouncementsActivity::class.java, DiagramWebActivity::class.java,
            KeepAliveActivity::class.java).forEachIndexed { i, c ->
            grid.getChildAt(i).performClick()
            assertEquals(c.name, shadowOf(act).nextStartedActivity.component?.className)
        }
        // Creating the page must ask for the notification permission and start PollService.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(act).lastRequestedPermission.requestedPermissions)
        val app = shadowOf(act.application)
        assertEquals(PollService::class.java.name, app.nextStartedService.component?.className)

        // Logout must empty the token, stop PollService and return to LoginActivity.
        act.findViewById<View>(R.id.btnLogout).performClick()
        assertEquals("", store.token)
        assertEquals(PollService::class.java.name, app.nextStoppedService.component?.className)
        assertEquals(LoginActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
    }

    @Test
    fun returningFromDetailReloadsSoAStarHoldsWhenTheRowIsOpenedAgain() {
        store.token = Api.login(store.baseUrl, "13800000001", "secret1").getString("token")
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = ctl.get()
        fun row105(): Item? = items(act).firstOrNull { it.matchId == 105L }
        fun openRow(): DetailActivity {
            // The index is looked up again on each opening, since a reload may move the row.
            shadowOf(act.findViewById<ListView>(R.id.list)).performItemClick(items(act).indexOf(row105()))
            return Robolectric.buildActivity(DetailActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        }
        // Starts from the unread state, so the later starred state can only come from the detail
        // page.
        idleUntil { row105()?.state == "new" }
        val d = openRow()
        // Pausing and stopping the main page imitates the detail page covering it, so the restart
        // below runs the return path.
        ctl.pause().stop()
        d.findViewById<View>(R.id.btnStar).performClick()
        idleUntil { d.isFinishing }
        // The wait ends only once the reloaded list shows the row as starred; a list kept from
        // before would still show new.
        ctl.restart().start().resume()
        idleUntil { row105()?.state == "starred" }
        openRow()
        // Gives any request sent when the row is opened again time to reach the stub before the
        // server state is checked. Opening a starred row must not reset it.
        Thread.sleep(300)
        val held = Api.parseItems(Api.pending(store.baseUrl, store.token, 0L, includeDone = true)).first { it.matchId == 105L }
        assertEquals("starred", held.state)
    }

    @Test
    fun loggedOutOrRevokedGoesToLoginWhichShowsTheReasonOnce() {
        // With no token stored, MainActivity sends the user straight to LoginActivity.
        val out = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(out).nextStartedActivity.component?.className)

        // The stub answers an unknown token with 401. The app must then clear the token without
        // recording a UI error.
        store.token = "stale"
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { act.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        assertEquals("", store.token)
        assertEquals("", store.lastErrorUi)

        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // The login page shows the stored reason in a dialog and then empties it, so the reason
        // appears only once.
        assertEquals("登录已失效，请重新登录", shadowOf(latestDialog()).message.toString())
        assertEquals("", store.logoutReason)
    }

    @Test
    fun keywordsDialogEditsAndSavesAndListFollows() {
        val act = mainAs("13800000001", "secret1")
        val (d, col) = openKeywords(act)
        val et = col.getChildAt(0) as EditText
        val count = col.getChildAt(1) as TextView
        val toBox = col.getChildAt(3) as LinearLayout
        // The seeded full account starts with two keywords; the count line reads 2 used of 10.
        assertEquals("物业 保洁", et.text.toString())
        assertEquals(act.getString(R.string.kw_allowance, 2, 10), count.text.toString())

        // A full-width comma also separates keywords, and the count follows the text as it changes
        // (now 3 of 10).
        et.append("，信息化")
        assertEquals(act.getString(R.string.kw_allowance, 3, 10), count.text.toString())
        (toBox.getChildAt(2) as CheckBox).isChecked = true
        et.append(" 运维")
        // The boxes are rebuilt from the text with four keywords. The tick given before the
        // rebuild must still be there.
        assertEquals(listOf("物业", "保洁", "信息化", "运维"), views(toBox, CheckBox::class.java).map { it.text.toString() })
        assertTrue("title-only kept across the rebuild", (toBox.getChildAt(2) as CheckBox).isChecked)
        (col.findViewById<LinearLayout>(R.id.kwPickRow).getChildAt(0) as AutoCompleteTextView).setText("信息化")

        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { !d.isShowing }
        assertEquals(act.getString(R.string.kw_saved), ShadowToast.getTextOfLatestToast())
        val sub = Api.subscription(store.baseUrl, store.token)
        // The stub trims, de-duplicates and cuts keywords to kw_included, and keeps only
        // title-only entries that are still keywords.
        assertEquals("[\"物业\",\"保洁\",\"信息化\",\"运维\"]", sub.getJSONArray("keywords").toString())
        assertEquals("[\"信息化\"]", sub.getJSONArray("title_only").toString())
        assertEquals("信息化", sub.getString("industry"))
        // After saving, the list must reload with the new subscription, showing a notice matched
        // by the added keyword.
        idleUntil { items(act).any { it.matchedKeyword == "信息化" } }
    }

    @Test
    fun trialPickStaysWithinAllowanceAndDroppedAreNamed() {
        val act = mainAs("13800000002", "secret2")
        val (d, col) = openKeywords(act)
        val et = col.getChildAt(0) as EditText
        val count = col.getChildAt(1) as TextView
        // The trial account uses its own allowance text: 1 used of 3.
        assertEquals(act.getString(R.string.kw_allowance_test, 1, 3), count.text.toString())

        col.findViewById<View>(R.id.btnPickKw).performClick()
        val pick = latestDialog()
        val boxes = views(pick.window!!.decorView, CheckBox::class.java)
        // The pick dialog offers five boxes and the first one is disabled.
        assertEquals(listOf(false, true, true, true, true), boxes.map { it.isEnabled })
        boxes[1].isChecked = true
        boxes[2].isChecked = true
        boxes[3].isChecked = true
        // With one keyword already in use and an allowance of 3, two picks fill it (1 + 2 = 3).
        // The third tick is undone and a toast says the allowance is full.
        assertFalse("a third pick is over the allowance of 3", boxes[3].isChecked)
        assertEquals(act.getString(R.string.kw_ind_full), ShadowToast.getTextOfLatestToast())
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The picks are written into the field next to the existing keyword, giving three words.
        assertEquals("信息化 软件 运维", et.text.toString())

        et.append(" 网络")
        // Typing a fourth keyword switches the count line to its over-allowance form: 4 typed, 1
        // over.
        assertEquals(act.getString(R.string.kw_allowance_over, 4, 1), count.text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { !d.isShowing }
        // The stub keeps the first kw_included keywords and returns the rest as dropped. The app
        // must name those in a dialog, and the server must keep three.
        assertEquals(act.getString(R.string.kw_dropped_over, "网络"), shadowOf(latestDialog()).message.toString())
        assertEquals("[\"信息化\",\"软件\",\"运维\"]",
            Api.subscription(store.baseUrl, store.token).getJSONArray("keywords").toString())
    }
}
