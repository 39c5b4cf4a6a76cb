/*
 * Wraps the server's HTTP API as blocking calls built on HttpURLConnection: each endpoint method
 * builds a path and an optional body, then hands off to one of three transports. requestRaw sends
 * bytes and returns the raw response; request layers JSON on top of it; uploadRaw streams a file
 * from disk. All three turn a non-2xx status into ApiException, whose message is the server's
 * "detail" field when one is present. The only shared mutable state is the onUnauthorized hook,
 * which any of them calls on a 401 just before throwing. Every call blocks the calling thread, so
 * callers must run it off the UI thread.
 */
package cn.solrenia.bidpush

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The object holds no per-request state, so any thread can call its methods; each request opens
 * and disconnects its own connection.
 */
object Api {
    /**
     * Default connect timeout in milliseconds (15 s), used by every transport unless a caller
     * overrides it.
     */
    private const val CONNECT_TIMEOUT = 15000
    /**
     * Default read timeout in milliseconds (20 s); the file download methods raise it to 60 s or
     * 120 s, and uploadRaw uses 300 s.
     */
    private const val READ_TIMEOUT = 20000

    /**
     * 任一接口返回 401 时触发，参数为服务端的 detail。hook 自身的任何异常不得影响原 401 路径。
     */
    @Volatile
    var onUnauthorized: ((serverDetail: String) -> Unit)? = null

