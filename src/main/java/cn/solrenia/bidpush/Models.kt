/*
 * Small data types built from server JSON, plus a string reader that turns missing or JSON-null
 * fields into empty strings; Announcement.from reads its text fields through that reader.
 */
package cn.solrenia.bidpush

import org.json.JSONObject

// JSON 取字符串字段：JSONObject.optString 会把 JSON null 转成 "null"，统一兜住。
fun jsonStr(o: JSONObject, k: String): String {
    if (o.isNull(k)) return ""
    val s = o.optString(k)
    // optString can still return the literal text "null", so that text is also mapped to empty.
    return if (s == "null") "" else s
}

/**
 * The JVM name keeps this extension apart from the top-level jsonStr, which would otherwise
 * compile to the same static signature.
 */
@JvmName("jsonStrOf")
fun JSONObject.jsonStr(k: String): String = jsonStr(this, k)

/** 接口非 2xx：code 为 HTTP 状态码，message 为服务端 detail（无则为原文）。 */
class ApiException(val code: Int, message: String, val path: String? = null, val method: String? = null) :
    Exception(message)

/** 全员公告。 */
class Announcement(val id: Long, val title: String, val body: String, val important: Boolean) {
    companion object {
        fun from(o: JSONObject) = Announcement(
            id = o.optLong("id"), title = o.jsonStr("title"), body = o.jsonStr("body"),
            important = o.optBoolean("important", false),
        )
    }
}

/** 附加字段一行。 */
class DocExtra(val label: String, val value: String)

/** 数据表：key、标题与按页切好的图片片段。 */
class DocTable(val key: String, val title: String, val segments: List<DocTableSeg>)

class DocTableSeg(val page: Int, val image: String, val w: Int, val h: Int)

/** 获取采购文件：时间 / 地点 / 方式 / 价格。 */
class DocGet(val time: String, val place: String, val method: String, val price: String) {
    /**
     * True only when all four fields are empty or whitespace.
     */
    fun isEmpty() = time.isBlank() && place.isBlank() && method.isBlank() && price.isBlank()
}
