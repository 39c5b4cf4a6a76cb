/*
 * Runs the main screen: a list of matched notices, a row of entry tiles, logout, and a keywords
 * editor. onCreate sends the user to the login screen when the Store holds no login. Otherwise it
 * wires up the list and the tiles, asks for the notification permission and starts PollService.
 * onResume and the refresh button call load, which fetches on a worker thread and swaps the list
 * contents on the UI thread. The keywords editor fetches the subscription off the UI thread and
 * then builds a dialog. That dialog's show listener, text watcher and checkbox listeners call the
 * companion's static helpers, which share the editor's state through the sets and the Ref passed
 * to them.
 */
package cn.solrenia.bidpush

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.HashSet
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

private const val SHOW_BILLING = false

/** 主页：匹配到的招标公告列表、功能入口与退出登录。 */
class MainActivity : Activity() {
    /**
     * Created on first use, once the Activity can serve as a context. The listener and bridge
     * classes reach the Store through this public property.
     */
    val store: Store by lazy { Store(this) }

    /**
     * Backing list for the adapter. load replaces it only on the UI thread, so getCount and
     * getView never see it half-filled.
     */
    private val items = ArrayList<Item>()
    private val adapter = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        // The item's matchId serves as the row id.
        override fun getItemId(position: Int) = items[position].matchId
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when the ListView passes one in, and inflates a new row only
            // otherwise.
            val v = convertView ?: layoutInflater.inflate(R.layout.item_row, parent, false)
            val it = items[position]
            v.findViewById<TextView>(R.id.rowTitle).text = it.name
            v.findViewById<TextView>(R.id.rowMeta).text = it.cardMeta()
            val warn = it.warningText()
            // A blank warning hides the view, so rows without a warning leave no empty gap.
            v.findViewById<TextView>(R.id.rowWarn).run {
                text = warn
                visibility = if (warn.isBlank()) View.GONE else View.VISIBLE
            }
            return v
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a login the activity leaves at once and never sets its layout, so none of the
        // wiring below may run.
        if (!store.loggedIn) { toLogin(); return }
        setContentView(R.layout.activity_main)

