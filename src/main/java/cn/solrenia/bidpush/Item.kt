/*
 * Represents one bid notice parsed from a JSONObject, along with helpers that turn its fields into
 * short display strings. Item.from reads every field by key, falling back to blank strings, false,
 * 0 or empty lists when data is absent. Nested arrays are filtered so that entries missing
 * required parts are dropped rather than kept half-filled. warningText, metaLine and cardMeta then
 * read only the stored fields, so building an Item through from is the one step they rely on.
 */
package cn.solrenia.bidpush

import org.json.JSONObject

/**
 * Fields hold the values as from produced them; raw keeps the whole source object as a JSON
 * string, so any key not mapped to a field can still be read from it.
 */
class Item(
    val matchId: Long,
    val state: String,
    val name: String,
    val projectNo: String,
    val source: String,
    val sourceName: String,
    val purchaser: String,
    val region: String,
    val city: String,
    val columnName: String,
    val bidExtras: List<DocExtra>,
    val docTables: List<DocTable>,
    val docGet: DocGet?,
    val noticeTables: List<DocTable>,
    val purchaserContact: String,
    val purchaserPhone: String,
    val purchaserEmail: String,
    val agencyName: String,
    val agencyContact: String,
    val agencyPhone: String,
    val agencyEmail: String,
    val projectContact: String,
    val projectContactPhone: String,
    val payment: String,
    val paymentFavorable: Boolean,
    val budgetRaw: String,
    val docTime: String,
    val deadline: String,
    val expired: Boolean,
    val bidOpenLoc: String,
    val openLoc: String,
    val reviewMethod: String,
    val url: String,
    val published: String,
    val requirements: String,
    val qualification: String,
    val personnelReq: String,
    val performanceReq: String,
    val scale: String,
    val servicePeriod: String,
    val shotReq: String,
    val matchedKeyword: String,
    val matchedField: String,
    val root: String,
    val aiVerdict: String,
    val aiReason: String,
    val hasDoc: Boolean,
    val flags: List<String>,
    val raw: String,
) {
    /** 只有解析出了截止时间、且已过期才显示「已截止」。 */
    fun showExpired() = expired && deadline.isNotBlank()

    /** 展示给用户看的「待核」原因；无风险返回空串。 */
    fun warningText(): String {
        // Flag checks and blank-field checks are independent, so one gap can add two notes: flags
        // ["budget_unknown"] with a blank budgetRaw gives "⚠ 预算未在公告中给出；预算待补充".
        val parts = mutableListOf<String>()
        // Flags are matched as exact strings, so a flag spelled differently adds nothing.
        if ("budget_unknown" in flags) parts += "预算未在公告中给出"
        if ("budget_suspect" in flags) parts += "公告中的金额疑似折扣率/单价，非预算总额"
        if ("method_unknown" in flags) parts += "评审方法未在公告中给出"
        if (budgetRaw.isBlank()) parts += "预算待补充"
        if (reviewMethod.isBlank()) parts += "评审方法待补充"
        // An empty result carries no prefix, which lets callers test for blank to decide whether
        // to show a warning.
        return if (parts.isEmpty()) "" else "⚠ " + parts.joinToString("；")
    }

    /**
     * Joins the non-blank parts of budget, deadline, purchaser and source name with " | ": budget
     * "B", a blank deadline, purchaser "P" and source "S" give "预算 B  |  P  |  S".
     */
    fun metaLine(): String {
        val parts = mutableListOf<String>()
        if (budgetRaw.isNotBlank()) parts += "预算 $budgetRaw"
        if (deadline.isNotBlank()) parts += "截止 $deadline"
        if (purchaser.isNotBlank()) parts += purchaser
        if (sourceName.isNotBlank()) parts += sourceName
        return parts.joinToString("  |  ")
    }

    /**
     * Unlike metaLine, this leaves out the budget and source, adds the review method and uses "·"
     * between parts; with every field blank it returns "".
     */
    fun cardMeta(): String {
        val parts = mutableListOf<String>()
        if (deadline.isNotBlank()) parts += "截止 $deadline"
        if (reviewMethod.isNotBlank()) parts += reviewMethod
        if (purchaser.isNotBlank()) parts += purchaser
        return parts.joinToString("  ·  ")
    }

    companion object {
        /**
         * Every string field goes through jsonStr, so how missing or null keys turn into strings
         * is set there.
         */
        private fun s(o: JSONObject, k: String): String = jsonStr(o, k)

        /**
         * Missing numbers and booleans fall back to 0 and false through the opt defaults;
         * sourceName falls back to source when its own key is blank.
         */
        fun from(o: JSONObject): Item = Item(
            matchId = o.optLong("match_id"),
            state = s(o, "state"),
            name = s(o, "name"),
            projectNo = s(o, "project_no"),
            source = s(o, "source"),
            sourceName = s(o, "source_name").ifBlank { s(o, "source") },
            purchaser = s(o, "purchaser"),
            purchaserContact = s(o, "purchaser_contact"),
            purchaserPhone = s(o, "purchaser_phone"),
            purchaserEmail = s(o, "purchaser_email"),
            agencyName = s(o, "agency_name"),
            agencyContact = s(o, "agency_contact"),
            agencyPhone = s(o, "agency_phone"),
            agencyEmail = s(o, "agency_email"),
            projectContact = s(o, "project_contact"),
            projectContactPhone = s(o, "project_contact_phone"),
            payment = s(o, "payment"),
            paymentFavorable = o.optBoolean("payment_favorable", false),
            budgetRaw = s(o, "budget_raw"),
            docTime = s(o, "doc_time"),
            deadline = s(o, "deadline"),
            expired = o.optBoolean("expired", false),
            bidOpenLoc = s(o, "bid_open_loc"),
            openLoc = s(o, "open_loc"),
            region = s(o, "region"),
            city = s(o, "city"),
            columnName = s(o, "column_name"),
            bidExtras = o.optJSONArray("bid_extras")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    val e = a.optJSONObject(i) ?: return@mapNotNull null
                    // An extra is kept only when both its label and value are non-blank; array
                    // elements that are not objects are skipped.
                    val l = s(e, "label"); val v = s(e, "value")
                    if (l.isBlank() || v.isBlank()) null else DocExtra(l, v)
                }
            } ?: emptyList(),
            docTables = o.optJSONArray("doc_tables")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    val t = a.optJSONObject(i) ?: return@mapNotNull null
                    val title = s(t, "title")
                    // A segment needs a non-blank image; page, w and h default to 0 when absent.
                    val segs = t.optJSONArray("segments")?.let { sa ->
                        (0 until sa.length()).mapNotNull { j ->
                            val g = sa.optJSONObject(j) ?: return@mapNotNull null
                            val img = s(g, "image")
                            if (img.isBlank()) null else DocTableSeg(
                                g.optInt("page", 0), img, g.optInt("w", 0), g.optInt("h", 0))
                        }
                    } ?: emptyList()
                    // A table survives only with a title and at least one valid segment; its key
                    // is not checked and may be blank.
                    if (title.isBlank() || segs.isEmpty()) null else DocTable(s(t, "key"), title, segs)
                }
            } ?: emptyList(),
            noticeTables = o.optJSONArray("notice_tables")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    val t = a.optJSONObject(i) ?: return@mapNotNull null
                    val title = s(t, "title")
                    val segs = t.optJSONArray("segments")?.let { sa ->
                        (0 until sa.length()).mapNotNull { j ->
                            val g = sa.optJSONObject(j) ?: return@mapNotNull null
                            val img = s(g, "image")
                            if (img.isBlank()) null else DocTableSeg(
                                g.optInt("page", 0), img, g.optInt("w", 0), g.optInt("h", 0))
                        }
                    } ?: emptyList()
                    // Notice tables follow exactly the same filtering as docTables, with titles
                    // and segments read from the same keys.
                    if (title.isBlank() || segs.isEmpty()) null else DocTable(s(t, "key"), title, segs)
                }
            } ?: emptyList(),
            docGet = o.optJSONObject("doc_get")?.let { g ->
                DocGet(s(g, "time"), s(g, "place"), s(g, "method"), s(g, "price"))
                    .takeUnless { it.isEmpty() }
            },
            reviewMethod = s(o, "review_method"),
            url = s(o, "url"),
            published = s(o, "published_date"),
            requirements = s(o, "requirements"),
            qualification = s(o, "qualification"),
            personnelReq = s(o, "personnel_req"),
            performanceReq = s(o, "performance_req"),
            scale = s(o, "scale"),
            servicePeriod = s(o, "service_period"),
            shotReq = s(o, "shot_req"),
            matchedKeyword = s(o, "matched_keyword"),
            matchedField = s(o, "matched_field"),
            root = s(o, "root"),
            aiVerdict = s(o, "ai_verdict"),
            aiReason = s(o, "ai_reason"),
            hasDoc = o.optBoolean("has_doc", false),
            flags = flagsOf(o),
            raw = o.toString(),
        )

        private fun flagsOf(o: JSONObject): List<String> {
            // A missing or non-array flags value gives an empty list, so warningText then adds
            // only the blank-field notes.
            val a = o.optJSONArray("flags") ?: return emptyList()
            // Each array position yields one entry, so the list length equals the array length;
            // non-string elements pass through as optString renders them.
            return List(a.length()) { a.optString(it) }
        }
    }
}
