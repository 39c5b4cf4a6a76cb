package cn.solrenia.bidpush

import org.json.JSONObject

// JSON 取字符串字段：JSONObject.optString 会把 JSON null 转成 "null"，统一兜住。
fun jsonStr(o: JSONObject, k: String): String {
    if (o.isNull(k)) return ""
    val s = o.optString(k)
    // A value stored as the literal text "null" also comes back as "".
    return if (s == "null") "" else s
}