        val list = findViewById<ListView>(R.id.list)
        list.adapter = adapter
        list.emptyView = findViewById(R.id.tvEmpty)
        // Opens the detail screen and passes the tapped item's raw record under EXTRA_RAW.
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, DetailActivity::class.java).putExtra(DetailActivity.EXTRA_RAW, items[position].raw))
        }
        findViewById<View>(R.id.btnRefresh).setOnClickListener { load() }
        findViewById<View>(R.id.btnLogout).setOnClickListener {
            // Order matters: the login is cleared and polling stopped before toLogin finishes this
            // activity.
            store.clearLogin()
            PollService.stop(this)
            toLogin()
        }

        // Five tiles. The first four each open another screen; the last fetches the subscription
        // and then opens the keywords dialog.
        val entries = listOf(
            MoreGridItem(R.drawable.ic_glyph_chat, R.drawable.bg_squircle_gray, R.string.msg_entry) { open(MessagesActivity::class.java) },
            MoreGridItem(R.drawable.ic_glyph_globe, R.drawable.bg_squircle_gray, R.string.ann_entry) { open(AnnouncementsActivity::class.java) },
            MoreGridItem(R.drawable.ic_glyph_doc, R.drawable.bg_squircle_gray, R.string.diagram_entry) { open(DiagramWebActivity::class.java) },
            MoreGridItem(R.drawable.ic_glyph_shield, R.drawable.bg_squircle_gray, R.string.btn_keepalive) { open(KeepAliveActivity::class.java) },
            MoreGridItem(R.drawable.ic_glyph_tag, R.drawable.bg_squircle_gray, R.string.btn_keywords) { askKeywords() },
        )
        val row = findViewById<LinearLayout>(R.id.moreRow1)
        for (g in entries) {
            // Inflated with row as parent but not attached, so the tile gets row's layout params,
            // then added explicitly.
            val v = layoutInflater.inflate(R.layout.item_grid, row, false)
            v.findViewById<ImageView>(R.id.gridIcon).run { setImageResource(g.icon); setBackgroundResource(g.bg) }
            v.findViewById<TextView>(R.id.gridLabel).setText(g.label)
            v.setOnClickListener { g.act() }
            row.addView(v)
        }

        // The service's pushes need the notification permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so PollService starts on the next line whether or not
            // the user grants it.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        PollService.start(this)
    }

    override fun onResume() {
        super.onResume()
        // Skipped when onCreate redirected to login. Otherwise the list reloads every time the
        // screen comes back to the front.
        if (store.loggedIn) load()
    }

    private fun open(cls: Class<out Activity>) = startActivity(Intent(this, cls))

    private fun toLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** On the UI thread: a failure after which the login is gone (a 401) leads to the login screen. */
    private fun failed(e: Exception) {
        // When the exception has no message, its class name is shown instead.
        if (!store.loggedIn) toLogin() else toast(e.message ?: e.javaClass.simpleName)
    }

    /** Reloads the notice list, newest first, and records the UI's own poll state. */
    fun load() {
        // Network and Store writes happen on this worker thread. Only the adapter's list is
        // touched on the UI thread.
        Thread {
            try {
                // One newest-first request per reload. The result replaces the list rather than
                // adding to it.
                val obj = Api.pending(store.baseUrl, store.token, 0L, 50, newestFirst = true)
                val got = Api.parseItems(obj)
                store.lastPollUi = System.currentTimeMillis()
                store.lastErrorUi = ""
                // Keeps the previous count when the response lacks unread_today.
                store.unreadToday = obj.optInt("unread_today", store.unreadToday)
                LauncherBadge.update(this, store.unreadToday)
                runOnUiThread {
                    // Clear, addAll and notify run together on the UI thread, so the ListView
                    // never sees a partly changed list.
                    items.clear(); items.addAll(got)
                    adapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                // The error is recorded only while still logged in. After a failure that dropped
                // the login, nothing is stored and failed goes to the login screen.
                if (store.loggedIn) store.lastErrorUi = e.message ?: e.javaClass.simpleName
                runOnUiThread { failed(e) }
            }
        }.start()
    }

    private fun askKeywords() {
        Thread {
            try {
                // Fetched first so the dialog opens with the saved keywords, title-only set,
                // allowance and industries.
                val sub = Api.subscription(store.baseUrl, store.token)
                runOnUiThread { showKeywordsDialog(sub) }
            } catch (e: Exception) {
                runOnUiThread { failed(e) }
            }
        }.start()
    }

    /** The keywords dialog: keyword text, its count, the title-only box and the industry pick. */
    private fun showKeywordsDialog(sub: JSONObject) {
        val keywords = strings(sub.optJSONArray("keywords"))
        val titleOnlyChecked = LinkedHashSet(strings(sub.optJSONArray("title_only")))
        val isTest = sub.optBoolean("is_test")
        // A missing kw_included reads as 0, which makes any non-empty keyword list count as over
        // the allowance.
        val kwIncluded = sub.optInt("kw_included")
        // Holds the keyword list the title-only box was last built from. It is a Ref so that the
        // show listener and the text watcher share one mutable holder.
        val lastKws = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        val title = getString(R.string.kw_title)

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        val et = EditText(this).apply { setHint(R.string.kw_hint); minLines = 2 }
        val tvCount = TextView(this).apply { setPadding(0, dp(4), 0, dp(8)) }
        // Holds one title-only checkbox per keyword; fillTitleOnlyBox rebuilds it.
        val toBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val industries = sub.optJSONObject("industries")
        val autoComplete = AutoCompleteTextView(this).apply {
            setSingleLine()
            // Passing false skips filtering, so putting in the saved industry does not pop up the
            // dropdown.
            setText(sub.optString("industry"), false)
            setAdapter(ArrayAdapter(this@MainActivity, android.R.layout.simple_dropdown_item_1line,
                industries?.keys()?.asSequence()?.toList() ?: emptyList()))
        }
        val btnPick = Button(this).apply { id = R.id.btnPickKw; setText(R.string.kw_ind_title2) }
        // Reads the industry typed at click time, not the one shown when the dialog was built.
        btnPick.setOnClickListener { pickIndustryKeywords(sub, autoComplete.text.toString().trim(), et) }
        val pickRow = LinearLayout(this).apply {
            id = R.id.kwPickRow
            // Width 0 with weight 1 lets the field take all the width the button leaves.
            addView(autoComplete, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnPick)
        }
        box.addView(et)
        box.addView(tvCount)
        box.addView(TextView(this).apply { setText(R.string.kw_title_only_hint) })
        box.addView(toBox)
        box.addView(TextView(this).apply { setText(R.string.kw_ind_title); setPadding(0, dp(12), 0, 0) })
        box.addView(pickRow)
        // The ScrollView lets a long keyword list fit on screen. The save handler also scrolls it
        // back to the top after a failure.
        val scrollView = ScrollView(this).apply { addView(box) }

        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(scrollView)
            .setPositiveButton(R.string.mine_kw_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Setup that needs the dialog's buttons waits for onShow, since AlertDialog.getButton
        // returns a button only once the dialog has been created.
        dialog.setOnShowListener(MainActivityShowListener(this, dialog, scrollView, titleOnlyChecked, keywords, et,
            keywords.joinToString(KW_SEP), lastKws, autoComplete, title, tvCount, isTest, kwIncluded, toBox))
        dialog.show()
    }

    /** Offers the industry's keywords from the subscription, a checkbox each; confirmed picks join [et]. */
    private fun pickIndustryKeywords(sub: JSONObject, industry: String, et: EditText) {
        // Null when there is no industries object or the typed industry is not one of its keys.
        val offered = sub.optJSONObject("industries")?.optJSONArray(industry)
        if (offered == null || offered.length() == 0) { toast(getString(R.string.kw_pick_empty)); return }
        // Keywords already in the field; they count against the allowance and are shown locked.
        val otherSelected = HashSet(splitKeywords(et.text.toString()))
        val selected = HashSet<String>()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        val tv = TextView(this)
        box.addView(tv)
        val pick = AlertDialog.Builder(this)
            .setTitle(getString(R.string.kw_pick_title, industry))
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton(R.string.kw_pick_ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Shown before getButton, which returns the positive button only after the dialog exists.
        pick.show()
        val ok = pick.getButton(AlertDialog.BUTTON_POSITIVE)
        // Free slots in the allowance. For example, with kw_included 10 and 7 keywords in the
        // field, room is 3; with 12 in the field, room is -2 and the full message shows.
        val room = sub.optInt("kw_included") - otherSelected.size
        tv.text = if (room > 0) getString(R.string.kw_pick_max, 0, room) else getString(R.string.kw_ind_full)
        // Stays disabled until onKeywordCheckedChanged records at least one pick.
        ok.isEnabled = false
        for (i in 0 until offered.length()) {
            val k = offered.optString(i)
            val cb = CheckBox(this)
            // Keywords already in the field are checked, disabled and given no listener, so they
            // never enter selected.
            if (k in otherSelected) {
                cb.text = getString(R.string.kw_ind_already, k); cb.isChecked = true; cb.isEnabled = false
            } else {
                cb.text = k
                // The listener gets index i and rereads the keyword from the subscription by that
                // index.
                cb.setOnCheckedChangeListener(MainActivityCheckedChangeListener(selected, industry, ok, i, tv, this, otherSelected, sub))
            }
            box.addView(cb)
        }
        ok.setOnClickListener {
            // Picks join in the industry's own order.
            val picks = (0 until offered.length()).map { offered.optString(it) }.filter { it in selected }
            // The field's keywords, deduplicated by splitKeywords, are followed by the picks and
            // joined with spaces. For example, a field "a,b" with pick c becomes "a b c". setText
            // then fires the text watcher, which refreshes the count and the title-only box.
            val text = (splitKeywords(et.text.toString()) + picks).joinToString(KW_SEP)
            et.setText(text)
            // Puts the cursor at the end of the new text.
            et.setSelection(text.length)
            pick.dismiss()
        }
    }

    companion object {
        private const val KW_SEP = " "

        /**
         * A null array gives an empty list. Each element is read with optString.
         */
        private fun strings(a: JSONArray?): List<String> =
            if (a == null) emptyList() else List(a.length()) { a.optString(it) }

        /** Keywords are separated by blanks, commas, 、 or semicolons; duplicates count once. */
        private fun splitKeywords(text: String): List<String> =
            text.split(Regex("[\\s,，、;；]+")).map { it.trim() }.filter { it.isNotEmpty() }.distinct()

        /** One checkbox per keyword, checked when it is title-only; toggling edits [titleOnlyChecked]. */
        private fun fillTitleOnlyBox(activity: MainActivity, toBox: LinearLayout, kws: List<String>,
                                     titleOnlyChecked: LinkedHashSet<String>) {
            // Rebuilt from scratch, so checkboxes for keywords that are no longer in the list
            // disappear.
            toBox.removeAllViews()
            if (kws.isEmpty()) {
                toBox.addView(TextView(activity).apply { setText(R.string.kw_title_only_empty) })
                return
            }
            for (k in kws) toBox.addView(CheckBox(activity).apply {
                text = k
                isChecked = k in titleOnlyChecked
                // Unchecking removes the keyword from the shared set. Keywords that have left the
                // text may stay in the set; save filters the set against the current keywords.
                setOnCheckedChangeListener { _, on -> if (on) titleOnlyChecked.add(k) else titleOnlyChecked.remove(k) }
            })
        }

        fun onAskKeywordsDialogShow(activity: MainActivity, dialog: AlertDialog, scrollView: ScrollView,
                                    titleOnlyChecked: LinkedHashSet<String>, keywords: List<String>, et: EditText,
                                    keywordText: String, lastKws: Ref.ObjectRef<List<String>>,
                                    autoComplete: AutoCompleteTextView, title: String, tvCount: TextView,
                                    isTest: Boolean, kwIncluded: Int, toBox: LinearLayout, di: DialogInterface) {
            // The box starts with the saved keywords; the field starts with their text.
            lastKws.element = keywords
            fillTitleOnlyBox(activity, toBox, keywords, titleOnlyChecked)
            et.setText(keywordText)
            et.setSelection(keywordText.length)
            // Called once by hand because the watcher is added only after setText, so it would not
            // see the starting text.
            askKeywordsRefresh(tvCount, isTest, activity, kwIncluded, lastKws, et, titleOnlyChecked, toBox)
            et.addTextChangedListener(AskKeywordsTextWatcher(tvCount, isTest, activity, kwIncluded, lastKws, et, titleOnlyChecked, toBox))

            // Set here, not through the builder, so a failed save leaves the dialog open.
            val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            save.setOnClickListener {
                // Parsed again at click time, so the saved list is exactly what the field shows
                // then.
                val kws = splitKeywords(et.text.toString())
                // Keeps the keywords' order and drops set entries for keywords no longer in the
                // text.
                val titleOnly = kws.filter { it in titleOnlyChecked }
                val industry = autoComplete.text.toString().trim()
                // Disabled while the request runs so it cannot be sent twice. Only the failure
                // path enables it again.
                save.isEnabled = false
                Thread {
                    try {
                        // The allowance is the server's: it keeps what fits and names the rest in dropped.
                        val res = Api.setKeywords(activity.store.baseUrl, activity.store.token, kws,
                            titleOnly = titleOnly, industry = industry)
                        activity.runOnUiThread {
                            // The saved toast shows even when some keywords were dropped.
                            Toast.makeText(activity, R.string.kw_saved, Toast.LENGTH_SHORT).show()
                            val dropped = res.optJSONArray("dropped")
                            if (dropped != null && dropped.length() > 0) {
                                // The dropped keyword names are joined with 、 for the message.
                                val names = (0 until dropped.length()).joinToString("、", transform = DroppedTipNameLambda(dropped))
                                AlertDialog.Builder(activity)
                                    .setTitle(title)
                                    .setMessage(activity.getString(R.string.kw_dropped_over, names))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show()
                            }
                            // The dialog closes only on success, and the notice list reloads right
                            // after, presumably so it reflects the new keywords.
                            di.dismiss()
                            activity.load()
                        }
                    } catch (e: Exception) {
                        activity.runOnUiThread {
                            save.isEnabled = true
                            // Scrolls back to the top after a failure.
                            scrollView.smoothScrollTo(0, 0)
                            // failed shows the error, or goes to the login screen if the login is
                            // gone.
                            activity.failed(e)
                        }
                    }
                }.start()
            }
        }

        fun askKeywordsRefresh(tvCount: TextView, isTest: Boolean, activity: MainActivity, kwIncluded: Int,
                               lastKws: Ref.ObjectRef<List<String>>, et: EditText,
                               titleOnlyChecked: LinkedHashSet<String>, toBox: LinearLayout) {
            val kws = splitKeywords(et.text.toString())
            val n = kws.size
            // For example, with kwIncluded 10, 12 keywords give the over text with 12 and 2. When
            // the count is within the allowance and isTest is set, 8 keywords give the test text
            // with 8 and 10.
            tvCount.text = when {
                n > kwIncluded -> activity.getString(R.string.kw_allowance_over, n, n - kwIncluded)
                isTest -> activity.getString(R.string.kw_allowance_test, n, kwIncluded)
                else -> activity.getString(R.string.kw_allowance, n, kwIncluded)
            }
            // Shown in the danger colour only when the count is over the allowance.
            tvCount.setTextColor(activity.getColor(if (n > kwIncluded) R.color.danger else R.color.ink_muted))
            // The box is rebuilt only when the parsed list changes, so typing a separator or a
            // duplicate keeps the existing checkboxes. The comparison depends on order.
            if (kws == lastKws.element) return
            lastKws.element = kws
            fillTitleOnlyBox(activity, toBox, kws, titleOnlyChecked)
        }

        /** [index] is the keyword's place in subscription.industries[industry]. */
        fun onKeywordCheckedChanged(selected: HashSet<String>, industry: String, button: Button, index: Int,
                                    textView: TextView, activity: MainActivity, otherSelected: HashSet<String>,
                                    subscription: JSONObject, buttonView: CompoundButton, isChecked: Boolean) {
            // The keyword is read again by index from the same array the checkbox was built from.
            val kw = subscription.getJSONObject("industries").getJSONArray(industry).getString(index)
            // Same room as the pick dialog computes. It does not change while the dialog is open,
            // because otherSelected is fixed.
            val room = subscription.optInt("kw_included") - otherSelected.size
            // Refuses a new pick once selected has filled the room. The kw !in selected test lets
            // a repeated check of a keyword already picked pass. For example, with room 2 and two
            // picks made, a third check is undone.
            if (isChecked && kw !in selected && selected.size >= room) {
                // Unchecking calls back here with isChecked false, which refreshes the count.
                buttonView.isChecked = false
                Toast.makeText(activity, R.string.kw_ind_full, Toast.LENGTH_SHORT).show()
                return
            }
            if (isChecked) selected.add(kw) else selected.remove(kw)
            // coerceAtLeast(0) shows 0 rather than a negative number when the field is already
            // over the allowance.
            textView.text = activity.getString(R.string.kw_pick_max, selected.size, room.coerceAtLeast(0))
            // OK is enabled only while at least one keyword is picked.
            button.isEnabled = selected.isNotEmpty()
        }
    }
}
