/*
 * Hosts a WebView that loads the bundled diagram page and registers a WebBridge under the
 * JavaScript name Bridge; the start route comes from intent extras. The page calls back into the
 * public methods here. pickFile opens the system picker, and onActivityResult answers the page
 * through bridge.done with a token, a name and a size. stagePicked later copies the content for
 * that token into a cache file. The download helpers fetch bytes on worker threads and save them
 * into Downloads. They report through showSaved, which reads the savedAt and saveError fields
 * those threads set.
 */
package cn.solrenia.bidpush

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.view.WindowInsets
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.Toast
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

/**
 * 制图网页：assets/diagram.html 经 WebBridge（页面里叫 Bridge）调用原生。
 * 路由取自 extras：diagram_job_id → ?job=，diagram_match_id → ?match=，diagram_page → ?page=。
 */
class DiagramWebActivity : Activity() {
    lateinit var web: WebView
    val store: Store by lazy { Store(this) }
    // 已选文件：token → Uri
    val picked = HashMap<String, Uri>()
    private lateinit var bridge: WebBridge
    // 正在等选择器结果的回调 id
    private var pickId = ""
    // 最近一次保存的位置 / 失败原因，供 showSaved 提示
    @Volatile private var savedAt = ""
    @Volatile private var saveError = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.diagram_title)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        bridge = WebBridge(this)
        // The interface is registered before loadUrl, so Bridge already exists when the page's
        // scripts run.
        web.addJavascriptInterface(bridge, "Bridge")
        setContentView(web)
        val job = intent.getLongExtra("diagram_job_id", 0L)
        val match = intent.getLongExtra("diagram_match_id", 0L)
        val page = intent.getStringExtra("diagram_page") ?: ""
        // Only one route is used, checked in the order job, match, page. For example, job 5 with
        // match 9 gives ?job=5. Ids of 0 or less count as absent, and the page name is
        // URL-encoded.
        val query = when {
            job > 0 -> "?job=$job"
            match > 0 -> "?match=$match"
            page.isNotEmpty() -> "?page=" + Uri.encode(page)
            else -> ""
        }
        web.loadUrl("file:///android_asset/diagram.html$query")
    }

    // 系统选择器：kind 为 image 时只选图片
    fun pickFile(id: String, kind: String) {
        // Keeps the callback id so onActivityResult can answer the page; a single pending pick is
        // tracked at a time.
        pickId = id
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (kind == "image") "image/*" else "*/*"), REQ_PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for any other request code go to the default handler.
        if (requestCode != REQ_PICK) return super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, or a result with no Uri, is reported to the page as a failure with a
        // localized detail.
        if (resultCode != RESULT_OK || uri == null) {
            bridge.done(pickId, false, JSONObject().put("detail", getString(R.string.diagram_cancel)).toString())
            return
        }
        // The token is "p" plus a nanosecond timestamp. The page holds on to it and later passes
        // it to stagePicked, which looks up the Uri in picked.
        val token = "p" + System.nanoTime()
        picked[token] = uri
        // The name falls back to the Uri's last path segment, then to the token. The size stays -1
        // when the provider has no SIZE column or returns null for it.
        var name = uri.lastPathSegment ?: token
        var size = -1L
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val s = c.getColumnIndex(OpenableColumns.SIZE)
                if (n >= 0 && !c.isNull(n)) name = c.getString(n)
                if (s >= 0 && !c.isNull(s)) size = c.getLong(s)
            }
        }
        bridge.done(pickId, true, JSONObject().put("token", token).put("name", name).put("size", size).toString())
    }

    // 把已选内容复制成缓存文件，返回文件与大小
    fun stagePicked(token: String): Pair<File, Long> {
        // An unknown token throws with a localized message, which reaches the caller.
        val uri = picked[token] ?: throw IllegalStateException(getString(R.string.diagram_pick_source))
        val f = File(cacheDir, "up_" + System.nanoTime())
        val input = contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.use { i -> f.outputStream().use { i.copyTo(it) } }
        // The length is read from the written file, so it is exact even when the picker reported a
        // size of -1.
        return Pair(f, f.length())
    }

    /**
     * The saved name is jobNo plus kind as its extension; for example, A1 with docx gives A1.docx,
     * and that extension also picks the MIME type.
     */
    fun downloadFile(jobId: Long, jobNo: String, kind: String) =
        download("$jobNo.$kind") { Api.diagramFileBytes(store.baseUrl, store.token, jobId, kind) }

    fun downloadProposalFile(jobId: Long, name: String) =
        download(name) { Api.proposalFileBytes(store.baseUrl, store.token, jobId, name) }

    fun downloadItemFile(itemId: Long, name: String) =
        download(name) { Api.proposalItemBytes(store.baseUrl, store.token, itemId, name) }

    /**
     * companyFileBytes needs only the id; the name is used only for the saved file and its MIME
     * type.
     */
    fun downloadCompanyFile(fileId: Long, name: String) =
        download(name) { Api.companyFileBytes(store.baseUrl, store.token, fileId) }

    // 后台取字节并存进"下载"，完成后提示
    private fun download(name: String, fetch: () -> ByteArray) {
        toast(getString(R.string.diagram_download_started))
        Thread {
            val ok = try {
                // The MIME type comes from the text after the last dot. A name with no dot gives
                // an empty extension, which falls back to application/octet-stream.
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', ""))
                // fetch runs on this worker thread, which keeps network calls off the UI thread.
                saveIntoDownloads(name, type ?: "application/octet-stream", fetch())
            } catch (e: Exception) {
                // Fetch failures set saveError here; failures while saving are caught inside
                // saveIntoDownloads.
                saveError = e.message ?: e.javaClass.simpleName
                false
            }
            showSaved(ok)
        }.start()
    }

    // API 29+ 经 MediaStore.Downloads；更早的系统直接写公共下载目录
    fun saveIntoDownloads(name: String, mime: String, bytes: ByteArray): Boolean = try {
        // On Q and later, a MediaStore Downloads row is inserted with a relative path and the
        // bytes are written through its stream. A null row or a null stream becomes a
        // FileNotFoundException, caught below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw FileNotFoundException(name)
            val out = contentResolver.openOutputStream(uri) ?: throw FileNotFoundException(uri.toString())
            out.use { it.write(bytes) }
            savedAt = Environment.DIRECTORY_DOWNLOADS + "/" + name
        } else {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Older systems write straight into the public Downloads folder, creating it if
            // needed; writeBytes replaces any existing file with the same name.
            dir.mkdirs()
            val f = File(dir, name)
            f.writeBytes(bytes)
            savedAt = f.absolutePath
        }
        true
    } catch (e: Exception) {
        saveError = e.message ?: e.javaClass.simpleName
        false
    }

    fun showSaved(ok: Boolean) {
        // Both fields are read before posting to the UI thread, so the message shows the values as
        // they were when this result was reported.
        val where = savedAt
        val why = saveError
        runOnUiThread {
            // Nothing is shown once the activity is finishing.
            if (isFinishing) return@runOnUiThread
            if (ok) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.diagram_saved_title)
                    .setMessage(getString(R.string.diagram_saved_path_fmt, where))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            } else {
                Toast.makeText(this, getString(R.string.diagram_save_failed_fmt, why), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun toast(msg: String) {
        runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }

    fun setOrientation(mode: String) {
        runOnUiThread {
            // Any mode other than landscape or portrait sets the orientation back to unspecified.
            requestedOrientation = when (mode) {
                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    fun setChrome(visible: Boolean) {
        runOnUiThread {
            // Android R and later use the insets controller for the system bars. Older versions
            // set the legacy visibility flags, where immersive sticky lets a swipe show the bars
            // only briefly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val c = window.insetsController
                if (visible) c?.show(WindowInsets.Type.systemBars()) else c?.hide(WindowInsets.Type.systemBars())
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = if (visible) View.SYSTEM_UI_FLAG_VISIBLE else
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }

    companion object {
        private const val REQ_PICK = 41
    }
}
