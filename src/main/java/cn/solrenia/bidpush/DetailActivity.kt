/*
 * Shows one bid item, passed in as a JSON string extra, and fills a column of sections from its
 * fields: basic info, time points, long texts, tables, qualifications, a feasibility check and the
 * source link. Each section follows one pattern: rows are appended to a card LinearLayout, then
 * seal hides both the heading and the card when nothing was added. Network work runs on plain
 * background threads. This covers the feasibility check, table images, the document list, lead
 * creation, state changes and the automatic read mark. Each thread copies store.baseUrl and
 * store.token first and posts its result back with runOnUiThread. Table segment bitmaps are cached
 * by image key in tableBmp, and ZoomView shows one bitmap full screen with pinch zoom, drag and a
 * double-tap reset. Every method after parsing reads the lateinit item, so onCreate must parse it
 * before anything else runs.
 */
package cn.solrenia.bidpush

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Expects the launching Intent to carry the item JSON under EXTRA_RAW. The page closes itself if
 * that text cannot be parsed.
 */
class DetailActivity : Activity() {

    companion object {
        /**
         * A missing extra becomes an empty string, which JSONObject rejects, so the page takes the
         * parse-failure path.
         */
        const val EXTRA_RAW = "item_raw"

        // 长文本折叠：默认最多显示行数
        private const val COLLAPSED_LINES = 4
    }

    /**
     * Created in onCreate with this activity as context. It is read for baseUrl, token and
     * loggedIn whenever a request is made.
     */
    private lateinit var store: Store
    /**
     * Assigned only when parsing succeeds. On failure onCreate returns before any listener is
     * attached, so no other method can touch it uninitialised.
     */
    private lateinit var item: Item
    // 表格图片缓存（image → Bitmap）
    private val tableBmp = ConcurrentHashMap<String, Bitmap>()

    /**
     * The order matters: parse first, then build the views and mark the item read, and only then
     * wire the buttons that depend on item.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        store = Store(this)

        val raw = intent.getStringExtra(EXTRA_RAW) ?: ""
        // Parse errors and any other exception from Item.from land here. Only the first 200
        // characters of the raw text are logged.
        item = try { Item.from(JSONObject(raw)) } catch (e: Exception) {
            // 解析失败：记日志 + 提示后关页
            AppLog.e("item.parse.fail", "列表条目解析失败，详情页打不开",
                AppLog.errData(e) + mapOf("raw_head" to raw.take(200)))
            Toast.makeText(this, "这条内容打不开，可能是数据格式问题", Toast.LENGTH_LONG).show()
            finish(); return
        }

        buildDetail(item)
        markReadIfNew()

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        // The icon reflects the state at open time only. A successful ack finishes the page, so
        // the icon is never refreshed here.
        findViewById<ImageView>(R.id.ivStar).setImageResource(
            if (item.state == "starred") R.drawable.ic_glyph_star_on else R.drawable.ic_glyph_star)
        findViewById<View>(R.id.btnStar).setOnClickListener {
            // Toggles: a starred item goes back to read, and any other state becomes starred.
            ack(if (item.state == "starred") "read" else "starred")
        }
        // 加入客户线索（先弹窗确认）
        findViewById<View>(R.id.btnAddLead).setOnClickListener { confirmAddLead() }
        findViewById<View>(R.id.btnIgnore).setOnClickListener { ack("ignored") }
        findViewById<View>(R.id.btnDoc).setOnClickListener { loadDocs() }
        // 打开该条的图表页（需有关联记录 match_id>0）。
        findViewById<View>(R.id.btnDiagram).setOnClickListener {
            val mid = item.matchId
            // A matchId of zero or less means there is no linked record, so the diagram page is
            // not opened.
            if (mid <= 0) {
                Toast.makeText(this, getString(R.string.diagram_need_source), Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Intent(this, DiagramWebActivity::class.java)
                    .putExtra("diagram_match_id", mid))
            }
        }
    }

    /** 一行 label+value（空 value 跳过）；行内可挂「复制」。 */
    private fun addRow(card: LinearLayout, label: String, value: String): View? {
        // Returns null for blank or whitespace-only values, so withCopy can be chained directly
        // onto the result without its own check.
        if (value.isBlank()) return null
        // Inflated with the card as parent but not attached, so the card's layout params apply;
        // the row is then added explicitly.
        val row = layoutInflater.inflate(R.layout.item_kv, card, false)
        row.findViewById<TextView>(R.id.kvLabel).text = label
        row.findViewById<TextView>(R.id.kvValue).text = value
        card.addView(row)
        return row
    }

    /** 给一行挂「复制」：复制该字段纯值，toast 提示。行为空（无值未渲染）则不挂。 */
    private fun withCopy(row: View?, copyValue: String, doneMsg: String): View? {
        if (row == null) return null
        val act = row.findViewById<TextView>(R.id.kvAction)
        act.visibility = View.VISIBLE
        // copyValue is captured when the row is built. Later changes to item do not affect what is
        // copied.
        act.setOnClickListener { copyToClipboard(this, copyValue, doneMsg) }
        return row
    }