    /**
     * Core transport: sends one request and returns the response body bytes for any 2xx status. A
     * non-2xx status becomes ApiException, and a 401 first runs onUnauthorized. Network failures
     * surface as IOException from the connection, not ApiException, so callers that only catch
     * ApiException will see those escape.
     */
    @Throws(ApiException::class)
    private fun requestRaw(
        base: String,
        path: String,
        method: String,
        token: String?,
        body: ByteArray?,
        contentType: String?,
        connectTimeout: Int = CONNECT_TIMEOUT,
        readTimeout: Int = READ_TIMEOUT
    ): ByteArray {
        // The path is appended as-is, so it must start with "/" and carry any query string already
        // encoded; messageImage and bridgeRequest rely on this to pass server-relative paths
        // straight through.
        val url = URL(base.trimEnd(*charArrayOf()) + path)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-App-Ver-Code", BuildConfig.VERSION_CODE.toString())
            conn.setRequestProperty("X-App-Ver-Name", BuildConfig.VERSION_NAME)
            // A null or blank token sends no Authorization header, which is how login, register,
            // forgot, appVersion and diagramSchema go out unauthenticated.
            if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            // Only a non-null body turns on output. A GET with a null body therefore sends no
            // Content-Type and no body at all.
            if (body != null) {
                conn.doOutput = true
                // If the caller gives no content type, the body is labelled as generic binary.
                conn.setRequestProperty("Content-Type", contentType ?: "application/octet-stream")
                conn.outputStream.use { it.write(body) }
            }
            // Reading responseCode is what actually sends the request and waits for the status
            // line, so connect or read timeouts fire here or at the read below.
            val code = conn.responseCode
            // HttpURLConnection serves error bodies only through errorStream. Reading inputStream
            // on a 4xx or 5xx status would throw instead of returning the server's message.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null when the server sends no body, so that case becomes an empty
            // array rather than a NullPointerException.
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (code !in 200..299) {
                val text = String(bytes, Charsets.UTF_8)
                // The error body is expected to be JSON with a "detail" string. Any other body,
                // such as HTML or plain text, fails to parse and leaves detail empty, so the raw
                // text is used below.
                val detail = try { JSONObject(text).optString("detail", "") } catch (e: Exception) { "" }
                // The hook runs on the calling thread, synchronously, before the exception is
                // thrown, so anything it does happens before the caller's catch block runs.
                if (code == 401) {
                    // hook 自身的任何异常都不能影响"401 → 抛 ApiException"这一原有路径
                    try {
                        onUnauthorized?.invoke(detail)
                    } catch (e: Exception) {
                        AppLog.w("auth.hook.fail", "401 钩子自身报错（不影响本次请求）", AppLog.errData(e))
                    }
                }
                // Message priority is detail, then raw body text, then a status label. For
                // example, a 404 with {"detail":"not found"} gives "not found", while a 500 with
                // an empty body gives "HTTP 500".
                val msg = if (detail.isNotBlank()) detail else (text.ifBlank { "HTTP $code" })
                throw ApiException(code, msg, path, method)
            }
            return bytes
        } finally {
            // Disconnects on both the success and the exception paths, so no connection is left
            // open after a throw.
            conn.disconnect()
        }
    }

    @Throws(ApiException::class)
    private fun request(
        base: String,
        path: String,
        method: String,
        token: String?,
        body: JSONObject?,
        connectTimeout: Int = CONNECT_TIMEOUT,
        readTimeout: Int = READ_TIMEOUT
    ): JSONObject {
        // A null body sends neither bytes nor a Content-Type header. A JSON body goes out as UTF-8
        // with a JSON content type.
        val bytes = requestRaw(base, path, method, token, body?.toString()?.toByteArray(Charsets.UTF_8), body?.let { "application/json; charset=utf-8" }, connectTimeout, readTimeout)
        val text = String(bytes, Charsets.UTF_8)
        // An empty or whitespace-only 2xx reply, such as a bare 204, yields an empty JSONObject
        // rather than a parse error.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /**
     * Unauthenticated. The ident argument is sent under the "username" key, and the response
     * object is returned unchanged for the caller to read.
     */
    @Throws(ApiException::class)
    fun login(base: String, ident: String, password: String): JSONObject =
        request(base, "/api/login", "POST", null, JSONObject().put("username", ident).put("password", password))

    /**
     * Unauthenticated account creation with phone, password and display_name in the JSON body.
     */
    @Throws(ApiException::class)
    fun register(base: String, phone: String, password: String, displayName: String): JSONObject =
        request(base, "/api/register", "POST", null,
            JSONObject().put("password", password).put("phone", phone).put("display_name", displayName))

    /**
     * Unauthenticated; only the phone number is sent.
     */
    @Throws(ApiException::class)
    fun forgot(base: String, phone: String): JSONObject =
        request(base, "/api/forgot", "POST", null, JSONObject().put("phone", phone))

    /**
     * Authenticated GET of the current account. A stale token triggers the 401 hook like any other
     * call.
     */
    @Throws(ApiException::class)
    fun me(base: String, token: String): JSONObject = request(base, "/api/me", "GET", token, null)

    /** 改自己登录密码。 */
    @Throws(ApiException::class)
    fun changePassword(base: String, token: String, oldPassword: String, newPassword: String): JSONObject =
        request(base, "/api/me/password", "POST", token,
            JSONObject().put("old_password", oldPassword).put("new_password", newPassword))

    @Throws(ApiException::class)
    fun setCompany(base: String, token: String, company: String): JSONObject =
        request(base, "/api/me/company", "POST", token, JSONObject().put("company", company))

    @Throws(ApiException::class)
    fun members(base: String, token: String): JSONObject = request(base, "/api/members", "GET", token, null)

    @Throws(ApiException::class)
    fun memberAdd(base: String, token: String, phone: String): JSONObject =
        request(base, "/api/members", "POST", token, JSONObject().put("phone", phone))

    /**
     * The phone value is put into the path segment without URL encoding, and the request is sent
     * with no body.
     */
    @Throws(ApiException::class)
    fun memberRemove(base: String, token: String, phone: String): JSONObject =
        request(base, "/api/members/$phone", "DELETE", token, null)

    /**
     * 拉一页商机。[newestFirst]=true 时新的在前；[includeDone]=true 时包含已完成项目。
     */
    @Throws(ApiException::class)
    fun pending(base: String, token: String, since: Long, limit: Int = 50,
                newestFirst: Boolean = false,
                useDeviceCursor: Boolean = false,
                includeDone: Boolean = false): JSONObject {
        // All five parameters go in the query string, and booleans render as "true" or "false".
        // For example, since=0 and limit=50 with default flags give
        // "since=0&limit=50&newest_first=false&use_device_cursor=false&include_done=false".
        return request(base, "/api/pending?since=$since&limit=$limit&newest_first=$newestFirst" +
            "&use_device_cursor=$useDeviceCursor&include_done=$includeDone", "GET", token, null)
    }

    /**
     * Reads the "items" array of a pending response. A missing array gives an empty list, and the
     * output keeps the server's order.
     */
    fun parseItems(resp: JSONObject): List<Item> {
        val a = resp.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<Item>(a.length())
        for (i in 0 until a.length()) {
            // Entries that are not JSON objects are skipped silently rather than failing the whole
            // page.
            val o = a.optJSONObject(i) ?: continue
            out.add(Item.from(o))
        }
        return out
    }

    /**
     * 补录项目用：拉含已完成项目的一页（新的在前），
     * 返回 名称+编号 → match_id 的列表。
     */
    @Throws(ApiException::class)
    fun pendingItems(base: String, token: String): List<Pair<String, Long>> {
        // Always asks for the first page from cursor 0, at most 100 items, newest first and
        // including done items. Anything beyond that first page is never returned.
        val resp = pending(base, token, 0L, 100, newestFirst = true, includeDone = true)
        // Items with a non-positive matchId are dropped. Each remaining item becomes a pair of a
        // label built from name and projectNo, and its matchId.
        return parseItems(resp).filter { it.matchId > 0L }.map { Pair(it.name + "" + it.projectNo + "", it.matchId) }
    }

    /** 补录项目到 CRM。 */
    @Throws(ApiException::class)
    fun addLead(base: String, token: String, matchId: Long): JSONObject =
        request(base, "/api/leads/add", "POST", token, JSONObject().put("match_id", matchId))

    /** 批量确认商机，[state] 为要设置的状态。 */
    @Throws(ApiException::class)
    fun ack(base: String, token: String, ids: List<Long>, state: String): JSONObject {
        // Ids are sent in list order. An empty list still sends an empty "ids" array together with
        // the state.
        val arr = JSONArray(); for (id in ids) arr.put(id)
        return request(base, "/api/ack", "POST", token, JSONObject().put("ids", arr).put("state", state))
    }

    /** 客户端显式推游标。 */
    @Throws(ApiException::class)
    fun advanceCursor(base: String, token: String, matchId: Long): JSONObject =
        request(base, "/api/cursor?match_id=$matchId", "POST", token, JSONObject())

    /**
     * GET of the current subscription. setKeywords and setSources both write back to this same
     * path with POST.
     */
    @Throws(ApiException::class)
    fun subscription(base: String, token: String): JSONObject =
        request(base, "/api/subscription", "GET", token, null)

    // 在线修改关键词。pairs / titleOnly / industry 为 null 时不发送对应字段。
    @Throws(ApiException::class)
    fun setKeywords(base: String, token: String, keywords: List<String>,
                    pairs: List<JSONObject>? = null, titleOnly: List<String>? = null,
                    industry: String? = null): JSONObject {
        // "keywords" is always sent, even when empty. The optional fields below follow the
        // null-versus-empty rule.
        val arr = JSONArray(); for (k in keywords) arr.put(k)
        val obj = JSONObject().put("keywords", arr)
        // A null argument omits the field entirely, while an empty list sends an empty array. The
        // server can therefore tell "leave unchanged" apart from "clear".
        if (pairs != null) { val p = JSONArray(); for (o in pairs) p.put(o); obj.put("pairs", p) }
        if (titleOnly != null) { val t = JSONArray(); for (k in titleOnly) t.put(k); obj.put("title_only", t) }
        if (industry != null) obj.put("industry", industry)
        return request(base, "/api/subscription", "POST", token, obj)
    }

    // 在线修改来源订阅。
    @Throws(ApiException::class)
    fun setSources(base: String, token: String, keywords: List<String>,
                   sources: List<String>): JSONObject {
        // Posts to the same subscription endpoint as setKeywords, but sends only keywords and
        // sources, with no pairs, title_only or industry fields.
        val kw = JSONArray(); for (k in keywords) kw.put(k)
        val src = JSONArray(); for (s in sources) src.put(s)
        return request(base, "/api/subscription", "POST", token,
            JSONObject().put("keywords", kw).put("sources", src))
    }

    @Throws(ApiException::class)
    fun docs(base: String, token: String, matchId: Long): JSONObject =
        request(base, "/api/doc/$matchId", "GET", token, null)

    // 项目研判报告。
    @Throws(ApiException::class)
    fun feasibility(base: String, token: String, matchId: Long): JSONObject =
        request(base, "/api/project/feasibility?match_id=$matchId", "GET", token, null)

    /**
     * Builds a document URL without any token, and with the file name URL-encoded as a single path
     * segment.
     */
    fun docUrl(base: String, matchId: Long, name: String): String =
        base.trimEnd(*charArrayOf()) + "/api/doc/" + matchId + "/" + URLEncoder.encode(name, "UTF-8")

    /**
     * Returns the raw bytes of a table image, using the default 20 s read timeout rather than the
     * longer download timeouts.
     */
    @Throws(ApiException::class)
    fun tableImage(base: String, token: String, matchId: Long, name: String): ByteArray =
        requestRaw(base, "/api/doc/$matchId/table/" + URLEncoder.encode(name, "UTF-8"), "GET", token, null, null)

    // 触发云端增量搜索。
    @Throws(ApiException::class)
    fun search(base: String, token: String): JSONObject =
        request(base, "/api/search", "POST", token, JSONObject())

    // 可申请的采集站点清单。
    @Throws(ApiException::class)
    fun sites(base: String, token: String): JSONObject =
        request(base, "/api/sites", "GET", token, null)

    // 申请接入一个新站点。
    @Throws(ApiException::class)
    fun requestSite(base: String, token: String, name: String, note: String): JSONObject =
        request(base, "/api/sites/request", "POST", token,
            JSONObject().put("name", name).put("note", note))

    // 当前用量与套餐详情。
    @Throws(ApiException::class)
    fun usage(base: String, token: String): JSONObject =
        request(base, "/api/usage", "GET", token, null)

    // 按 id 游标分页拉取对话消息。
    @Throws(ApiException::class)
    fun messages(base: String, token: String, since: Long, limit: Int = 200, newestFirst: Boolean = false): JSONObject =
        request(base, "/api/messages?since=$since&limit=$limit&newest_first=$newestFirst", "GET", token, null)

    /**
     * Same shape as parseItems: a missing "items" array gives an empty list, and non-object
     * entries are skipped by the continue inside the add call.
     */
    fun parseMessages(resp: JSONObject): List<ChatMsg> {
        val a = resp.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<ChatMsg>(a.length())
        // The continue is evaluated before add runs, so a null entry adds nothing and moves on to
        // the next index.
        for (i in 0 until a.length()) out.add(ChatMsg.from(a.optJSONObject(i) ?: continue))
        return out
    }

    // 发送一条文字消息。
    @Throws(ApiException::class)
    fun sendMessage(base: String, token: String, body: String): JSONObject =
        request(base, "/api/messages", "POST", token, JSONObject().put("body", body))

    // 发送一张图片（原始字节上传，带 mime；caption 非空时放进查询串）。
    @Throws(ApiException::class)
    fun sendMessageImage(base: String, token: String, bytes: ByteArray, mime: String, caption: String): JSONObject {
        // A blank caption adds no query at all. Otherwise "?caption=" plus the URL-encoded caption
        // is appended.
        val query = if (caption.isBlank()) ""
        else "?caption=" + URLEncoder.encode(caption, "UTF-8")
        // The image bytes go out unchanged with the caller's mime type as Content-Type, bypassing
        // request's JSON encoding. The reply is then parsed with the same empty-means-empty-object
        // rule.
        val raw = requestRaw(base, "/api/messages/image$query", "POST", token, bytes, mime)
        val text = String(raw, Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    // 上报消息已读水位。
    @Throws(ApiException::class)
    fun markMessagesRead(base: String, token: String, upto: Long): JSONObject =
        request(base, "/api/messages/read?upto=$upto", "POST", token, null)

    // 带会话令牌拉取消息图片字节。
    @Throws(ApiException::class)
    fun messageImage(base: String, token: String, url: String): ByteArray =
        requestRaw(base, url, "GET", token, null, null)

    // 全员公告：按 id 游标分页拉取。
    @Throws(ApiException::class)
    fun announcements(base: String, token: String, since: Long, limit: Int = 50): JSONObject =
        request(base, "/api/announcements?since=$since&limit=$limit", "GET", token, null)

    /**
     * Same parsing contract as parseItems and parseMessages, producing Announcement objects.
     */
    fun parseAnnouncements(resp: JSONObject): List<Announcement> {
        val a = resp.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<Announcement>(a.length())
        for (i in 0 until a.length()) out.add(Announcement.from(a.optJSONObject(i) ?: continue))
        return out
    }

    // 上报公告已读水位。
    @Throws(ApiException::class)
    fun markAnnouncementsRead(base: String, token: String, upto: Long): JSONObject =
        request(base, "/api/announcements/read", "POST", token, JSONObject().put("upto", upto))

    // 版本检查：无需会话。
    @Throws(ApiException::class)
    fun appVersion(base: String, code: Int): JSONObject =
        request(base, "/api/appversion?code=$code", "GET", null, null)

    // 安装包下载地址。
    fun apkUrl(base: String, versionCode: Int): String =
        base.trimEnd(*charArrayOf()) + "/api/apk/" + versionCode

    // 发送客户端日志：短超时、尽力而为，失败时返回 false；空白 token 按未登录发送。
    fun appLog(base: String, token: String, payload: JSONObject, timeoutMs: Int = 5000): Boolean {
        // Best effort: every exception is swallowed and reported only as false, including
        // ApiException, IOException and JSON parse errors.
        return try {
            // A blank token becomes null so that no Authorization header is sent. timeoutMs
            // applies to both connect and read, so by default the call gives up after about 5 s at
            // each stage.
            request(base, "/api/applog", "POST", token.ifBlank { null }, payload, timeoutMs, timeoutMs)
            true
        } catch (e: Exception) {
            false
        }
    }

    // ====================== HTTP 桥接 ======================
    // 原样透传请求与响应字节，不解析载荷。
    @Throws(ApiException::class)
    fun bridgeRequest(base: String, token: String?, method: String, path: String, body: ByteArray?, contentType: String?): ByteArray =
        requestRaw(base, path, method, token, body, contentType)

    /**
     * Authenticated GET of the diagram quota.
     */
    @Throws(ApiException::class)
    fun diagramQuota(base: String, token: String): JSONObject =
        request(base, "/api/diagrams/quota", "GET", token, null)

    /**
     * Fetched without a token, so no Authorization header is sent.
     */
    @Throws(ApiException::class)
    fun diagramSchema(base: String): JSONObject =
        request(base, "/api/diagrams/schema", "GET", null, null)

    /**
     * Sends project_id and kind as a JSON body.
     */
    @Throws(ApiException::class)
    fun diagramSuggest(base: String, token: String, projectId: Long, kind: String): JSONObject =
        request(base, "/api/diagrams/suggest", "POST", token,
            JSONObject().put("project_id", projectId).put("kind", kind))

    /**
     * The bidder argument is sent under the "bidder_name" key.
     */
    @Throws(ApiException::class)
    fun diagramCreateProject(base: String, token: String, sourceKind: String, matchId: Long, title: String, bidder: String): JSONObject =
        request(base, "/api/diagrams/projects", "POST", token,
            JSONObject().put("source_kind", sourceKind).put("match_id", matchId)
                .put("title", title).put("bidder_name", bidder))

    /**
     * The kinds are sent as a JSON array in list order. The caller's idempotencyKey is passed
     * through as "idempotency_key", and the inputs object is embedded as-is.
     */
    @Throws(ApiException::class)
    fun diagramCreateJobs(base: String, token: String, projectId: Long, kinds: List<String>, inputs: JSONObject, idempotencyKey: String): JSONObject {
        val arr = JSONArray(); for (k in kinds) arr.put(k)
        return request(base, "/api/diagrams/jobs", "POST", token,
            JSONObject().put("project_id", projectId).put("kinds", arr)
                .put("inputs", inputs).put("idempotency_key", idempotencyKey))
    }

    /**
     * Id-cursor paging like announcements: since and limit go in the query string.
     */
    @Throws(ApiException::class)
    fun diagramJobs(base: String, token: String, since: Long, limit: Int = 50): JSONObject =
        request(base, "/api/diagrams/jobs?since=$since&limit=$limit", "GET", token, null)

    /**
     * GET of a single job by id.
     */
    @Throws(ApiException::class)
    fun diagramJob(base: String, token: String, id: Long): JSONObject =
        request(base, "/api/diagrams/jobs/$id", "GET", token, null)

    /**
     * Posts a revision note for the given job id.
     */
    @Throws(ApiException::class)
    fun diagramRevise(base: String, token: String, id: Long, note: String): JSONObject =
        request(base, "/api/diagrams/jobs/$id/revise", "POST", token, JSONObject().put("note", note))

    /**
     * The read watermark goes in the JSON body as "upto", the same as markAnnouncementsRead.
     * markMessagesRead instead sends it in the query string with no body.
     */
    @Throws(ApiException::class)
    fun diagramMarkRead(base: String, token: String, upto: Long): JSONObject =
        request(base, "/api/diagrams/jobs/read", "POST", token, JSONObject().put("upto", upto))

    // 任务文件的完整 URL。
    fun diagramFileUrl(base: String, id: Long, kind: String): String =
        base.trimEnd(*charArrayOf()) + "/api/diagrams/jobs/$id/file?kind=$kind"

    // 带令牌拉取任务文件原始字节；读超时放宽到 120s。
    @Throws(ApiException::class)
    fun diagramFileBytes(base: String, token: String, id: Long, kind: String): ByteArray =
        requestRaw(base, "/api/diagrams/jobs/$id/file?kind=$kind", "GET", token, null, null, readTimeout = 120_000)

    // 标书文件下载；读超时 120s。
    @Throws(ApiException::class)
    fun proposalFileBytes(base: String, token: String, jobId: Long, name: String): ByteArray =
        requestRaw(base, "/api/proposal/file?job_id=$jobId&name=" + URLEncoder.encode(name, "UTF-8"),
            "GET", token, null, null, readTimeout = 120_000)

    // 任务的 png 预览图；读超时 60s。
    @Throws(ApiException::class)
    fun diagramPreview(base: String, token: String, id: Long, page: Int? = null): ByteArray =
        requestRaw(base, "/api/diagrams/jobs/$id/file?kind=png" + (if (page == null) "" else "&page=" + page),
            "GET", token, null, null, readTimeout = 60_000)

    // 流式上传流程图源文件。name：原始文件名（URL 编码）。
    @Throws(ApiException::class)
    fun uploadDiagramSource(base: String, token: String, projectId: Long, name: String, file: java.io.File, size: Long): JSONObject =
        uploadRaw(base, token, "/api/diagrams/source?project_id=$projectId&name=" +
            URLEncoder.encode(name, "UTF-8"), file, size)

    // 流式上传标书材料。name：原始文件名（URL 编码）。
    @Throws(ApiException::class)
    fun uploadProposalSource(base: String, token: String, jobId: Long, name: String, file: java.io.File, size: Long): JSONObject =
        uploadRaw(base, token, "/api/proposal/source?job_id=$jobId&name=" +
            URLEncoder.encode(name, "UTF-8"), file, size)

    // 给标书的单个条目上传文件。
    @Throws(ApiException::class)
    fun uploadProposalItem(base: String, token: String, itemId: Long, name: String, file: java.io.File, size: Long): JSONObject =
        uploadRaw(base, token, "/api/proposal/item/file?item_id=$itemId&name=" +
            URLEncoder.encode(name, "UTF-8"), file, size)

    // 公司能力库：按分类上传原始文件字节。
    @Throws(ApiException::class)
    fun uploadCompanyFile(base: String, token: String, category: String, name: String, file: java.io.File, size: Long): JSONObject =
        uploadRaw(base, token, "/api/company/file?category=" + URLEncoder.encode(category, "UTF-8") +
            "&name=" + URLEncoder.encode(name, "UTF-8"), file, size)

    // 公司能力库：带令牌拉取某条目的原始文件字节。
    @Throws(ApiException::class)
    fun companyFileBytes(base: String, token: String, fileId: Long): ByteArray =
        requestRaw(base, "/api/company/file?file_id=$fileId", "GET", token, null, null, readTimeout = 120_000)

    // 拉取标书条目上传过的原始文件字节。
    @Throws(ApiException::class)
    fun proposalItemBytes(base: String, token: String, itemId: Long, name: String): ByteArray =
        requestRaw(base, "/api/proposal/item/file?item_id=$itemId&name=" + URLEncoder.encode(name, "UTF-8"),
            "GET", token, null, null, readTimeout = 120_000)

    // 文件原始字节作请求体、固定长度流式发送（内存恒定）；读超时 300s。
    @Throws(ApiException::class)
    private fun uploadRaw(base: String, token: String, path: String, file: java.io.File, size: Long): JSONObject {
        // Same URL rule as requestRaw: the path must already be encoded.
        val url = URL(base.trimEnd(*charArrayOf()) + path)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT
            // The read timeout is 300 s here, while the connect timeout stays at the default.
            conn.readTimeout = 300_000
            conn.setRequestProperty("Accept", "application/json")
            // Only Accept, Authorization and Content-Type are set. The Authorization header is
            // always added, and the app-version headers that requestRaw sends are not.
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            // Fixed-length mode streams the file without buffering it in memory. size must equal
            // the number of bytes written, or HttpURLConnection throws IOException when the output
            // stream is closed.
            conn.setFixedLengthStreamingMode(size)
            conn.doOutput = true
            // Closing the output stream finishes the body before responseCode is read. The file's
            // input stream is closed by use even if copying fails.
            file.inputStream().use { input ->
                conn.outputStream.use { output ->
                    input.copyTo(output, DEFAULT_BUFFER_SIZE)
                }
            }
            // From here on the status handling mirrors requestRaw: the same message priority, 401
            // hook and ApiException. The exception carries the method fixed as "POST".
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // A null errorStream becomes an empty body, so the "HTTP code" fallback message
            // applies.
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            val text = String(bytes, Charsets.UTF_8)
            if (code !in 200..299) {
                val detail = try { JSONObject(text).optString("detail", "") } catch (e: Exception) { "" }
                if (code == 401) {
                    // 同 requestRaw 的 401 钩子：不影响本次请求的 ApiException 抛出路径
                    try {
                        onUnauthorized?.invoke(detail)
                    } catch (e: Exception) {
                        AppLog.w("auth.hook.fail", "401 钩子自身报错（不影响本次请求）", AppLog.errData(e))
                    }
                }
                val msg = if (detail.isNotBlank()) detail else (text.ifBlank { "HTTP $code" })
                throw ApiException(code, msg, path, "POST")
            }
            // An empty 2xx reply gives an empty JSONObject, and a non-JSON reply throws
            // JSONException.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }
}
