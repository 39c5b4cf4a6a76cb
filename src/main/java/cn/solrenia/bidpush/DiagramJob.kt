/*
 * Describes one diagram job read from JSON; from falls back to 0, false or jsonStr's result for
 * missing keys. freeLeft derives free revisions from revNo, clamped at zero: revNo 0 gives 2,
 * revNo 1 gives 1, and revNo 3 gives 0. list applies from to each object in the "items" array.
 */
package cn.solrenia.bidpush

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

// 一条制图任务，由 from/list 从 JSON 解析。
class DiagramJob(
    val id: Long,
    val jobNo: String,
    val kind: String,
    val status: String,
    val projectTitle: String,
    val revNo: Int,
    val freeRevision: Boolean,
    val errorCode: String,
    val errorText: String,
    val hasPng: Boolean,
    val hasVsdx: Boolean,
    val hasDocx: Boolean,
    val createdAt: String,
    val readyAt: String,
    val reviseNote: String,
) {
    // 剩余免费次数：2 - revNo，不小于 0
    fun freeLeft() = max(0, 2 - revNo)

    companion object {
        fun from(o: JSONObject) = DiagramJob(
            id = o.optLong("id"), jobNo = o.jsonStr("job_no"), kind = o.jsonStr("kind"),
            status = o.jsonStr("status"), projectTitle = o.jsonStr("project_title"),
            revNo = o.optInt("rev_no", 0), freeRevision = o.optBoolean("free_revision", false),
            errorCode = o.jsonStr("error_code"), errorText = o.jsonStr("error_text"),
            hasPng = o.optBoolean("has_png", false), hasVsdx = o.optBoolean("has_vsdx", false),
            hasDocx = o.optBoolean("has_docx", false), createdAt = o.jsonStr("created_at"),
            readyAt = o.jsonStr("ready_at"), reviseNote = o.jsonStr("revise_note"),
        )
        fun list(o: JSONObject): List<DiagramJob> {
            // A missing "items" array produces an empty list.
            val arr = o.optJSONArray("items") ?: JSONArray()
            // Entries that are not JSON objects are skipped, so [{...}, 5, {...}] yields two jobs.
            return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { from(it) } }
        }
    }
}
