/*
 * Builds a diagram project from a response whose id and title sit in a nested "project" object,
 * while has_source and note sit at the top level.
 */
package cn.solrenia.bidpush

import org.json.JSONObject

// 制图项目：id/title 取自 project 块，has_source/note 取自外层
class DiagramProject(
    val id: Long,
    val title: String,
    val hasSource: Boolean,
    val note: String,
) {
    companion object {
        fun from(o: JSONObject): DiagramProject {
            // Without a "project" block, id becomes 0 and title comes from jsonStr on an empty
            // object.
            val p = o.optJSONObject("project") ?: JSONObject()
            return DiagramProject(
                id = p.optLong("id"), title = p.jsonStr("title"),
                hasSource = o.optBoolean("has_source", false), note = o.jsonStr("note"),
            )
        }
    }
}
