package cn.solrenia.bidpush

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import java.io.File

class DiagramWebActivity : Activity() {
    lateinit var web: WebView
    val store: Store by lazy { Store(this) }
    val picked = HashMap<String, Uri>()
    fun pickFile(id: String, kind: String) {}
    fun stagePicked(token: String): Pair<File, Long> = TODO()
    fun downloadFile(jobId: Long, jobNo: String, kind: String) {}
    fun downloadProposalFile(jobId: Long, name: String) {}
    fun downloadItemFile(itemId: Long, name: String) {}
    fun downloadCompanyFile(fileId: Long, name: String) {}
    fun saveIntoDownloads(name: String, mime: String, bytes: ByteArray): Boolean = false
    fun showSaved(ok: Boolean) {}
    fun toast(msg: String) {}
    fun setOrientation(mode: String) {}
    fun setChrome(visible: Boolean) {}
}
