/*
 * Exercises Api end to end over real HTTP against one StubServer started for the whole class. All
 * tests share that server, so any test that changes state first creates its own account through
 * fresh, which registers a new phone number and can also set keywords. seeded logs in to an
 * existing account instead. fails and code turn an expected ApiException into a value to assert
 * on. get sends raw requests to check URLs that Api builds. Each test then covers one area:
 * accounts, members, cursors, item states, leads, files, subscriptions, messages, announcements,
 * app updates, diagrams, the generic bridge request and error handling.
 */
package cn.solrenia.bidpush

import cn.solrenia.bidpush.stub.StubServer
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import javax.imageio.ImageIO

/** Api against the stand-in server in stubs/ (plain JUnit: Api needs only org.json and java.net). */
class ApiTest {
    companion object {
        private lateinit var server: StubServer
        private lateinit var base: String
        /**
         * Shared by every test. Each newPhone call increments it, so numbers never repeat within a
         * run.
         */
        private var phones = 0

        /**
         * Started once for the class, so server state carries over from one test to the next.
         */
        @BeforeClass @JvmStatic fun up() { server = StubServer.start(); base = server.baseUrl }
        @AfterClass @JvmStatic fun down() { server.stop() }
    }

    /**
     * For example, the third call gives "139" followed by "00000003".
     */
    private fun newPhone() = "139%08d".format(++phones)
    private fun seeded() = Api.login(base, "13800000001", "secret1").getString("token")
    /** A fresh account, so each test owns the state it changes. */
    private fun fresh(vararg keywords: String): String {
        val t = Api.register(base, newPhone(), "pass123", "测试").getString("token")
        if (keywords.isNotEmpty()) Api.setKeywords(base, t, keywords.toList())
        return t
    }
    private fun ids(o: JSONObject) = Api.parseItems(o).map { it.matchId }
    private fun tmp(bytes: ByteArray) = File.createTempFile("upload", ".bin").apply { deleteOnExit(); writeBytes(bytes) }
    /**
     * Returns the caught ApiException. Any other exception propagates, and no exception fails the
     * test. The final throw exists only to satisfy the return type.
     */
    private fun fails(block: () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { return e }
        fail("expected ApiException"); throw AssertionError()
    }
    private fun code(block: () -> Unit) = fails(block).code
    /**
     * Bypasses Api: it sends an optional Bearer token and returns the status code with the body.
     * For codes of 300 and up the body comes from errorStream, and a null stream yields an empty
     * array.
     */
    private fun get(url: String, token: String?): Pair<Int, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        val code = c.responseCode
        return code to ((if (code < 300) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0))
    }
    /**
     * Checks that bytes 1 to 3 spell PNG, as the PNG file signature does.
     */
    private fun isPng(b: ByteArray) = b.size > 8 && String(b, 1, 3) == "PNG"
    private fun len(o: JSONObject, k: String = "items") = o.getJSONArray(k).length()

    @Test fun account() {
        assertEquals("张经理", Api.login(base, "13800000001", "secret1").getString("display_name"))
        assertTrue(seeded().isNotBlank())
        // A wrong password gives 400, with the server's text as the exception message.
        val bad = fails { Api.login(base, "13800000001", "nope") }
        assertEquals(400, bad.code); assertEquals("账号或密码错误", bad.message)
        assertTrue(Api.forgot(base, "13800000002").getBoolean("ok"))
        // Resetting a password for an unknown account gives 404.
        assertEquals(404, code { Api.forgot(base, "13911112222") })

        val phone = newPhone()
        val t = Api.register(base, phone, "pass123", "王五").getString("token")
        // Registering the same phone number again gives 409.
        assertEquals(409, code { Api.register(base, phone, "pass123", "王五") })
        val me = Api.me(base, t)
        assertEquals(phone, me.getString("phone")); assertEquals("王五", me.getString("display_name"))
        // A fresh registration is both the owner and a test account.
        assertTrue(me.getBoolean("is_owner")); assertTrue(me.getBoolean("is_test"))

        // Changing the password requires the current one; afterwards the old password no longer
        // logs in.
        assertEquals(400, code { Api.changePassword(base, t, "wrong1", "newpass1") })
        Api.changePassword(base, t, "pass123", "newpass1")
        assertEquals(400, code { Api.login(base, phone, "pass123") })
        assertTrue(Api.login(base, phone, "newpass1").getString("token").isNotBlank())
        Api.setCompany(base, t, "新华公司")
        assertEquals("新华公司", Api.me(base, t).getString("company"))
    }

    @Test fun members() {
        val t = fresh()
        Api.memberAdd(base, t, "13800000002")
        Api.memberAdd(base, t, "13977776666")
        // Adding the same member twice gives 409.
        assertEquals(409, code { Api.memberAdd(base, t, "13800000002") })
        val items = Api.members(base, t).getJSONArray("items")
        // The owner comes first, then members in the order they were added. The seeded account
        // joins directly, while the other number stays pending.
        assertEquals(listOf("owner:false", "member:false", "member:true"),
            (0 until 3).map { items.getJSONObject(it).let { m -> m.getString("role") + ":" + m.getBoolean("pending") } })
        Api.memberRemove(base, t, "13800000002"); Api.memberRemove(base, t, "13977776666")
        assertEquals(1, len(Api.members(base, t)))
        // Removing a member who is already gone gives 404.
        assertEquals(404, code { Api.memberRemove(base, t, "13977776666") })
    }

    @Test fun pendingCursors() {
        val t = fresh("物业", "保洁")
        val all = Api.pending(base, t, 0)
        // The two keywords match items 101, 102, 103 and 105. All four count as unread today, and
        // latest_id is the highest of them.
        assertEquals(listOf(101L, 102L, 103L, 105L), ids(all))
        assertEquals(105L, all.getLong("latest_id")); assertEquals(4, all.getInt("unread_today"))
        val items = Api.parseItems(all)
        assertEquals("保洁", items[2].matchedKeyword); assertEquals("body", items[2].matchedField)
        assertEquals("title", items[0].matchedField); assertEquals("new", items[0].state)
        assertTrue(items[1].showExpired()); assertTrue(items[3].warningText().contains("评审方法待补充"))
        // A cursor of 102 returns only ids above it.
        assertEquals(listOf(103L, 105L), ids(Api.pending(base, t, 102)))
        // limit 2 with newestFirst returns the top two in descending order, and latest_id is still
        // 105.
        val newest = Api.pending(base, t, 0, limit = 2, newestFirst = true)
        assertEquals(listOf(105L, 103L), ids(newest)); assertEquals(105L, newest.getLong("latest_id"))
        // A cursor past every item comes back unchanged as latest_id.
        assertEquals(200L, Api.pending(base, t, 200).getLong("latest_id"))
        assertEquals(102L, Api.advanceCursor(base, t, 102).getLong("cursor"))
        // advanceCursor never moves backwards: sending 101 after 102 keeps 102.
        assertEquals(102L, Api.advanceCursor(base, t, 101).getLong("cursor"))
        // useDeviceCursor makes a since value of 0 use the stored cursor 102, which gives 103 and
        // 105.
        assertEquals(listOf(103L, 105L), ids(Api.pending(base, t, 0, useDeviceCursor = true)))
    }

    @Test fun ackStates() {
        val t = fresh("物业", "保洁")
        // ack returns the number of rows changed. Starring two items drops unread_today from 4 to
        // 2.
        assertEquals(2, Api.ack(base, t, listOf(101, 102), "starred").getInt("updated"))
        val p = Api.pending(base, t, 0)
        assertEquals("starred", Api.parseItems(p)[0].state); assertEquals(2, p.getInt("unread_today"))
        Api.ack(base, t, listOf(101), "archived")
        // Archived items drop out of the default list.
        assertEquals(listOf(102L, 103L, 105L), ids(Api.pending(base, t, 0)))
        // With includeDone, the archived item is listed again.
        assertEquals("archived", Api.parseItems(Api.pending(base, t, 0, includeDone = true))[0].state)
        assertEquals(101L, Api.pendingItems(base, t).last().second)
        // An unknown state gives 400.
        assertEquals(400, code { Api.ack(base, t, listOf(101), "bogus") })
    }

    @Test fun leads() {
        val t = fresh()
        val first = Api.addLead(base, t, 101)
        assertTrue(first.getBoolean("created")); assertTrue(first.getBoolean("has_phone"))
        // Adding the same item a second time reports created as false.
        assertFalse(Api.addLead(base, t, 101).getBoolean("created"))
        assertTrue(Api.addLead(base, t, 102).getBoolean("has_phone"))
        // has_phone depends on the item: it is true for 101 and 102 and false for 105. An unknown
        // id gives 404.
        assertFalse(Api.addLead(base, t, 105).getBoolean("has_phone"))
        assertEquals(404, code { Api.addLead(base, t, 999) })
    }

    @Test fun docsAndTables() {
        val t = fresh()
        val files = Api.docs(base, t, 101).getJSONArray("files")
        assertEquals(2, files.length()); assertTrue(Api.docs(base, t, 103).getString("note").isNotBlank())
        val f = files.getJSONObject(0)
        // The document URL is fetched raw with the token, and the body length must match the
        // listed size.
        val (code, bytes) = get(Api.docUrl(base, 101, f.getString("name")), t)
        assertEquals(200, code); assertEquals(f.getInt("size"), bytes.size)
        assertTrue(String(bytes, Charsets.UTF_8).contains("JC-2025-0101"))
        val png = Api.tableImage(base, t, 101, "t101_score_1.png")
        // Table images decode as real PNGs, here 360 pixels high. A name not listed for the item
        // gives 404.
        assertTrue(isPng(png)); assertEquals(360, ImageIO.read(png.inputStream()).height)
        assertEquals(404, code { Api.tableImage(base, t, 101, "other.png") })
    }

    @Test fun feasibilityAndCompanyFiles() {
        val t = fresh()
        val before = Api.feasibility(base, t, 101)
        // With no company files, company_empty is true and all three requirements are unknown.
        assertTrue(before.getBoolean("company_empty")); assertEquals(3, before.getJSONObject("summary").getInt("unknown"))
        val data = "执照扫描件".toByteArray()
        val up = Api.uploadCompanyFile(base, t, "营业执照", "执照.jpg", tmp(data), data.size.toLong())
        // The uploaded bytes come back unchanged. Id 1 gives 404 for this account.
        assertArrayEquals(data, Api.companyFileBytes(base, t, up.getLong("file_id")))
        assertEquals(404, code { Api.companyFileBytes(base, t, 1) })
        val after = Api.feasibility(base, t, 101)
        // After one upload, the first requirement is met and the other two are missing.
        assertEquals("have", after.getJSONArray("items").getJSONObject(0).getString("state"))
        assertEquals("{\"have\":1,\"missing\":2,\"unknown\":0}", after.getJSONObject("summary").toString())
    }

    @Test fun subscription() {
        val t = fresh("物业", "保洁")
        // titleOnly limits the keyword to titles, leaving only 102. An empty titleOnly list brings
        // back all four.
        Api.setKeywords(base, t, listOf("保洁"), titleOnly = listOf("保洁"))
        assertEquals(listOf(102L), ids(Api.pending(base, t, 0)))
        Api.setKeywords(base, t, listOf("保洁"), titleOnly = emptyList())
        assertEquals(listOf(101L, 102L, 103L, 105L), ids(Api.pending(base, t, 0)))
        // setSources limits matches to the listed site, which leaves 102.
        Api.setSources(base, t, listOf("保洁"), listOf("江城公共资源交易网"))
        assertEquals(listOf(102L), ids(Api.pending(base, t, 0)))
        assertEquals(1, Api.search(base, t).getInt("matched"))
        val before = len(Api.sites(base, t))
        Api.requestSite(base, t, "江城住建网", "请接入")
        // A requested site is appended at the end, so the old count is the index of the new entry.
        assertEquals("requested", Api.sites(base, t).getJSONArray("items").getJSONObject(before).getString("state"))
        // A blank site name gives 400.
        assertEquals(400, code { Api.requestSite(base, t, " ", "") })
        val usage = Api.usage(base, t).toString()
        assertTrue(usage.contains("\"keywords\":{\"used\":1,\"limit\":3}") && usage.contains("\"sites\":{\"used\":1,"))

        val trial = Api.login(base, "13800000002", "secret2").getString("token")
        // For the trial account, six entries keep 3 keywords and list 2 as dropped. The repeated
        // entry counts in neither.
        val r = Api.setKeywords(base, trial, listOf("软件", " 运维", "软件", "网络", "监理", "施工"))
        assertEquals(3, len(r, "keywords")); assertEquals(2, len(r, "dropped"))
        val sub = Api.subscription(base, trial)
        assertTrue(sub.getBoolean("is_test")); assertEquals(3, len(sub, "keywords"))
    }

    @Test fun messages() {
        val t = seeded()
        val first = Api.messages(base, t, 0)
        val admin = Api.parseMessages(first).single()
        // The seeded account starts with one unread message from the admin.
        assertTrue(admin.fromAdmin); assertFalse(admin.read); assertEquals(1, first.getInt("unread"))
        assertEquals("user", Api.sendMessage(base, t, "你好").getString("sender"))
        val img = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        // Bytes sent with an image MIME type and a caption come back as a message whose image and
        // body both round-trip.
        val sent = ChatMsg.from(Api.sendMessageImage(base, t, img, "image/png", "截图"))
        assertTrue(sent.hasImage); assertEquals("截图", sent.body)
        assertArrayEquals(img, Api.messageImage(base, t, sent.imageUrl))
        // After admin.id, limit 1 with newestFirst returns only the image just sent, and latest_id
        // points at it too.
        val newest = Api.messages(base, t, admin.id, limit = 1, newestFirst = true)
        assertEquals(sent.id, Api.parseMessages(newest).single().id); assertEquals(sent.id, newest.getLong("latest_id"))
        // Marking read up to the admin's message leaves 0 unread.
        assertEquals(0, Api.markMessagesRead(base, t, admin.id).getInt("unread"))
        assertTrue(Api.parseMessages(Api.messages(base, t, 0))[0].read)
    }

    @Test fun announcements() {
        val t = fresh()
        val a = Api.announcements(base, t, 0)
        // The important announcement is listed first.
        assertEquals(listOf(true, false), Api.parseAnnouncements(a).map { it.important })
        assertEquals(2, a.getInt("unread")); assertEquals(2L, a.getLong("latest_id"))
        // since 1 returns only the newer announcement.
        assertEquals(1, len(Api.announcements(base, t, 1)))
        assertEquals(0, Api.markAnnouncementsRead(base, t, 2).getInt("unread"))
        assertEquals(0, Api.announcements(base, t, 0).getInt("unread"))
    }

    @Test fun app() {
        val v = Api.appVersion(base, 99)
        // Version code 99 is offered 100; version 100 gets no update.
        assertTrue(v.getBoolean("update")); assertEquals(100, v.getInt("latest_code"))
        assertFalse(Api.appVersion(base, 100).getBoolean("update"))
        assertTrue(get(Api.apkUrl(base, 100), null).second.isNotEmpty())
        // The APK URL needs no token, and an unknown code such as 7 gives 404.
        assertEquals(404, get(Api.apkUrl(base, 7), null).first)
        assertTrue(Api.appLog(base, "", JSONObject().put("evt", "test")))
    }

    @Test fun diagrams() {
        val t = fresh()
        // A fresh account has used no figures.
        assertEquals(0, DiagramQuota.from(Api.diagramQuota(base, t)).figUsed)
        assertTrue(Api.diagramSchema(base).toString().contains("\"org\""))
        val p = DiagramProject.from(Api.diagramCreateProject(base, t, "match", 103, "", "测试公司"))
        assertEquals("区政务信息化平台运维服务", p.title); assertFalse(p.hasSource)
        // Creating the same match project again returns the same project.
        assertEquals(p.id, DiagramProject.from(Api.diagramCreateProject(base, t, "match", 103, "", "测试公司")).id)
        assertTrue(Api.diagramSuggest(base, t, p.id, "process").getJSONArray("items").toString().contains("机房保洁"))

        val jobs = DiagramJob.list(Api.diagramCreateJobs(base, t, p.id, listOf("org", "process"), JSONObject(), "k1"))
        assertEquals(listOf("queued", "queued"), jobs.map { it.status })
        // Repeating the request with idempotency key k1 returns the same jobs, and the quota
        // counts them only once: 2 used.
        val again = DiagramJob.list(Api.diagramCreateJobs(base, t, p.id, listOf("org", "process"), JSONObject(), "k1"))
        assertEquals(jobs.map { it.id }, again.map { it.id })
        assertEquals(2, DiagramQuota.from(Api.diagramQuota(base, t)).figUsed)

        val listed = Api.diagramJobs(base, t, 0)
        // When listed, both jobs are ready with PNG and VSDX output, and both are still unread.
        assertTrue(DiagramJob.list(listed).all { it.status == "ready" && it.hasPng && it.hasVsdx }); assertEquals(2, listed.getInt("unread"))
        val id = jobs[0].id
        assertTrue(isPng(Api.diagramPreview(base, t, id, 1))); assertTrue(isPng(Api.diagramPreview(base, t, id)))
        // Preview page 1 and the default page are PNGs; page 9 gives 404.
        assertEquals(404, code { Api.diagramPreview(base, t, id, 9) })
        assertTrue(Api.diagramFileBytes(base, t, id, "docx").isNotEmpty())

        val rev = DiagramJob.from(Api.diagramRevise(base, t, id, "加一个部门"))
        // A revision is number 1, queued, free, and carries its note, while the job read back
        // right after is ready.
        assertEquals("1 queued true 加一个部门", "${rev.revNo} ${rev.status} ${rev.freeRevision} ${rev.reviseNote}")
        assertEquals("ready", DiagramJob.from(Api.diagramJob(base, t, id)).status)
        // Marking the second job read leaves 0 unread, so the mark also covers the first job.
        assertEquals(0, Api.diagramMarkRead(base, t, jobs[1].id).getInt("unread"))

        val src = "招标文件内容".toByteArray()
        Api.uploadDiagramSource(base, t, p.id, "招标文件.pdf", tmp(src), src.size.toLong())
        // After a source upload, requesting the match project again reports hasSource.
        assertTrue(DiagramProject.from(Api.diagramCreateProject(base, t, "match", 103, "", "")).hasSource)
        Api.diagramCreateProject(base, t, "upload", 0, "自建项目", "")
        // After one upload project has been created, a further one is refused with 403.
        assertEquals(403, code { Api.diagramCreateProject(base, t, "upload", 0, "第三个", "") })
    }

    @Test fun proposalFiles() {
        val t = fresh()
        val a = "方案正文".toByteArray(); val b = byteArrayOf(1, 2, 3, 4)
        // Upload returns the stored size, and a name containing a space round-trips.
        assertEquals(a.size, Api.uploadProposalSource(base, t, 7, "方案 v1.docx", tmp(a), a.size.toLong()).getInt("size"))
        assertArrayEquals(a, Api.proposalFileBytes(base, t, 7, "方案 v1.docx"))
        Api.uploadProposalItem(base, t, 3, "业绩.pdf", tmp(b), b.size.toLong())
        assertArrayEquals(b, Api.proposalItemBytes(base, t, 3, "业绩.pdf"))
        // Item 4 has no file of that name, so the request gives 404.
        assertEquals(404, code { Api.proposalItemBytes(base, t, 4, "业绩.pdf") })
    }

    @Test fun bridgeRequest() {
        val t = fresh("物业")
        // bridgeRequest sends any method and path and returns the raw bytes, here the profile
        // JSON.
        assertTrue(String(Api.bridgeRequest(base, t, "GET", "/api/me", null, null)).contains("\"phone\":\"139"))
        val body = JSONObject().put("ids", JSONArray().put(101)).put("state", "read").toString().toByteArray()
        // A POST with a JSON body marks item 101 read and reports one update.
        val r = Api.bridgeRequest(base, t, "POST", "/api/ack", body, "application/json; charset=utf-8")
        assertEquals(1, JSONObject(String(r)).getInt("updated"))
        // An unknown path fails with the server's message as the exception text.
        assertEquals("接口不存在", fails { Api.bridgeRequest(base, t, "GET", "/api/nothing", null, null) }.message)
    }

    @Test fun unauthorized() {
        var seen: String? = null
        // The hook is replaced with a recorder and set back to null in finally, so later tests see
        // no hook.
        Api.onUnauthorized = { seen = it }
        try {
            val e = fails { Api.me(base, "bad-token") }
            // The hook receives the same detail text that the exception carries.
            assertEquals(401, e.code); assertEquals("登录已失效，请重新登录", e.message); assertEquals(e.message, seen)
            seen = null
            val up = fails { Api.uploadCompanyFile(base, "bad-token", "x", "a.txt", tmp(byteArrayOf(1)), 1) }
            // The JDK's HttpURLConnection drops a 401 body in fixed-length streaming mode: only code and hook call.
            assertEquals(401, up.code); assertTrue(seen != null)
        } finally {
            Api.onUnauthorized = null
        }
    }

    @Test fun plainTextErrorBody() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A bare server answers 500 with a plain-text body, checking that non-JSON error text
        // becomes the message.
        http.createContext("/") { ex -> ex.sendResponseHeaders(500, 4); ex.responseBody.use { it.write("boom".toByteArray()) } }
        http.start()
        try {
            // No token is sent; the status code and the raw body are what the test checks.
            val e = fails { Api.bridgeRequest("http://127.0.0.1:${http.address.port}", null, "GET", "/api/x", null, null) }
            assertEquals(500, e.code); assertEquals("boom", e.message)
        } finally { http.stop(0) }
    }
}