    /** 段封口：卡片内无内容则整段（标题+卡片）隐藏，避免空头。 */
    private fun seal(sec: TextView, card: LinearLayout) {
        // Must run after every row of the card has been added. Any child counts, including a
        // header TextView, so a card holding only a header stays visible.
        val show = card.childCount > 0
        sec.visibility = if (show) View.VISIBLE else View.GONE
        card.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * 投标可行性核对段（异步）：matchId<=0 或取不到结果则整段隐藏，否则按返回内容渲染。
     */
    private fun buildFeasibility() {
        // Views are looked up on the UI thread and captured by the worker, which touches them only
        // inside runOnUiThread.
        val sec = findViewById<TextView>(R.id.secFeas)
        val card = findViewById<LinearLayout>(R.id.cardFeas)
        val mid = item.matchId
        // Without a linked record there is nothing to check, so the section is hidden at once and
        // no request is made.
        if (mid <= 0) { sec.visibility = View.GONE; card.visibility = View.GONE; return }
        val base = store.baseUrl
        val tok = store.token
        Thread {
            val data: JSONObject? = try {
                Api.feasibility(base, tok, mid)
            } catch (e: Exception) {
                // 拉取失败→整段隐藏（不阻断详情页其它内容），记错误日志。
                AppLog.e("feas.fail", "投标可行性取不到", AppLog.errData(e))
                null
            }
            runOnUiThread {
                // The request can outlive the page. Once it is finishing or destroyed, its views
                // are left alone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (data == null) { sec.visibility = View.GONE; card.visibility = View.GONE; return@runOnUiThread }
                renderFeasibility(data, sec, card)
            }
        }.start()
    }

    private fun renderFeasibility(data: JSONObject, sec: TextView, card: LinearLayout) {
        // Cleared first so a repeated render replaces the earlier content instead of appending to
        // it.
        card.removeAllViews()
        val items = data.optJSONArray("items") ?: JSONArray()
        // An empty or missing items array hides the whole section, even when a summary object is
        // present.
        if (items.length() == 0) { sec.visibility = View.GONE; card.visibility = View.GONE; return }
        val summary = data.optJSONObject("summary") ?: JSONObject()
        // 顶部小结：已有 / 缺失 / 未知计数（company_empty 时改为提示）
        val ctx = this
        val head = TextView(ctx)
        // When company_empty is true the have/missing/unknown counts are replaced by a hint.
        // Missing counts fall back to 0 through optInt.
        val isEmpty = data.optBoolean("company_empty", false)
        head.text = if (isEmpty) getString(R.string.feas_empty)
            else getString(R.string.feas_summary,
                summary.optInt("have"), summary.optInt("missing"), summary.optInt("unknown"))
        head.textSize = 12.5f
        head.setTextColor(head.resources.getColor(R.color.ink_sub, theme))
        head.setPadding(0, 0, 0, 4)
        card.addView(head)
        for (i in 0 until items.length()) {
            // Non-object entries are skipped, so a malformed element does not stop the rest of the
            // list.
            val it = items.optJSONObject(i) ?: continue
            // Only "have" and "missing" are recognised; any other or missing state shows the
            // unknown badge in amber.
            val state = it.optString("state", "unknown")
            val line = LinearLayout(ctx)
            line.orientation = LinearLayout.VERTICAL
            line.setPadding(0, 8, 0, 8)
            // 状态标签 + 要求标题
            val top = LinearLayout(ctx)
            top.orientation = LinearLayout.HORIZONTAL
            top.gravity = Gravity.CENTER_VERTICAL
            val badge = TextView(ctx)
            badge.text = getString(when (state) {
                "have" -> R.string.feas_state_have
                "missing" -> R.string.feas_state_missing
                else -> R.string.feas_state_unknown
            })
            badge.textSize = 11.5f
            badge.setTextColor(badge.resources.getColor(when (state) {
                "have" -> R.color.ok
                "missing" -> R.color.danger
                else -> R.color.brand_amber
            }, theme))
            badge.setPadding(0, 0, 8, 0)
            top.addView(badge)
            val title = TextView(ctx)
            title.text = it.optString("title")
            title.textSize = 14.5f
            title.setTextColor(title.resources.getColor(R.color.ink, theme))
            title.setTypeface(title.typeface, android.graphics.Typeface.BOLD)
            top.addView(title)
            line.addView(top)
            // 去哪找
            val where = it.optString("where")
            if (where.isNotBlank()) {
                val w = TextView(ctx)
                w.text = where
                w.textSize = 11.5f
                w.setTextColor(w.resources.getColor(R.color.ink_sub, theme))
                w.setPadding(0, 2, 0, 0)
                line.addView(w)
            }
            // 原文摘录（与标题相同则不重复显示）
            val quote = it.optString("quote")
            // Example: title "Business licence" with quote "Business licence" shows no quote line,
            // while a longer quote is shown prefixed with the proposal_quote label.
            if (quote.isNotBlank() && quote != it.optString("title")) {
                val q = TextView(ctx)
                q.text = getString(R.string.proposal_quote) + "：" + quote
                q.textSize = 12f
                q.setTextColor(q.resources.getColor(R.color.ink_muted, theme))
                q.setPadding(0, 2, 0, 0)
                line.addView(q)
            }
            // 提示
            val hint = it.optString("hint")
            if (hint.isNotBlank()) {
                val h = TextView(ctx)
                h.text = hint
                h.textSize = 12f
                h.setTextColor(h.resources.getColor(R.color.ink_sub, theme))
                h.setPadding(0, 2, 0, 0)
                line.addView(h)
            }
            // 非「已有」项 → 跳转公司页
            if (state != "have") {
                val go = TextView(ctx)
                go.text = getString(R.string.feas_go)
                go.textSize = 13f
                go.setTextColor(go.resources.getColor(R.color.brand_blue, theme))
                go.setPadding(0, 6, 0, 0)
                go.setOnClickListener {
                    // Opens the company page of DiagramWebActivity with no match id attached.
                    startActivity(Intent(ctx, DiagramWebActivity::class.java)
                        .putExtra("diagram_page", "company"))
                }
                line.addView(go)
            }
            card.addView(line)
        }
        // The head TextView is always added before this point, so the section is visible whenever
        // items is non-empty. For example, three items give four children.
        seal(sec, card)
    }

    /**
     * 长文本段：标题（右侧「复制」）+ 折叠正文；相邻段间加细分隔线。
     */
    private fun addLongText(card: LinearLayout, label: String, value: String, copyDone: String) {
        // Blank values add nothing, so they also do not count toward the divider check of the next
        // block.
        if (value.isBlank()) return
        val blk = layoutInflater.inflate(R.layout.item_longtext, card, false)
        // 相邻段间加细分隔线；首段不显示。
        val divider = blk.findViewById<View>(R.id.ltDivider)
        // Checked before this block is added. Example: in the qualification card, if the
        // qualification text is blank and the personnel text is not, personnel becomes the first
        // child and gets no divider.
        divider.visibility = if (card.childCount > 0) View.VISIBLE else View.GONE

        val tvLabel = blk.findViewById<TextView>(R.id.ltLabel)
        if (label.isBlank()) tvLabel.visibility = View.GONE
        else { tvLabel.visibility = View.VISIBLE; tvLabel.text = label }

        blk.findViewById<TextView>(R.id.ltCopy).apply {
            visibility = View.VISIBLE
            // Copies the full text, whether or not the block is currently collapsed.
            setOnClickListener { copyToClipboard(this@DetailActivity, value, copyDone) }
        }
        // Added to the card before attachExpand, so the posted line count check runs after this
        // block takes part in layout.
        card.addView(blk)

        val tvVal = blk.findViewById<TextView>(R.id.ltValue)
        val tvToggle = blk.findViewById<TextView>(R.id.ltToggle)
        attachExpand(tvVal, tvToggle, value)
    }

    /** 折叠逻辑：行数超 COLLAPSED_LINES 才出「展开」，点击切换。 */
    private fun attachExpand(tv: TextView, toggle: TextView, full: String) {
        // The full text is set first so that the layout pass measures its real line count.
        tv.text = full
        toggle.text = getString(R.string.detail_expand_more)
        // 布局后测行数（post 等首轮 layout）
        tv.post {
            // Example: a 3-line text keeps unlimited maxLines and the toggle stays hidden. A
            // 9-line text is cut to 4 lines with an ellipsis, and the toggle appears.
            if (tv.lineCount <= COLLAPSED_LINES) {
                // 不超过折叠阈值：全显示，不出开关
                return@post
            }
            tv.maxLines = COLLAPSED_LINES
            tv.ellipsize = TextUtils.TruncateAt.END
            toggle.visibility = View.VISIBLE
        }
        toggle.setOnClickListener {
            // The collapsed state is read from maxLines rather than stored separately. The toggle
            // is shown only after maxLines has been set to COLLAPSED_LINES, so the first tap
            // expands.
            val collapsed = tv.maxLines != Int.MAX_VALUE
            if (collapsed) {  // 当前折叠 → 展开
                tv.maxLines = Int.MAX_VALUE
                tv.ellipsize = null
                toggle.text = getString(R.string.detail_collapse)
            } else {         // 当前展开 → 折叠
                tv.maxLines = COLLAPSED_LINES
                tv.ellipsize = TextUtils.TruncateAt.END
                toggle.text = getString(R.string.detail_expand_more)
            }
        }
    }

    /**
     * 数据表段：可折叠小标题（点击展开）+ 展开后按需加载各片段图（异步、缓存），
     * 取不到的片段不显示图。跨页片段按 seg.page 插小标题区分。
     */
    private fun buildTables(it: Item) {
        // Document tables and notice tables use the same row builder, but each card is sealed on
        // its own.
        buildTableRows(findViewById(R.id.cardTables), it.docTables)
        val sec = findViewById<TextView>(R.id.secTables)
        val card = findViewById<LinearLayout>(R.id.cardTables)
        seal(sec, card)
        // 公告表格（noticeTables）：同样的可折叠行。
        buildTableRows(findViewById(R.id.cardNoticeTables), it.noticeTables)
        val noticeCard = findViewById<LinearLayout>(R.id.cardNoticeTables)
        seal(findViewById<TextView>(R.id.secNoticeTables), noticeCard)
    }

    /** 渲染一组可折叠 DocTable 行（标题 + 点击折叠/展开图片）。 */
    private fun buildTableRows(card: LinearLayout, tables: List<DocTable>) {
        // Cleared so that building twice does not duplicate rows.
        card.removeAllViews()
        for (t in tables) {
            val blk = layoutInflater.inflate(R.layout.item_table, card, false)
            blk.findViewById<View>(R.id.tbDivider).visibility =
                if (card.childCount > 0) View.VISIBLE else View.GONE
            blk.findViewById<TextView>(R.id.tbTitle).text = t.title
            val toggle = blk.findViewById<TextView>(R.id.tbToggle)
            val body = blk.findViewById<LinearLayout>(R.id.tbBody)
            toggle.text = getString(R.string.detail_table_expand)
            // One flag per row, captured by that row's click listener. It stays true after the
            // first expansion even if images fail, so later taps only show or hide what was loaded
            // then.
            var loaded = false
            blk.findViewById<View>(R.id.tbHead).setOnClickListener {
                // The next state is derived from the body's current visibility, so each tap flips
                // it.
                val show = body.visibility != View.VISIBLE
                body.visibility = if (show) View.VISIBLE else View.GONE
                toggle.text = getString(
                    if (show) R.string.detail_table_collapse else R.string.detail_table_expand)
                if (show && !loaded) { loaded = true; loadTable(t, body) }
            }
            card.addView(blk)
        }
    }

    /**
     * 获取采购文件卡片（cardGetDoc）：时间/地点/方式/价格四行，空值行不显示。
     */
    private fun buildGetDoc(it: Item) {
        val card = findViewById<LinearLayout>(R.id.cardGetDoc)
        card.removeAllViews()
        // When docGet is null no rows are added, and seal then hides the section.
        it.docGet?.let { g ->
            addRow(card, getString(R.string.get_doc_time), g.time)
            addRow(card, getString(R.string.get_doc_place), g.place)
            addRow(card, getString(R.string.get_doc_method), g.method)
            addRow(card, getString(R.string.get_doc_price), g.price)
        }
        val sec = findViewById<TextView>(R.id.secGetDoc)
        seal(sec, card)
    }

    private fun loadTable(t: DocTable, body: LinearLayout) {
        // The loading text is replaced by renderTable once every segment has been tried.
        body.removeAllViews()
        val loading = TextView(this).apply {
            text = getString(R.string.detail_table_loading)
            textSize = 12.5f
            setTextColor(getColor(R.color.ink_sub))
            gravity = Gravity.CENTER
            setPadding(0, 10, 0, 10)
        }
        body.addView(loading)
        val base = store.baseUrl
        val tok = store.token
        val mid = item.matchId
        // Segments are fetched one after another in list order. Cached keys skip the network, and
        // the result list keeps one entry per segment, with a null bitmap for any failure.
        Thread {
            val segs = ArrayList<Pair<DocTableSeg, Bitmap?>>()
            for (s in t.segments) {
                val key = s.image
                var bmp = tableBmp[key]
                if (bmp == null) {
                    try {
                        val bytes = Api.tableImage(base, tok, mid, key)
                        // decodeByteArray returns null for bytes it cannot decode. Nothing is
                        // cached then, and the segment carries a null bitmap.
                        bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        if (bmp != null) tableBmp[key] = bmp
                    } catch (e: Exception) {
                        // 单片取不到→该片不渲染图，其余片照常；记错误日志。
                        AppLog.e("table.image.fail", "表格图片取不到：$key", AppLog.errData(e))
                    }
                }
                segs.add(Pair(s, bmp))
            }
            runOnUiThread { renderTable(body, segs) }
        }.start()
    }

    private fun renderTable(body: LinearLayout, segs: List<Pair<DocTableSeg, Bitmap?>>) {
        body.removeAllViews()
        // If no segment has a bitmap, a single failure message replaces the body.
        if (segs.none { it.second != null }) {
            val t = TextView(this).apply {
                text = getString(R.string.detail_table_fail)
                textSize = 12.5f
                setTextColor(getColor(R.color.ink_sub))
                setPadding(0, 10, 0, 10)
            }
            body.addView(t)
            return
        }
        // -1 marks that no page header has been written yet. The first header uses
        // detail_table_page and later page changes use detail_table_continue.
        var lastPage = -1
        for ((s, bmp) in segs) {
            // Example: pages [2, 2, 3] give a page-2 header, two images, a continue-on-3 header,
            // then one image. A failed segment still triggers its page header but adds no image.
            if (s.page != lastPage) {
                val hint = TextView(this).apply {
                    text = if (lastPage < 0) getString(R.string.detail_table_page, s.page)
                           else getString(R.string.detail_table_continue, s.page)
                    textSize = 11.5f
                    setTextColor(getColor(R.color.ink_sub))
                    // The first header gets a small top gap, and later headers get a larger one to
                    // separate the pages.
                    setPadding(0, if (lastPage < 0) 2 else 10, 0, 4)
                }
                body.addView(hint)
                lastPage = s.page
            }
            bmp?.let { b ->
                val iv = ImageView(this).apply {
                    setImageBitmap(b)
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setPadding(0, 0, 0, 6)
                    // Opens the full-screen viewer with the same bitmap object that is shown
                    // inline.
                    setOnClickListener { showZoom(b) }
                }
                body.addView(iv, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    /**
     * 看大图（双指缩放/拖动，双击复位，右上角按钮关闭），用 ZoomView 的 Matrix 缩放。
     * 无第三方库，纯 GestureDetector + ScaleGestureDetector。
     */
    private fun showZoom(bmp: Bitmap) {
        // A full-screen black dialog holds a FrameLayout with the zoom view underneath and the
        // close label laid on top.
        val dlg = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // 缩放视图
        val zv = ZoomView(this)
        root.addView(zv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // 右上角按钮关闭（文案复用 detail_collapse）。
        val close = TextView(this).apply {
            text = getString(R.string.detail_collapse)
            textSize = 14f
            setTextColor(Color.WHITE)
            setPadding(28, 28, 28, 28)
            setOnClickListener { dlg.dismiss() }
        }
        root.addView(close, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END))
        dlg.setContentView(root)
        // Bound before the dialog is shown. The view has no size yet, so fit is deferred through
        // post and onSizeChanged.
        zv.bind(bmp)
        dlg.show()
    }

    /**
     * 平移 + 双指缩放 的查看控件（基于 ScaleGestureDetector + GestureDetector + Matrix）。
     * - 初始 fit：居中 + 等比适屏，再允许放大平移。
     * - 双指 pinch 缩放；单指拖动平移；双击回到 fit。
     */
    private class ZoomView(ctx: Context) : ImageView(ctx) {
        /**
         * A single matrix is changed in place by every gesture and then reassigned to imageMatrix
         * so the view redraws with it.
         */
        private val mat = Matrix()
        private val scaleDet: ScaleGestureDetector
        private val gestureDet: GestureDetector

        init {
            scaleDet = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(d: ScaleGestureDetector): Boolean {
                    // Scales about the pinch focus point so the content under the fingers stays
                    // put. scaleFactor is the ratio since the previous event, so the steps
                    // multiply together.
                    mat.postScale(d.scaleFactor, d.scaleFactor, d.focusX, d.focusY)
                    imageMatrix = mat
                    return true
                }
            })
            gestureDet = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
                // 单指拖动平移（缩放进行中不平移，避免与缩放打架）。
                override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                    // onScroll reports the distance as old position minus new, so it is negated to
                    // move the image with the finger.
                    if (!scaleDet.isInProgress) { mat.postTranslate(-dx, -dy); imageMatrix = mat }
                    return true
                }
                // 双击回到 fit。
                override fun onDoubleTap(e: MotionEvent): Boolean { fit(); return true }
            })
            // MATRIX scale type is required; otherwise the view ignores imageMatrix.
            scaleType = ScaleType.MATRIX
            setBackgroundColor(Color.BLACK)
        }

        /**
         * setImageBitmap provides the drawable, and post waits for layout so that fit sees a real
         * width and height.
         */
        fun bind(b: Bitmap) { setImageBitmap(b); post { fit() } }

        // 居中 + 等比适屏（初始 / 双击 都用这套）。
        private fun fit() {
            val d = drawable ?: return
            val iw = d.intrinsicWidth.toFloat(); val ih = d.intrinsicHeight.toFloat()
            // Does nothing until both the drawable and the view have positive sizes.
            if (iw <= 0 || ih <= 0 || width <= 0 || height <= 0) return
            // Example: a 1080×1920 view and a 2000×1000 image give s = min(0.54, 1.92) = 0.54. The
            // image is drawn at 1080×540 and shifted down by 690 to centre it.
            val s = minOf(width / iw, height / ih)
            mat.reset(); mat.setScale(s, s)
            mat.postTranslate((width - iw * s) / 2f, (height - ih * s) / 2f)
            imageMatrix = mat
        }

        override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
            super.onSizeChanged(w, h, ow, oh)
            // Fits only while the matrix is untouched, so a size change after the user has zoomed
            // keeps the current zoom.
            if (mat.isIdentity) fit()   // 尺寸就绪后首次 fit（绑定图时常早于布局）
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // Both detectors see every event. Returning true keeps receiving the rest of the
            // gesture.
            scaleDet.onTouchEvent(e); gestureDet.onTouchEvent(e); return true
        }
    }

    // ---- 构建详情 ----
    private fun buildDetail(it: Item) {
        // Fills every synchronous section in one pass. Each card is built and then sealed, and the
        // feasibility section is started here but filled later.
        findViewById<TextView>(R.id.tvTitle).text = it.name

        // 标题复制按钮：复制项目名。
        val tvTitleCopy = findViewById<TextView>(R.id.tvTitleCopy)
        if (it.name.isBlank()) tvTitleCopy.visibility = View.GONE
        else {
            tvTitleCopy.visibility = View.VISIBLE
            tvTitleCopy.setOnClickListener { _ ->
                copyToClipboard(this, it.name, getString(R.string.detail_copied_name))
            }
        }

        // 来源 / 发布日期 / 状态各自成 chip。
        val chipSrc = findViewById<TextView>(R.id.tvDChipSrc)
        val chipDate = findViewById<TextView>(R.id.tvDChipDate)
        val chipState = findViewById<TextView>(R.id.tvDChipState)
        if (it.sourceName.isBlank()) chipSrc.visibility = View.GONE
        else { chipSrc.visibility = View.VISIBLE; chipSrc.text = it.sourceName }
        if (it.published.isBlank()) chipDate.visibility = View.GONE
        else { chipDate.visibility = View.VISIBLE; chipDate.text = "${getString(R.string.detail_published)} ${it.published}" }
        // 状态 chip：标签由 state 决定。
        val label = when (it.state) {
            "starred" -> getString(R.string.state_starred)
            "archived" -> getString(R.string.state_archived)
            "read" -> getString(R.string.state_read)
            "ignored" -> getString(R.string.state_ignored)
            else -> getString(R.string.state_new)
        }
        chipState.visibility = View.VISIBLE
        chipState.text = label
        // 状态 chip 配色：starred / new 单独配色。
        when (it.state) {
            "starred" -> { chipState.setBackgroundResource(R.drawable.bg_chip_star)
                chipState.setTextColor(resources.getColor(R.color.accent_ink, theme)) }
            "new" -> { chipState.setBackgroundResource(R.drawable.bg_chip_src)
                chipState.setTextColor(resources.getColor(R.color.brand_blue, theme)) }
            // 其余状态保持布局默认样式
        }

        // 预算：无预算字段 → 整块隐藏。
        val bb = findViewById<View>(R.id.budgetBox)
        // Hidden when budgetRaw is blank. Otherwise budgetRaw is shown as given, without
        // formatting.
        if (it.budgetRaw.isBlank()) bb.visibility = View.GONE
        else { bb.visibility = View.VISIBLE; findViewById<TextView>(R.id.tvBudget).text = it.budgetRaw }

        // 基本信息
        val basic = findViewById<LinearLayout>(R.id.cardBasic)
        // 编号行带「复制」
        withCopy(addRow(basic, "计划/采购编号", it.projectNo), it.projectNo, getString(R.string.detail_copied_no))
        addRow(basic, "来源", it.sourceName)
        addRow(basic, "采购人", it.purchaser)
        addRow(basic, "采购人联系人", it.purchaserContact)
        // 电话行带「复制」+ 专属 toast。
        withCopy(addRow(basic, "采购人联系方式", it.purchaserPhone),
            it.purchaserPhone, getString(R.string.phone_copied_purchaser))
        addRow(basic, "采购人邮箱", it.purchaserEmail)
        addRow(basic, "采购代理机构", it.agencyName)
        addRow(basic, "代理机构联系人", it.agencyContact)
        // 代理机构联系方式：电话行带「复制」+ 专属 toast。
        withCopy(addRow(basic, "代理机构联系方式", it.agencyPhone),
            it.agencyPhone, getString(R.string.phone_copied_agency))
        addRow(basic, "代理机构邮箱", it.agencyEmail)
        addRow(basic, "项目联系人", it.projectContact)
        // 项目联系人电话 带「复制」+ 专属 toast。
        withCopy(addRow(basic, "联系人电话", it.projectContactPhone),
            it.projectContactPhone, getString(R.string.phone_copied_project))
        addRow(basic, "评审方法", it.reviewMethod)
        // 附加字段（bidExtras）：空值行不显示。
        for (e in it.bidExtras) addRow(basic, e.label, e.value)
        seal(findViewById(R.id.secBasic), basic)

        // 时间节点
        val time = findViewById<LinearLayout>(R.id.cardTime)
        addRow(time, "获取采购文件时间", it.docTime)
        // When showExpired() is true the expired note is appended to the deadline in full-width
        // parentheses.
        addRow(time, "响应文件提交截止", it.deadline + if (it.showExpired()) "（${getString(R.string.expired_note)}）" else "")
        addRow(time, "开标地点", it.bidOpenLoc)
        addRow(time, "开启地点", it.openLoc)
        addRow(time, "服务期限", it.servicePeriod)
        seal(findViewById(R.id.secTime), time)

        // 付款方式（长文本折叠 + 复制）
        val pay = findViewById<LinearLayout>(R.id.cardPay)
        // An empty label hides the label line, so the section heading alone titles the text.
        addLongText(pay, "", it.payment, getString(R.string.detail_copied_pay))
        seal(findViewById(R.id.secPay), pay)

        // 采购内容及要求（长文本折叠 + 复制）
        val req = findViewById<LinearLayout>(R.id.cardReq)
        addLongText(req, "", it.requirements, getString(R.string.detail_copied_req))
        seal(findViewById(R.id.secReq), req)

        // 获取采购文件（docGet 专属卡片，位于采购内容之后）
        buildGetDoc(it)

        // 表格（可折叠）
        buildTables(it)

        // 资质要求（长文本各项折叠 + 各自复制）
        val qual = findViewById<LinearLayout>(R.id.cardQual)
        addLongText(qual, getString(R.string.qual_qualification), it.qualification, getString(R.string.qual_copied))
        addLongText(qual, getString(R.string.qual_personnel), it.personnelReq, getString(R.string.qual_copied_personnel))
        addLongText(qual, getString(R.string.qual_performance), it.performanceReq, getString(R.string.qual_copied_performance))
        addLongText(qual, getString(R.string.qual_scale), it.scale, getString(R.string.qual_copied_scale))
        seal(findViewById(R.id.secQual), qual)

        // 投标可行性核对（异步；取不到时整段隐藏，不阻断详情页其它内容）
        buildFeasibility()

        // 现场考察要求（长文本折叠 + 复制）
        val shot = findViewById<LinearLayout>(R.id.cardShot)
        addLongText(shot, "", it.shotReq, getString(R.string.shot_copied))
        seal(findViewById(R.id.secShot), shot)

        // 数据源（命中关键词 / 原文链接）
        val src = findViewById<LinearLayout>(R.id.cardSrc)
        addRow(src, getString(R.string.detail_matched_kw), it.matchedKeyword)
        // 原文链接行可点开原文，并挂「复制」。
        val link = addRow(src, getString(R.string.detail_origin), it.url)
        link?.let { row ->
            row.findViewById<TextView>(R.id.kvValue).setTextColor(resources.getColor(R.color.brand_blue, theme))
            row.setOnClickListener { openOriginal() }
            withCopy(row, it.url, getString(R.string.detail_copied))
        }
        seal(findViewById(R.id.secSrc), src)

        // 提示文案（warningText）：为空则隐藏。
        val warn = findViewById<TextView>(R.id.tvWarn)
        // Blank warning text hides the banner entirely.
        val warnText = it.warningText()
        if (warnText.isBlank()) warn.visibility = View.GONE
        else { warn.visibility = View.VISIBLE; warn.text = warnText }
    }

    // 用 ACTION_VIEW 打开原文链接。
    private fun openOriginal() {
        val url = item.url
        // Guards against an empty URL before building the ACTION_VIEW intent.
        if (url.isBlank()) { Toast.makeText(this, "本条没有链接", Toast.LENGTH_SHORT).show(); return }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // ---- 采购文件：先读文件清单，再选对应文件下载 ----
    private fun loadDocs() {
        // Without a login the page simply closes instead of making the request.
        if (!store.loggedIn) { finish(); return }
        val base = store.baseUrl
        val tok = store.token
        val mid = item.matchId
        Thread {
            try {
                val data = Api.docs(base, tok, mid)
                val files = data.optJSONArray("files")
                val names = ArrayList<String>()
                if (files != null) for (i in 0 until files.length()) {
                    // Entries without a non-blank name are skipped, so the dialog only lists names
                    // that can be downloaded.
                    val nm = files.optJSONObject(i)?.optString("name").orEmpty()
                    if (nm.isNotBlank()) names.add(nm)
                }
                val note = data.optString("note")
                runOnUiThread {
                    if (names.isEmpty()) {
                        // The server's note explains an empty list when it sends one; otherwise
                        // the generic doc_none text is shown.
                        Toast.makeText(this, if (note.isBlank()) getString(R.string.doc_none) else note,
                            Toast.LENGTH_LONG).show()
                    } else pickDoc(names.toTypedArray())
                }
            } catch (e: Exception) {
                // 无异常消息时回退为异常类名
                val reason = e.message ?: e.javaClass.simpleName
                runOnUiThread { Toast.makeText(this, "读取文件清单失败：$reason", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    private fun pickDoc(names: Array<String>) {
        AlertDialog.Builder(this).setTitle(R.string.doc_title)
            .setItems(names) { _, idx -> downloadDoc(names[idx]) }
            .setNegativeButton("取消", null).show()
    }

    private fun downloadDoc(name: String) {
        try {
            val base = store.baseUrl
            // The URL carries no token, so the Authorization header added below is what
            // authenticates the download. The file is saved under its listed name in the public
            // Downloads folder.
            val url = Api.docUrl(base, item.matchId, name)
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle(name).setDescription(item.name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            // 鉴权：docUrl 端点需 Authorization
            req.addRequestHeader("Authorization", "Bearer ${store.token}")
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(req)
            Toast.makeText(this, getString(R.string.doc_started), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Catches errors raised while building or enqueueing the request. The download itself
            // runs later under DownloadManager.
            Toast.makeText(this, "下载失败：${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /** 进详情=已读：state 为 new 或空时自动标记已读。 */
    private fun markReadIfNew() {
        // Skips the request when there is no login, no linked record, or a state other than new or
        // blank.
        if (!store.loggedIn) return
        val id = item.matchId; if (id <= 0) return
        if (item.state.isNotBlank() && item.state != "new") return
        val base = store.baseUrl; val tok = store.token
        Thread {
            // Fire and forget: the local item.state is not updated, so the chip still shows the
            // state the page opened with.
            try { Api.ack(base, tok, listOf(id), "read") }
            catch (e: Exception) {  // 自动已读：失败不打扰用户，仅记 warn 日志
                AppLog.w("item.autoread.fail", "进详情页自动标记已读失败",
                    AppLog.errData(e))
            }
        }.start()
    }

    /** 确认弹窗（有采购人名时带上）→ 确认后才加入客户线索。 */
    private fun confirmAddLead() {
        if (!store.loggedIn) { finish(); return }
        // Checked before the dialog so the user is not asked to confirm something that cannot be
        // sent.
        if (item.matchId <= 0) {
            Toast.makeText(this, getString(R.string.lead_add_fail, "这条记录没有编号"), Toast.LENGTH_LONG).show(); return
        }
        val purchaser = item.purchaser.trim()
        // The purchaser name is trimmed, so a whitespace-only name falls back to the generic
        // message.
        val msg = if (purchaser.isNotEmpty()) getString(R.string.lead_add_msg, purchaser)
                  else getString(R.string.lead_add_msg_generic)
        AlertDialog.Builder(this)
            .setTitle(R.string.lead_add_title)
            .setMessage(msg)
            .setPositiveButton(R.string.lead_add_yes) { _, _ -> addLead() }
            .setNegativeButton(R.string.lead_add_no, null)
            .show()
    }

    /** 加入客户线索。结果：已存在→提示 / 无电话→提示 / 否则加入成功。 */
    private fun addLead() {
        val base = store.baseUrl; val tok = store.token; val mid = item.matchId
        Thread {
            try {
                val d = Api.addLead(base, tok, mid)
                val created = d.optBoolean("created", false)
                val hasPhone = d.optBoolean("has_phone", false)
                // The checks run in order. created=false reports an existing lead whatever
                // has_phone says, and created=true with has_phone=false reports the missing phone.
                val msg = when {
                    !created -> getString(R.string.lead_add_exists)
                    !hasPhone -> getString(R.string.lead_add_nophone)
                    else -> getString(R.string.lead_add_ok)
                }
                runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
            } catch (e: Exception) {
                // 无异常消息时回退为异常类名
                val reason = e.message ?: e.javaClass.simpleName
                // The failure reason is logged and also passed into the lead_add_fail text shown
                // to the user.
                AppLog.w("lead.add.fail", "加入客户线索失败",
                    AppLog.errData(e))
                runOnUiThread { Toast.makeText(this, getString(R.string.lead_add_fail, reason), Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    /** 单条改状态（starred=收藏 / read=标记已读 / ignored=忽略）。 */
    private fun ack(newState: String) {
        // Without a login the page closes instead of sending the change.
        if (!store.loggedIn) { finish(); return }
        val base = store.baseUrl; val tok = store.token; val mid = item.matchId
        // toast：状态写入结果 + 提示列表里仍可找到。
        val ackTxt = when (newState) {
            "starred" -> "已加入收藏"
            "read" -> "已标记已读"
            "ignored" -> "已忽略"
            else -> "已更新"
        }
        Thread {
            try {
                Api.ack(base, tok, listOf(mid), newState)
                runOnUiThread {
                    Toast.makeText(this, "$ackTxt（列表里仍可找到）", Toast.LENGTH_SHORT).show()
                    // The page closes only after the server accepts the change. On failure it
                    // stays open and shows the reason.
                    finish()
                }
            } catch (e: Exception) {
                // 无异常消息时回退为异常类名
                val reason = e.message ?: e.javaClass.simpleName
                runOnUiThread { Toast.makeText(this, "操作失败：$reason", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }
}
