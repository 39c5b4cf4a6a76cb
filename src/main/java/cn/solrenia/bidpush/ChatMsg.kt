/*
 * Holds one chat message parsed from a JSON object; missing numbers and flags become 0 or false,
 * and strings go through jsonStr.
 */
package cn.solrenia.bidpush

import org.json.JSONObject

class ChatMsg(
    val id: Long,
    val sender: String,
    val body: String,
    val hasImage: Boolean,
    val imagePruned: Boolean,
    val imageUrl: String,
    val read: Boolean,
    val createdAt: String,
) {
    /**
     * Exact, case-sensitive match on the sender string.
     */
    val fromAdmin get() = sender == "admin"

    companion object {
        fun from(o: JSONObject) = ChatMsg(
            id = o.optLong("id"), sender = o.jsonStr("sender"), body = o.jsonStr("body"),
            hasImage = o.optBoolean("has_image"), imagePruned = o.optBoolean("image_pruned"),
            imageUrl = o.jsonStr("image_url"), read = o.optBoolean("read"),
            createdAt = o.jsonStr("created_at"),
        )
    }
}
