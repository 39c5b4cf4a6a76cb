/*
 * Reads figure and project quota counts from the nested "figures" and "projects" objects.
 */
package cn.solrenia.bidpush

import org.json.JSONObject

// 制图配额：图纸份数 used/limit + 项目 used/limit
class DiagramQuota(
    val figUsed: Int,
    val figLimit: Int,
    val projUsed: Int,
    val projLimit: Int,
) {
    companion object {
        fun from(o: JSONObject): DiagramQuota {
            // A missing block or key falls back to the defaults, so an empty object gives figures
            // 0 of 10 and projects 0 of 2.
            val fg = o.optJSONObject("figures") ?: JSONObject()
            val pr = o.optJSONObject("projects") ?: JSONObject()
            return DiagramQuota(
                figUsed = fg.optInt("used", 0),
                figLimit = fg.optInt("limit", 10),
                projUsed = pr.optInt("used", 0),
                projLimit = pr.optInt("limit", 2),
            )
        }
    }
}
