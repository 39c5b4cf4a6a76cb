// Stand-in for the app's server (https://bidsite.example), which can't be had: answers every route Api.kt calls, on 127.0.0.1 only, from in-memory state seeded from stubs/seed.json.
package cn.solrenia.bidpush.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/** A running stand-in server. [start] seeds it fresh from seed.json; [stop] ends it. */
class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {
    val baseUrl: String = "http://127.0.0.1:${http.address.port}"

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    companion object {
        /** Binds 127.0.0.1:[port] (0 = any free port) and serves until [stop]. */
        fun start(port: Int = 0): StubServer {
            System.setProperty("java.awt.headless", "true")
            System.setProperty("sun.net.httpserver.nodelay", "true") // else each small reply waits out a delayed ACK (~40 ms)
            val seed = StubServer::class.java.getResourceAsStream("/seed.json")
                ?.use { JSONObject(String(it.readBytes(), Charsets.UTF_8)) }
                ?: error("seed.json is not on the class path")
            val state = State(seed)
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val pool = Executors.newFixedThreadPool(4)
            http.executor = pool
            http.createContext("/") { state.serve(it) }
            http.start()
            return StubServer(http, pool)
        }
    }
}

/** `mvn -q test-compile exec:java` (optionally `-Dexec.args=PORT`): runs the stand-in until killed. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8765)
    println("Stub server at ${server.baseUrl}")
    System.out.flush()
    Thread.currentThread().join()
}

// ---------------------------------------------------------------- plumbing

private class Http(val code: Int, val detail: String) : Exception(detail)

private class Raw(val bytes: ByteArray, val type: String)

private class Req(
    val path: Map<String, String>, val query: Map<String, String>,
    val body: ByteArray, val contentType: String, val user: Account?,
) {
    val me: Account get() = user!!
    fun json(): JSONObject = if (body.isEmpty()) JSONObject() else
        try { JSONObject(String(body, Charsets.UTF_8)) } catch (e: Exception) { throw Http(400, "请求格式错误") }
    fun q(name: String): String = query[name] ?: ""
    fun long(name: String, def: Long = 0): Long {
        val v = path[name] ?: query[name] ?: return def
        return v.toLongOrNull() ?: throw Http(400, "参数 $name 不是数字")
    }
    fun flag(name: String): Boolean = query[name] == "true" || query[name] == "1"
}

private class Route(val method: String, pattern: String, val open: Boolean, val handler: (Req) -> Any) {
    val parts = pattern.trim('/').split('/')
    fun match(segs: List<String>): Map<String, String>? {
        if (segs.size != parts.size) return null
        val out = HashMap<String, String>()
        for ((p, s) in parts.zip(segs)) {
            if (p.startsWith("{")) out[p.trim('{', '}')] = s else if (p != s) return null
        }
        return out
    }
}

private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in kv) put(k, v ?: JSONObject.NULL) }
private fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it) } }
private fun strings(a: JSONArray?): List<String> = if (a == null) emptyList() else List(a.length()) { a.optString(it) }
private fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
private fun phoneOk(p: String) = p.matches(Regex("1\\d{10}"))

private fun png(w: Int, h: Int, draw: (Graphics2D) -> Unit = {}): ByteArray {
    val img = BufferedImage(w.coerceAtLeast(1), h.coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(0xF5F7FA); g.fillRect(0, 0, img.width, img.height)
    g.color = Color(0xC0C6CC); g.drawRect(0, 0, img.width - 1, img.height - 1)
    draw(g); g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

// ---------------------------------------------------------------- state

private class Account(
    val phone: String, var password: String, var displayName: String, var company: String, val isTest: Boolean,
    var keywords: List<String>, var titleOnly: List<String>, var industry: String, var sources: List<String>,
    val kwIncluded: Int, val sitesIncluded: Int, val figuresLimit: Int, val projectsLimit: Int,
) {
    val members = mutableListOf<String>()
    val states = HashMap<Long, String>()
    var cursor = 0L
    val leads = HashSet<Long>()
    var announcementsRead = 0L
    val companyFiles = mutableListOf<CompanyFile>()
    val idempotency = HashMap<String, List<Job>>()
    var paidRevisions = 0
}

private class CompanyFile(val id: Long, val category: String, val name: String, val bytes: ByteArray)
private class Msg(val id: Long, val phone: String, val sender: String, val body: String, val createdAt: String,
                  val image: ByteArray? = null, val mime: String = "") { var read = false }
private class Project(val id: Long, val owner: String, val title: String, val matchId: Long, val bidder: String) {
    var source: Pair<String, ByteArray>? = null
}
private class Job(val id: Long, val owner: String, val project: Project, val kind: String, val inputs: JSONObject, val createdAt: String) {
    var status = "queued"; var revNo = 0; var note = ""; var readyAt = ""; var read = false
    val files = HashMap<String, ByteArray>()
}

private class State(seed: JSONObject) {
    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val notices = sortedMapOf<Long, JSONObject>()
    private val messages = mutableListOf<Msg>()
    private val announcements = mutableListOf<JSONObject>()
    private val sites = mutableListOf<JSONObject>()
    private val appLogs = mutableListOf<JSONObject>()
    private val projects = mutableListOf<Project>()
    private val jobs = mutableListOf<Job>()
    private val proposalFiles = HashMap<String, ByteArray>()
    private val itemFiles = HashMap<String, ByteArray>()
    private val newAccount = seed.getJSONObject("new_account")
    private val industries = seed.getJSONObject("industries")
    private val kinds = seed.getJSONArray("diagram_kinds")
    private val appVersion = seed.getJSONObject("app_version")
    private val kindNames = (0 until kinds.length()).map { kinds.getJSONObject(it).getString("kind") }
    private var lastId = 1000L
    private fun nextId() = ++lastId

    init {
        val a = seed.getJSONArray("accounts")
        for (i in 0 until a.length()) addAccount(a.getJSONObject(i))
        val n = seed.getJSONArray("notices")
        for (i in 0 until n.length()) n.getJSONObject(i).let { notices[it.getLong("match_id")] = it }
        val m = seed.getJSONArray("messages")
        for (i in 0 until m.length()) m.getJSONObject(i).let {
            messages += Msg(nextId(), it.getString("phone"), it.getString("sender"), it.getString("body"), it.getString("created_at"))
        }
        val an = seed.getJSONArray("announcements")
        for (i in 0 until an.length()) announcements += an.getJSONObject(i)
        val s = seed.getJSONArray("sites")
        for (i in 0 until s.length()) sites += s.getJSONObject(i)
    }

    private fun addAccount(o: JSONObject): Account = Account(
        o.getString("phone"), o.getString("password"), o.getString("display_name"), o.optString("company"),
        o.getBoolean("is_test"), strings(o.optJSONArray("keywords")), strings(o.optJSONArray("title_only")),
        o.optString("industry"), strings(o.optJSONArray("sources")), o.getInt("kw_included"), o.getInt("sites_included"),
        o.getInt("figures_limit"), o.getInt("projects_limit"),
    ).also { accounts[it.phone] = it }

    // ------------------------------------------------------------ dispatch

    private val routes: List<Route> = listOf(
        Route("POST", "/api/login", true, ::login), Route("POST", "/api/register", true, ::register),
        Route("POST", "/api/forgot", true, ::forgot), Route("GET", "/api/me", false, ::me),
        Route("POST", "/api/me/password", false, ::password), Route("POST", "/api/me/company", false, ::company),
        Route("GET", "/api/members", false, ::members), Route("POST", "/api/members", false, ::memberAdd),
        Route("DELETE", "/api/members/{phone}", false, ::memberRemove),
        Route("GET", "/api/pending", false, ::pending), Route("POST", "/api/ack", false, ::ack),
        Route("POST", "/api/cursor", false, ::cursor), Route("POST", "/api/leads/add", false, ::addLead),
        Route("GET", "/api/doc/{mid}", false, ::docs), Route("GET", "/api/doc/{mid}/table/{image}", false, ::tableImage),
        Route("GET", "/api/doc/{mid}/{name}", false, ::docFile),
        Route("GET", "/api/project/feasibility", false, ::feasibility),
        Route("GET", "/api/subscription", false, ::subscription), Route("POST", "/api/subscription", false, ::setSubscription),
        Route("POST", "/api/search", false, ::search), Route("GET", "/api/sites", false, ::sitesList),
        Route("POST", "/api/sites/request", false, ::requestSite), Route("GET", "/api/usage", false, ::usage),
        Route("GET", "/api/messages", false, ::messagesList), Route("POST", "/api/messages", false, ::sendMessage),
        Route("POST", "/api/messages/image", false, ::sendImage), Route("GET", "/api/messages/image/{id}", false, ::messageImage),
        Route("POST", "/api/messages/read", false, ::messagesRead),
        Route("GET", "/api/announcements", false, ::announcementsList),
        Route("POST", "/api/announcements/read", false, ::announcementsRead),
        Route("GET", "/api/appversion", true, ::appVersionCheck), Route("GET", "/api/apk/{code}", true, ::apk),
        Route("POST", "/api/applog", true, ::appLog),
        Route("GET", "/api/diagrams/quota", false, ::quota), Route("GET", "/api/diagrams/schema", true) { obj("kinds" to kinds) },
        Route("POST", "/api/diagrams/suggest", false, ::suggest), Route("POST", "/api/diagrams/projects", false, ::createProject),
        Route("POST", "/api/diagrams/jobs", false, ::createJobs), Route("GET", "/api/diagrams/jobs", false, ::jobsList),
        Route("POST", "/api/diagrams/jobs/read", false, ::jobsRead), Route("GET", "/api/diagrams/jobs/{id}", false, ::jobOne),
        Route("POST", "/api/diagrams/jobs/{id}/revise", false, ::revise), Route("GET", "/api/diagrams/jobs/{id}/file", false, ::jobFile),
        Route("POST", "/api/diagrams/source", false, ::diagramSource),
        Route("POST", "/api/proposal/source", false) { r -> putFile(proposalFiles, r, "job_id") },
        Route("GET", "/api/proposal/file", false) { r -> getFile(proposalFiles, r, "job_id") },
        Route("POST", "/api/proposal/item/file", false) { r -> putFile(itemFiles, r, "item_id") },
        Route("GET", "/api/proposal/item/file", false) { r -> getFile(itemFiles, r, "item_id") },
        Route("POST", "/api/company/file", false, ::companyUpload), Route("GET", "/api/company/file", false, ::companyDownload),
    )

    private fun decode(s: String) = try { URLDecoder.decode(s, Charsets.UTF_8) } catch (e: IllegalArgumentException) { throw Http(400, "地址编码错误") }

    fun serve(ex: HttpExchange) {
        var code = 200
        var type = "application/json; charset=utf-8"
        val out: ByteArray = try {
            val body = ex.requestBody.use { it.readBytes() }
            val segs = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map(::decode)
            val hits = routes.mapNotNull { r -> r.match(segs)?.let { r to it } }
            if (hits.isEmpty()) throw Http(404, "接口不存在")
            val (route, params) = hits.firstOrNull { it.first.method == ex.requestMethod } ?: throw Http(405, "不支持的请求方法")
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
                .associate { p -> p.split('=', limit = 2).let { decode(it[0]) to decode(it.getOrElse(1) { "" }) } }
            val token = (ex.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer ").trim()
            val result = synchronized(this) {
                val user = tokens[token]?.let { accounts[it] }
                if (!route.open && user == null) throw Http(401, "登录已失效，请重新登录")
                route.handler(Req(params, query, body, ex.requestHeaders.getFirst("Content-Type") ?: "", user))
            }
            if (result is Raw) { type = result.type; result.bytes } else result.toString().toByteArray(Charsets.UTF_8)
        } catch (e: Http) {
            code = e.code
            obj("detail" to e.detail).toString().toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            code = 500
            obj("detail" to "服务器内部错误：$e").toString().toByteArray(Charsets.UTF_8)
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    // ------------------------------------------------------------ account & members

    private fun issue(a: Account): JSONObject {
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = a.phone
        return obj("token" to t, "display_name" to a.displayName)
    }

    private fun login(r: Req): Any {
        val b = r.json()
        val a = accounts[b.optString("username").trim()]
        if (a == null || a.password != b.optString("password")) throw Http(400, "账号或密码错误")
        return issue(a)
    }

    private fun register(r: Req): Any {
        val b = r.json()
        val phone = b.optString("phone").trim(); val pw = b.optString("password")
        if (!phoneOk(phone)) throw Http(400, "请输入11位手机号")
        if (pw.length < 6) throw Http(400, "密码至少6位")
        if (phone in accounts) throw Http(409, "该手机号已注册")
        val o = JSONObject(newAccount.toString()).put("phone", phone).put("password", pw)
            .put("display_name", b.optString("display_name").trim().ifEmpty { "用户" + phone.takeLast(4) })
        return issue(addAccount(o))
    }

    private fun forgot(r: Req): Any {
        val phone = r.json().optString("phone").trim()
        if (phone !in accounts) throw Http(404, "该手机号未注册")
        return obj("ok" to true, "msg" to "重置密码的短信已发送至 ${phone.take(3)}****${phone.takeLast(4)}")
    }

    private fun ownerOf(phone: String) = accounts.values.firstOrNull { phone in it.members }

    private fun me(r: Req): Any = obj("phone" to r.me.phone, "display_name" to r.me.displayName,
        "company" to r.me.company, "is_owner" to (ownerOf(r.me.phone) == null), "is_test" to r.me.isTest)

    private fun password(r: Req): Any {
        val b = r.json()
        if (b.optString("old_password") != r.me.password) throw Http(400, "原密码错误")
        val pw = b.optString("new_password")
        if (pw.length < 6) throw Http(400, "新密码至少6位")
        r.me.password = pw
        return obj("ok" to true)
    }

    private fun company(r: Req): Any {
        r.me.company = r.json().optString("company").trim()
        return obj("ok" to true, "company" to r.me.company)
    }

    private fun members(r: Req): Any {
        val rows = listOf(obj("phone" to r.me.phone, "display_name" to r.me.displayName, "role" to "owner", "pending" to false)) +
            r.me.members.map { p -> obj("phone" to p, "display_name" to (accounts[p]?.displayName ?: ""), "role" to "member", "pending" to (p !in accounts)) }
        return obj("company" to r.me.company, "items" to arr(rows))
    }

    private fun memberAdd(r: Req): Any {
        val phone = r.json().optString("phone").trim()
        if (!phoneOk(phone)) throw Http(400, "请输入11位手机号")
        if (phone == r.me.phone || phone in r.me.members) throw Http(409, "该成员已在团队中")
        r.me.members += phone
        return obj("ok" to true, "phone" to phone, "pending" to (phone !in accounts))
    }

    private fun memberRemove(r: Req): Any {
        if (!r.me.members.remove(r.path["phone"])) throw Http(404, "团队中没有该成员")
        return obj("ok" to true)
    }

    // ------------------------------------------------------------ notices

    private fun notice(id: Long): JSONObject = notices[id] ?: throw Http(404, "公告不存在")

    /** The keyword and field ("title"/"body") a notice matches for [a], or null. */
    private fun matchOf(a: Account, n: JSONObject): Pair<String, String>? {
        if (a.sources.isNotEmpty() && n.optString("source_name") !in a.sources && n.optString("source") !in a.sources) return null
        val name = n.optString("name")
        val body = n.optString("requirements") + "\n" + n.optString("qualification")
        for (k in a.keywords) {
            if (name.contains(k)) return k to "title"
            if (k !in a.titleOnly && body.contains(k)) return k to "body"
        }
        return null
    }

    private fun matched(a: Account) = notices.values.mapNotNull { n -> matchOf(a, n)?.let { n to it } }

    private fun noticeJson(a: Account, n: JSONObject, m: Pair<String, String>): JSONObject {
        val o = JSONObject(n.toString()); o.remove("doc_files")
        val deadline = runCatching { LocalDate.parse(n.optString("deadline").take(10)) }.getOrNull()
        return o.put("state", a.states[n.getLong("match_id")] ?: "new").put("matched_keyword", m.first)
            .put("matched_field", m.second).put("expired", deadline != null && deadline < LocalDate.now())
    }

    private fun pending(r: Req): Any {
        val a = r.me
        val since = if (r.flag("use_device_cursor")) a.cursor else r.long("since")
        val all = matched(a)
        var rows = all.filter { (n, _) -> n.getLong("match_id") > since }
            .filter { (n, _) -> r.flag("include_done") || a.states[n.getLong("match_id")] != "archived" }
        if (r.flag("newest_first")) rows = rows.reversed()
        rows = rows.take(r.long("limit", 50).toInt().coerceAtLeast(0))
        return obj("items" to arr(rows.map { (n, m) -> noticeJson(a, n, m) }),
            "latest_id" to (rows.maxOfOrNull { it.first.getLong("match_id") } ?: since),
            "unread_today" to all.count { (n, _) -> (a.states[n.getLong("match_id")] ?: "new") == "new" })
    }

    private fun ack(r: Req): Any {
        val b = r.json()
        val state = b.optString("state")
        if (state !in setOf("new", "read", "starred", "ignored", "archived")) throw Http(400, "不支持的状态：$state")
        val ids = b.optJSONArray("ids") ?: throw Http(400, "缺少 ids")
        var n = 0
        for (i in 0 until ids.length()) { val id = ids.optLong(i); if (id in notices) { r.me.states[id] = state; n++ } }
        return obj("ok" to true, "updated" to n)
    }

    private fun cursor(r: Req): Any {
        r.me.cursor = maxOf(r.me.cursor, r.long("match_id"))
        return obj("ok" to true, "cursor" to r.me.cursor)
    }

    private fun addLead(r: Req): Any {
        val id = r.json().optLong("match_id")
        val n = notice(id)
        val hasPhone = listOf("purchaser_phone", "agency_phone", "project_contact_phone").any { n.optString(it).isNotBlank() }
        return obj("created" to r.me.leads.add(id), "has_phone" to hasPhone)
    }

    private fun docBytes(n: JSONObject, name: String): ByteArray =
        ("$name\n项目名称：${n.optString("name")}\n项目编号：${n.optString("project_no")}\n采购人：${n.optString("purchaser")}\n\n" +
            "采购需求：\n${n.optString("requirements")}\n\n资格要求：\n${n.optString("qualification")}\n").toByteArray(Charsets.UTF_8)

    private fun docs(r: Req): Any {
        val n = notice(r.long("mid"))
        val names = strings(n.optJSONArray("doc_files"))
        return obj("files" to arr(names.map { obj("name" to it, "size" to docBytes(n, it).size) }),
            "note" to if (names.isEmpty()) "该公告未附采购文件，请通过原文链接查看" else "")
    }

    private fun docFile(r: Req): Any {
        val n = notice(r.long("mid")); val name = r.path.getValue("name")
        if (name !in strings(n.optJSONArray("doc_files"))) throw Http(404, "文件不存在")
        return Raw(docBytes(n, name), "application/octet-stream")
    }

    private fun tableImage(r: Req): Any {
        val n = notice(r.long("mid")); val image = r.path.getValue("image")
        for (key in listOf("doc_tables", "notice_tables")) {
            val ts = n.optJSONArray(key) ?: continue
            for (i in 0 until ts.length()) {
                val segs = ts.getJSONObject(i).optJSONArray("segments") ?: continue
                for (j in 0 until segs.length()) segs.getJSONObject(j).takeIf { it.optString("image") == image }?.let { s ->
                    return Raw(png(s.optInt("w").takeIf { it > 0 } ?: 800, s.optInt("h").takeIf { it > 0 } ?: 300), "image/png")
                }
            }
        }
        throw Http(404, "表格图片不存在")
    }

    private fun lines(text: String) = text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    private fun unnumbered(s: String) = s.replace(Regex("^[0-9一二三四五六七八九十]+[.、．)）]\\s*|^[（(][0-9一二三四五六七八九十]+[)）]\\s*"), "")

    private fun feasibility(r: Req): Any {
        val n = notice(r.long("match_id"))
        val files = r.me.companyFiles
        val items = lines(n.optString("qualification")).map { line ->
            val hit = files.firstOrNull { f -> listOf(f.category, f.name.substringBeforeLast('.')).any { it.isNotBlank() && line.contains(it) } }
            val state = when { files.isEmpty() -> "unknown"; hit != null -> "have"; else -> "missing" }
            obj("title" to unnumbered(line), "state" to state, "where" to (hit?.let { "公司库：${it.name}" } ?: ""),
                "quote" to line, "hint" to when (state) { "have" -> ""; "missing" -> "公司库中未找到对应材料，请补充上传"; else -> "请先在公司库上传资质材料" })
        }
        val count = { s: String -> items.count { it.getString("state") == s } }
        return obj("items" to arr(items), "summary" to obj("have" to count("have"), "missing" to count("missing"), "unknown" to count("unknown")),
            "company_empty" to files.isEmpty())
    }

    // ------------------------------------------------------------ subscription, sites, usage

    private fun subscription(r: Req): Any = r.me.let { a ->
        obj("keywords" to arr(a.keywords), "title_only" to arr(a.titleOnly), "industry" to a.industry, "sources" to arr(a.sources),
            "kw_included" to a.kwIncluded, "is_test" to a.isTest, "industries" to industries)
    }

    private fun setSubscription(r: Req): Any {
        val a = r.me; val b = r.json()
        val wanted = strings(b.optJSONArray("keywords") ?: throw Http(400, "缺少 keywords")).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        a.keywords = wanted.take(a.kwIncluded)
        val titleOnly = if (b.has("title_only")) strings(b.optJSONArray("title_only")) else a.titleOnly
        a.titleOnly = titleOnly.map { it.trim() }.distinct().filter { it in a.keywords }
        if (b.has("industry")) a.industry = b.optString("industry")
        if (b.has("sources")) a.sources = strings(b.optJSONArray("sources")).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        return obj("ok" to true, "keywords" to arr(a.keywords), "title_only" to arr(a.titleOnly),
            "dropped" to arr(wanted.drop(a.kwIncluded)), "kw_included" to a.kwIncluded)
    }

    private fun search(r: Req): Any = obj("ok" to true, "matched" to matched(r.me).size)

    private fun sitesList(r: Req): Any = obj("items" to arr(sites.map { obj("name" to it.getString("name"), "state" to it.getString("state")) }))

    private fun requestSite(r: Req): Any {
        val b = r.json(); val name = b.optString("name").trim()
        if (name.isEmpty()) throw Http(400, "请填写站点名称")
        if (sites.none { it.getString("name") == name })
            sites += obj("name" to name, "state" to "requested", "note" to b.optString("note"), "by" to r.me.phone)
        return obj("ok" to true)
    }

    private fun usage(r: Req): Any = r.me.let { a ->
        obj("keywords" to obj("used" to a.keywords.size, "limit" to a.kwIncluded),
            "sites" to obj("used" to a.sources.size, "limit" to a.sitesIncluded), "plan" to if (a.isTest) "试用版" else "标准版")
    }

    // ------------------------------------------------------------ messages & announcements

    private fun msgJson(m: Msg) = obj("id" to m.id, "sender" to m.sender, "body" to m.body, "has_image" to (m.image != null),
        "image_pruned" to false, "image_url" to if (m.image != null) "/api/messages/image/${m.id}" else "",
        "read" to m.read, "created_at" to m.createdAt)

    private fun unreadMessages(a: Account) = messages.count { it.phone == a.phone && it.sender == "admin" && !it.read }

    private fun <T> page(all: List<T>, r: Req, id: (T) -> Long): Pair<List<T>, Long> {
        val since = r.long("since")
        var rows = all.filter { id(it) > since }.sortedBy(id)
        if (r.flag("newest_first")) rows = rows.reversed()
        rows = rows.take(r.long("limit", 50).toInt().coerceAtLeast(0))
        return rows to (rows.maxOfOrNull(id) ?: since)
    }

    private fun messagesList(r: Req): Any {
        val (rows, latest) = page(messages.filter { it.phone == r.me.phone }, r) { it.id }
        return obj("items" to arr(rows.map(::msgJson)), "latest_id" to latest, "unread" to unreadMessages(r.me))
    }

    private fun sendMessage(r: Req): Any {
        val body = r.json().optString("body").trim()
        if (body.isEmpty()) throw Http(400, "消息内容不能为空")
        return msgJson(Msg(nextId(), r.me.phone, "user", body, now()).also { messages += it })
    }

    private fun sendImage(r: Req): Any {
        val mime = r.contentType.substringBefore(';').trim()
        if (!mime.startsWith("image/")) throw Http(400, "只能发送图片")
        if (r.body.isEmpty()) throw Http(400, "图片是空的")
        return msgJson(Msg(nextId(), r.me.phone, "user", r.q("caption"), now(), r.body, mime).also { messages += it })
    }

    private fun messageImage(r: Req): Any {
        val m = messages.firstOrNull { it.id == r.long("id") && it.phone == r.me.phone && it.image != null }
            ?: throw Http(404, "图片不存在或已清理")
        return Raw(m.image!!, m.mime)
    }

    private fun messagesRead(r: Req): Any {
        val upto = r.long("upto")
        messages.filter { it.phone == r.me.phone && it.sender == "admin" && it.id <= upto }.forEach { it.read = true }
        return obj("ok" to true, "unread" to unreadMessages(r.me))
    }

    private fun announcementsList(r: Req): Any {
        val (rows, latest) = page(announcements, r) { it.getLong("id") }
        return obj("items" to arr(rows), "latest_id" to latest,
            "unread" to announcements.count { it.getLong("id") > r.me.announcementsRead })
    }

    private fun announcementsRead(r: Req): Any {
        r.me.announcementsRead = maxOf(r.me.announcementsRead, r.json().optLong("upto"))
        return obj("ok" to true, "unread" to announcements.count { it.getLong("id") > r.me.announcementsRead })
    }

    // ------------------------------------------------------------ app

    private fun appVersionCheck(r: Req): Any {
        val latest = appVersion.getInt("code")
        return obj("latest_code" to latest, "latest_name" to appVersion.getString("name"), "notes" to appVersion.getString("notes"),
            "force" to false, "update" to (latest > r.long("code")))
    }

    private fun apk(r: Req): Any {
        if (r.long("code") != appVersion.getLong("code")) throw Http(404, "没有该版本的安装包")
        return Raw("placeholder apk ${appVersion.getString("name")}\n".toByteArray(), "application/vnd.android.package-archive")
    }

    private fun appLog(r: Req): Any {
        appLogs += obj("phone" to (r.user?.phone ?: ""), "payload" to r.json(), "received_at" to now())
        return obj("ok" to true)
    }

    // ------------------------------------------------------------ diagrams

    private fun figuresUsed(a: Account) = jobs.count { it.owner == a.phone } + a.paidRevisions
    private fun projectOf(r: Req, id: Long) = projects.firstOrNull { it.id == id && it.owner == r.me.phone } ?: throw Http(404, "项目不存在")
    private fun jobOf(r: Req) = jobs.firstOrNull { it.id == r.long("id") && it.owner == r.me.phone } ?: throw Http(404, "任务不存在")

    private fun quota(r: Req): Any = obj(
        "figures" to obj("used" to figuresUsed(r.me), "limit" to r.me.figuresLimit),
        "projects" to obj("used" to projects.count { it.owner == r.me.phone }, "limit" to r.me.projectsLimit))

    private fun suggest(r: Req): Any {
        val b = r.json()
        val p = projectOf(r, b.optLong("project_id"))
        if (b.optString("kind") !in kindNames) throw Http(400, "不支持的图种：${b.optString("kind")}")
        val n = notices[p.matchId] ?: return obj("items" to JSONArray())
        val items = (lines(n.optString("requirements")) + lines(n.optString("qualification"))).map { unnumbered(it).take(30) }.distinct()
        return obj("items" to arr(items.take(6)))
    }

    private fun projectJson(p: Project): JSONObject {
        val has = p.source != null || strings(notices[p.matchId]?.optJSONArray("doc_files")).isNotEmpty()
        return obj("project" to obj("id" to p.id, "title" to p.title, "match_id" to p.matchId), "has_source" to has,
            "note" to when { p.source != null -> "已上传：${p.source!!.first}"; has -> "已取得该公告的采购文件"; else -> "未找到采购文件，请上传招标文件" })
    }

    private fun createProject(r: Req): Any {
        val b = r.json(); val a = r.me
        val mid = b.optLong("match_id")
        if (mid > 0) projects.firstOrNull { it.owner == a.phone && it.matchId == mid }?.let { return projectJson(it) }
        val n = if (mid > 0) notice(mid) else null
        val title = b.optString("title").trim().ifEmpty { n?.optString("name") ?: "" }
        if (title.isEmpty()) throw Http(400, "请填写项目名称")
        if (projects.count { it.owner == a.phone } >= a.projectsLimit) throw Http(403, "制图项目已达上限（${a.projectsLimit}个）")
        return projectJson(Project(nextId(), a.phone, title, mid, b.optString("bidder_name")).also { projects += it })
    }

    private fun jobJson(j: Job) = obj("id" to j.id, "job_no" to "DG%06d".format(j.id), "kind" to j.kind, "status" to j.status,
        "project_title" to j.project.title, "rev_no" to j.revNo, "free_revision" to (j.revNo <= 2), "error_code" to "", "error_text" to "",
        "has_png" to ("png" in j.files), "has_vsdx" to ("vsdx" in j.files), "has_docx" to ("docx" in j.files),
        "created_at" to j.createdAt, "ready_at" to j.readyAt, "revise_note" to j.note)

    /** A queued job is "drawn" the first time it is looked at. */
    private fun settle(j: Job): Job {
        if (j.status != "queued") return j
        val label = (0 until kinds.length()).map { kinds.getJSONObject(it) }.firstOrNull { it.getString("kind") == j.kind }?.getString("label") ?: j.kind
        val text = "${j.project.title}\n${j.project.bidder}\n$label 第${j.revNo}版\n${j.inputs}\n${j.note}\n".toByteArray(Charsets.UTF_8)
        j.files["png"] = png(800, 500) { g ->
            g.stroke = BasicStroke(3f); g.color = Color(0x3B82F6)
            val boxes = 3 + j.revNo % 3
            for (i in 0 until boxes) {
                val x = 40 + i * (720 / boxes)
                g.drawRoundRect(x, 210, 720 / boxes - 40, 80, 16, 16)
                if (i > 0) g.drawLine(x - 40, 250, x, 250)
            }
        }
        j.files["vsdx"] = text; j.files["docx"] = text
        j.status = "ready"; j.readyAt = now(); j.read = false
        return j
    }

    private fun createJobs(r: Req): Any {
        val b = r.json(); val a = r.me
        val key = b.optString("idempotency_key")
        if (key.isNotEmpty()) a.idempotency[key]?.let { old -> return obj("items" to arr(old.map(::jobJson))) }
        val p = projectOf(r, b.optLong("project_id"))
        val want = strings(b.optJSONArray("kinds"))
        if (want.isEmpty()) throw Http(400, "请选择要生成的图种")
        want.firstOrNull { it !in kindNames }?.let { throw Http(400, "不支持的图种：$it") }
        val left = a.figuresLimit - figuresUsed(a)
        if (want.size > left) throw Http(403, "图纸额度不足：剩余 $left 张")
        val made = want.map { Job(nextId(), a.phone, p, it, b.optJSONObject("inputs") ?: JSONObject(), now()).also { j -> jobs += j } }
        if (key.isNotEmpty()) a.idempotency[key] = made
        return obj("items" to arr(made.map(::jobJson)))
    }

    private fun unreadJobs(a: Account) = jobs.count { it.owner == a.phone && it.status == "ready" && !it.read }

    private fun jobsList(r: Req): Any {
        val (rows, _) = page(jobs.filter { it.owner == r.me.phone }, r) { it.id }
        rows.forEach(::settle)
        return obj("items" to arr(rows.map(::jobJson)), "unread" to unreadJobs(r.me))
    }

    private fun jobOne(r: Req): Any = jobJson(settle(jobOf(r)))

    private fun revise(r: Req): Any {
        val j = settle(jobOf(r)); val a = r.me
        val note = r.json().optString("note").trim()
        if (note.isEmpty()) throw Http(400, "请填写修改意见")
        if (j.revNo + 1 > 2) {
            if (figuresUsed(a) >= a.figuresLimit) throw Http(403, "免费修改次数已用完，图纸额度不足")
            a.paidRevisions++
        }
        j.revNo++; j.note = note; j.status = "queued"; j.readyAt = ""; j.files.clear()
        return jobJson(j)
    }

    private fun jobsRead(r: Req): Any {
        val upto = r.json().optLong("upto")
        jobs.filter { it.owner == r.me.phone && it.status == "ready" && it.id <= upto }.forEach { it.read = true }
        return obj("ok" to true, "unread" to unreadJobs(r.me))
    }

    private fun jobFile(r: Req): Any {
        val j = settle(jobOf(r))
        val kind = r.q("kind")
        if (kind !in setOf("png", "vsdx", "docx")) throw Http(400, "不支持的文件类型：$kind")
        if (kind == "png" && r.long("page", 1) != 1L) throw Http(404, "没有第${r.q("page")}页")
        val bytes = j.files[kind] ?: throw Http(404, "该任务没有 $kind 文件")
        return Raw(bytes, when (kind) {
            "png" -> "image/png"; "vsdx" -> "application/vnd.ms-visio.drawing"
            else -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document" })
    }

    private fun diagramSource(r: Req): Any {
        val p = projectOf(r, r.long("project_id"))
        val name = r.q("name").trim()
        if (name.isEmpty() || r.body.isEmpty()) throw Http(400, "文件名或内容为空")
        p.source = name to r.body
        return obj("ok" to true, "name" to name, "size" to r.body.size)
    }

    // ------------------------------------------------------------ proposal & company files

    private fun putFile(store: HashMap<String, ByteArray>, r: Req, idName: String): Any {
        val name = r.q("name").trim()
        if (name.isEmpty() || r.body.isEmpty()) throw Http(400, "文件名或内容为空")
        store["${r.me.phone}/${r.long(idName)}/$name"] = r.body
        return obj("ok" to true, "name" to name, "size" to r.body.size)
    }

    private fun getFile(store: HashMap<String, ByteArray>, r: Req, idName: String): Any =
        Raw(store["${r.me.phone}/${r.long(idName)}/${r.q("name").trim()}"] ?: throw Http(404, "文件不存在"), "application/octet-stream")

    private fun companyUpload(r: Req): Any {
        val name = r.q("name").trim(); val category = r.q("category").trim()
        if (name.isEmpty() || r.body.isEmpty()) throw Http(400, "文件名或内容为空")
        val f = CompanyFile(nextId(), category, name, r.body).also { r.me.companyFiles += it }
        return obj("ok" to true, "file_id" to f.id, "category" to f.category, "name" to f.name, "size" to f.bytes.size)
    }

    private fun companyDownload(r: Req): Any =
        Raw(r.me.companyFiles.firstOrNull { it.id == r.long("file_id") }?.bytes ?: throw Http(404, "文件不存在"), "application/octet-stream")
}
