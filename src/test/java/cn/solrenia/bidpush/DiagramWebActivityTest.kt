/*
 * Exercises the JavaScript bridge of DiagramWebActivity by calling the WebBridge registered as
 * "Bridge" directly, the way the page would, and reading each answer back from the last JavaScript
 * the WebView evaluated. Each call carries a fresh id, and the activity answers by evaluating
 * window.__bridgeDone(id, ok, payload), which call() parses into a flag and a JSON object. A
 * StubServer backs the network and its URL reaches the app through the bidpush.base_url system
 * property set before the activity opens; Api is also called directly to set up projects, jobs and
 * uploads. Saved downloads are captured through output streams registered on the shadow content
 * resolver at numbered MediaStore Downloads URIs.
 */
package cn.solrenia.bidpush

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.view.WindowInsets
import cn.solrenia.bidpush.stub.StubServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiagramWebActivityTest {
    private lateinit var server: StubServer
    private lateinit var act: DiagramWebActivity
    private lateinit var br: WebBridge
    private var seq = 0

    /**
     * The property is set before the activity is built; info() later reports this same URL as its
     * base.
     */
    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("bidpush.base_url", server.baseUrl)
        act = open(Intent())
        // The bridge object is taken from the shadow WebView's registered interfaces, so the tests
        // call its methods on the test thread instead of through page script.
        br = shadowOf(act.web).getJavascriptInterface("Bridge") as WebBridge
    }

    @After fun tearDown() = server.stop()

    private fun open(i: Intent) = Robolectric.buildActivity(DiagramWebActivity::class.java, i).setup().get()

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), draining the main looper before each check
     * so that posted callbacks run; it returns the first non-null value or fails with "timed out".
     */
    private fun <T : Any> waitFor(f: () -> T?): T {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); f()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    /** Makes one bridge call as the page would and reads the page's answer (ok, payload) from the WebView. */
    private fun call(f: (String) -> Unit): Pair<Boolean, JSONObject> {
        // The shared seq counter gives each call a distinct id, so waitFor accepts only the answer
        // to this call and never a script evaluated earlier.
        val id = "c" + ++seq
        f(id)
        val js = waitFor { shadowOf(act.web).lastEvaluatedJavascript?.takeIf { it.startsWith("window.__bridgeDone(\"$id\",") } }
        // Wrapping the argument text in brackets lets JSONArray parse all three arguments: index 1
        // is the ok flag and index 2 is the payload, which arrives as a JSON string and is parsed
        // a second time. For example, window.__bridgeDone("c3",true,"{}") gives true paired with
        // {}.
        val args = JSONArray("[" + js.removePrefix("window.__bridgeDone(").removeSuffix(")") + "]")
        return args.getBoolean(1) to JSONObject(args.getString(2))
    }
    /**
     * ok asserts success, printing the payload if it fails, and returns that payload; detail
     * asserts failure and returns the payload's detail message.
     */
    private fun ok(f: (String) -> Unit) = call(f).let { assertTrue(it.second.toString(), it.first); it.second }
    private fun detail(f: (String) -> Unit) = call(f).let { assertFalse(it.first); it.second.getString("detail") }
    private fun login() = ok { br.login(it, "13800000001", "secret1") }
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    /**
     * Decodes the b64 field in which byte-returning bridge calls send their data.
     */
    private fun bytesOf(o: JSONObject): ByteArray = Base64.decode(o.getString("b64"), Base64.DEFAULT)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The same seq counter keeps cache file names unique within a test.
     */
    private fun file(text: String) = File(act.cacheDir, "f" + ++seq).apply { writeText(text) }
    /**
     * Creates a notice project for match 101 on the stub, then one "org" diagram job with key k
     * plus the current seq, and returns the first job item.
     */
    private fun job(): JSONObject {
        val t = act.store.token
        val pid = Api.diagramCreateProject(server.baseUrl, t, "notice", 101, "", "").getJSONObject("project").getLong("id")
        return Api.diagramCreateJobs(server.baseUrl, t, pid, listOf("org"), JSONObject(), "k$seq").getJSONArray("items").getJSONObject(0)
    }
    /**
     * The shadow resolver numbers inserted rows from 1, so the stream registered for n receives
     * the bytes of the nth file saved to Downloads.
     */
    private fun downloadsOut(n: Int) = ByteArrayOutputStream().also {
        shadowOf(act.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/$n"), it)
    }

    @Test fun infoAndPingAnswerAtOnce() {
        // info answers before any login; loggedIn turns true after login, and base echoes the stub
        // URL.
        assertFalse(ok { br.info(it) }.getBoolean("loggedIn"))
        login()
        val info = ok { br.info(it) }
        assertTrue(info.getBoolean("loggedIn"))
        assertEquals(server.baseUrl, info.getString("base"))
        assertEquals("{}", ok { br.ping(it) }.toString())
    }

    @Test fun requestPassesGetAndPostOnlyToApiPaths() {
        login()
        // A lowercase "post" is accepted. DELETE and paths outside /api/ fail with a detail
        // message.
        val p = ok { br.request(it, "post", "/api/diagrams/projects", """{"source_kind":"notice","match_id":101}""") }
        assertEquals(101, p.getJSONObject("project").getInt("match_id"))
        assertEquals(10, ok { br.request(it, "GET", "/api/diagrams/quota", "") }.getJSONObject("figures").getInt("limit"))
        assertEquals("不支持的请求方法", detail { br.request(it, "DELETE", "/api/members/13800000009", "") })
        assertEquals("不支持的路径", detail { br.request(it, "GET", "/apk/99", "") })
    }

    @Test fun loginKeepsTheSessionAndLogoutEndsIt() {
        // A wrong password comes back as a failed call carrying the server's detail. A good login
        // stores the display name, and logout clears loggedIn.
        assertEquals("账号或密码错误", detail { br.login(it, "13800000001", "wrong") })
        login()
        assertEquals("张经理", act.store.displayName)
        ok { br.logout(it) }
        assertFalse(act.store.loggedIn)
    }

    @Test fun pickedFileUploadsAsEveryKindAndReadsBack() {
        login()
        // The shadow resolver serves this content URI with fixed bytes and a cursor giving its
        // display name and size, as a document picker result would.
        val uri = Uri.parse("content://docs/document/7")
        val bytes = "招标文件正文".toByteArray()
        shadowOf(act.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        shadowOf(act.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            setResults(arrayOf(arrayOf<Any>("招标文件.pdf", bytes.size.toLong())))
        })
        fun pick(kind: String, result: Int) = { id: String ->
            br.pickSource(id, kind)
            val req = waitFor { shadowOf(act).nextStartedActivityForResult }
            assertEquals(if (kind == "image") "image/*" else "*/*", req.intent.type)
            shadowOf(act).receiveResult(req.intent, result, Intent().setData(uri))
        }
        // A cancelled pick fails the call. A successful pick answers with the name, the size and a
        // token that later calls use to refer to the picked file.
        assertEquals("已取消选择", detail(pick("image", Activity.RESULT_CANCELED)))
        val f = ok(pick("file", Activity.RESULT_OK))
        assertEquals("招标文件.pdf", f.getString("name"))
        assertEquals(bytes.size, f.getInt("size"))
        val tok = f.getString("token")
        val pid = ok { br.request(it, "POST", "/api/diagrams/projects", """{"match_id":102}""") }.getJSONObject("project").getString("id")
        // One token feeds every upload kind; an unknown token fails with the ask-to-pick-a-file
        // detail.
        assertEquals(bytes.size, ok { br.uploadSource(it, pid, "招标文件.pdf", tok) }.getInt("size"))
        assertEquals(bytes.size, ok { br.uploadProposal(it, "9", "标书.docx", tok) }.getInt("size"))
        assertEquals(bytes.size, ok { br.uploadItemFile(it, "5", "条目.pdf", tok) }.getInt("size"))
        assertTrue(ok { br.uploadCompanyFile(it, "license", "执照.pdf", tok) }.getLong("file_id") > 0)
        assertEquals("请先选择文件", detail { br.uploadSource(it, pid, "x.pdf", "gone") })
        assertArrayEquals(bytes, bytesOf(ok { br.readPicked(it, tok) }))
        // putPicked stores bytes sent by the page under a new token, which can then be read back
        // like a picked file; empty data is refused.
        val mark = ok { br.putPicked(it, b64(byteArrayOf(1, 2, 3)), "wm.jpg") }
        assertEquals(3, mark.getInt("size"))
        assertArrayEquals(byteArrayOf(1, 2, 3), bytesOf(ok { br.readPicked(it, mark.getString("token")) }))
        assertEquals("生成的水印图是空的", detail { br.putPicked(it, "", "wm.jpg") })
    }

    @Test fun idCardFrontThatLooksLikeTheBackIsWarned() {
        login()
        // A plain red square uploaded as idcard_front gets a client_warning, while the same image
        // uploaded as idcard_back gets none.
        val red = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { red.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val tok = ok { br.putPicked(it, b64(png), "card.png") }.getString("token")
        assertTrue(ok { br.uploadCompanyFile(it, "idcard_front", "card.png", tok) }.getString("client_warning").contains("国徽面"))
        assertFalse(ok { br.uploadCompanyFile(it, "idcard_back", "card.png", tok) }.has("client_warning"))
    }

    @Test fun everyDownloadSavesTheServersBytes() {
        login()
        val t = act.store.token
        val j = job()
        val id = j.getString("id"); val no = j.getString("job_no")
        val doc = file("标书正文")
        Api.uploadProposalSource(server.baseUrl, t, 9, "标书.docx", doc, doc.length())
        Api.uploadProposalItem(server.baseUrl, t, 5, "条目.pdf", doc, doc.length())
        val fid = Api.uploadCompanyFile(server.baseUrl, t, "license", "执照.pdf", doc, doc.length()).getString("file_id")
        // Each case pairs a bridge download with the bytes it must save: diagram files are fetched
        // from the stub for comparison, and the other three files were uploaded from doc just
        // above.
        val cases = listOf(
            { br.download(id, no, "png") } to Api.diagramFileBytes(server.baseUrl, t, id.toLong(), "png"),
            { br.download(id, no, "vsdx") } to Api.diagramFileBytes(server.baseUrl, t, id.toLong(), "vsdx"),
            { br.downloadProposal("9", "标书.docx") } to doc.readBytes(),
            { br.downloadItemFile("5", "条目.pdf") } to doc.readBytes(),
            { br.downloadCompanyFile(fid, "执照.pdf") } to doc.readBytes())
        // Each download runs asynchronously, so the test waits until its capture stream has
        // received bytes.
        cases.forEachIndexed { i, (start, want) ->
            val out = downloadsOut(i + 1)
            start()
            assertArrayEquals(want, waitFor { out.toByteArray().takeIf { it.isNotEmpty() } })
        }
        // Diagram files are named from job_no plus the extension, the others keep the name they
        // were given, and the names are recorded in insert order.
        assertEquals(listOf("$no.png", "$no.vsdx", "标书.docx", "条目.pdf", "执照.pdf"),
            shadowOf(act.contentResolver).insertStatements.map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        // The last successful save raises a dialog with the Download path; an unknown company file
        // id ends in a failure toast instead.
        assertEquals("文件已保存到：Download/执照.pdf", waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }?.takeIf { it.contains("执照") } })
        br.downloadCompanyFile("424242", "无.pdf")
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "保存失败：文件不存在" } }
    }

    @Test fun imageDataTableImageAndCompanyFileDataCarryTheBytes() {
        login()
        val t = act.store.token
        val id = job().getLong("id")
        // A blank page argument returns the same bytes as Api.diagramPreview, and page 2 does not
        // exist for this job.
        assertArrayEquals(Api.diagramPreview(server.baseUrl, t, id), bytesOf(ok { br.imageData(it, "$id", " ") }))
        assertEquals("没有第2页", detail { br.imageData(it, "$id", "2") })
        // The stub's table image decodes to a bitmap 360 pixels tall; native graphics mode is what
        // lets BitmapFactory decode real pixels here.
        val table = bytesOf(ok { br.tableImage(it, "101", "t101_score_1.png") })
        assertEquals(360, BitmapFactory.decodeByteArray(table, 0, table.size).height)
        val doc = file("营业执照扫描件")
        val fid = Api.uploadCompanyFile(server.baseUrl, t, "license", "执照.pdf", doc, doc.length()).getLong("file_id")
        assertArrayEquals(doc.readBytes(), bytesOf(ok { br.companyFileData(it, "$fid") }))
        assertEquals("文件不存在", detail { br.companyFileData(it, "424242") })
    }

    @Test fun saveImageKeepsThePagesBytesInDownloads() {
        // saveImage works without a login. It writes the page's bytes to Downloads row 1, names
        // the file watermark.jpg when the given name is blank, and sets RELATIVE_PATH to Download.
        val out = downloadsOut(1)
        ok { br.saveImage(it, b64(byteArrayOf(9, 8, 7)), " ") }
        assertArrayEquals(byteArrayOf(9, 8, 7), out.toByteArray())
        assertEquals("watermark.jpg", shadowOf(act.contentResolver).insertStatements[0].contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Download", shadowOf(act.contentResolver).insertStatements[0].contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("文件已保存到：Download/watermark.jpg", shadowOf(waitFor { ShadowAlertDialog.getLatestAlertDialog() }).message)
        assertEquals("图片是空的", detail { br.saveImage(it, "", "a.jpg") })
    }

    @Test fun dialAndOpenExternalStartIntentsOnlyForUsableInput() {
        // dial strips spaces, brackets and dashes but keeps the leading plus, and openExternal
        // trims the https link; javascript: and file: links and a dial string without digits start
        // nothing.
        br.dial("+86 (27) 8888-0101"); idle()
        shadowOf(act).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+862788880101", it.dataString) }
        br.openExternal(" https://ggzy.example.cn/notice/101 "); idle()
        shadowOf(act).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://ggzy.example.cn/notice/101", it.dataString) }
        br.openExternal("javascript:alert(1)"); br.openExternal("file:///sdcard/a.pdf"); br.dial("无号码"); idle()
        assertNull(shadowOf(act).nextStartedActivity)
    }

    @Test fun orientChromeToastAndBackActOnTheScreen() {
        // The test drains the looper after each call before checking the screen. Orientation maps
        // landscape, portrait and auto to sensor landscape, portrait and unspecified; chrome "0"
        // hides the status bar and "1" shows it; back finishes the activity.
        br.orient("landscape"); idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.requestedOrientation)
        br.orient("portrait"); idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.requestedOrientation)
        br.orient("auto"); idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.requestedOrientation)
        br.chrome("0"); idle()
        assertFalse(act.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        br.chrome("1"); idle()
        assertTrue(act.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        br.toast("已复制"); idle()
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
        br.back(); idle()
        assertTrue(act.isFinishing)
    }

    @Test fun notificationOpensTheJobPageAndDetailButtonTheNoticePage() {
        val app = RuntimeEnvironment.getApplication()
        // A ready diagram notification for job 77 opens diagram.html with job=77, and the bundled
        // page text contains the __bridgeDone handler.
        Notifier.ensureChannels(app)
        Notifier.notifyDiagram(app, DiagramJob.from(JSONObject().put("id", 77).put("status", "ready").put("project_title", "江城")))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val page = open(shadowOf(n.contentIntent).savedIntent)
        assertEquals("file:///android_asset/diagram.html?job=77", shadowOf(page.web).lastLoadedUrl)
        assertTrue(ok { br.asset(it, "diagram.html") }.getString("text").contains("window.__bridgeDone"))
        val item = JSONObject().put("match_id", 101).put("name", "江城大学2025年物业管理服务采购项目")
        // The raw item is passed under the literal item_raw key; the diagram button then opens
        // diagram.html with match=101.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, Intent().putExtra("item_raw", item.toString())).setup().get()
        detail.findViewById<View>(R.id.btnDiagram).performClick()
        val notice = open(shadowOf(detail).nextStartedActivity)
        assertEquals("file:///android_asset/diagram.html?match=101", shadowOf(notice.web).lastLoadedUrl)
    }
}
