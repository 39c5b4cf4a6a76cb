/*
 * Records diagnostic warnings and errors as one JSON object per line in a file under the app's
 * files directory, and uploads them in order when asked. The public calls e, w and flush only
 * enqueue work on a single daemon thread, so appends, trims and uploads never interleave; if the
 * executor refuses a task, it runs on the caller's thread instead. init must run first: until then
 * logFile returns null and every write or flush silently does nothing. A cached line count decides
 * when to trim, and an upload removes only the leading run of lines that succeeded.
 */
package cn.solrenia.bidpush

import android.content.Context
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// App 端诊断日志：filesDir 下自维护 log.jsonl（JSONL），单线程串行读改写。
// 柔性上限 MAX_LINES 行，超了整文件扫一遍截尾，只保留最新的 MAX_LINES 条。
// 每条 = {"lvl","evt","msg","data","client_ts","app_version_code","app_version_name"}。
// 上传：flush() 由调用方显式传入 baseUrl 与 token，从头逐条上传，成功的从本地删掉，失败的留着下次再传。
// 任何环节都绝不影响 push 主流程：落盘/解析/上传失败一律吞掉，不 rethrow、不回调。
object AppLog {

    private const val FILE_NAME = "log.jsonl"
    private const val MAX_LINES = 200      // 柔性：超了再扫一遍截尾（不实时裁剪，省 IO）
    private const val MAX_SEND_PER_FLUSH = 20  // 一次 flush 最多串行传这么多条，防文件极大时拖死worker
    private const val FLUSH_TIMEOUT_MS = 5000  // 单条上传超时(ms)

    // 单线程串行：保证读改写不撞、写入不丢。写入与上传都把真正工作 post 进这个线程。
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "applog-io").apply { isDaemon = true } }

    @Volatile private var appCtx: Context? = null
    /**
     * Stamped into every record; stays 0 and "" if init was never called.
     */
    @Volatile private var versionCode: Int = 0
    @Volatile private var versionName: String = ""
    // 当前文件行数缓存，避免每次写都全读（首次写入时初始化）。-1=未初始化。
    @Volatile private var lineCount: Int = -1

    fun init(ctx: Context, versionCode: Int, versionName: String) {
        // Keeps the application context rather than the caller's, falling back to ctx itself only
        // when that is null.
        this.appCtx = ctx.applicationContext ?: ctx
        this.versionCode = versionCode
        this.versionName = versionName
    }

    /**
     * e and w differ only in the level string written to "lvl".
     */
    fun e(evt: String, msg: String, data: Map<String, Any> = emptyMap()) =
        write("ERROR", evt, msg, data)

    fun w(evt: String, msg: String, data: Map<String, Any> = emptyMap()) =
        write("WARN", evt, msg, data)

    private fun write(lvl: String, evt: String, msg: String, data: Map<String, Any>) {
        post { appendLine(lvl, evt, msg, data) }
    }

    /**
     * baseUrl and token are captured now; because the executor runs tasks in order, the upload
     * sees every record queued before this call.
     */
    fun flush(baseUrl: String, token: String) {
        post { doFlush(baseUrl, token) }
    }

    /**
     * 从异常抽 err（类名）+（若 ApiException）code/path/method + 异常 message，装进 data。
     */
    fun errData(e: Throwable): Map<String, Any> {
        // Example: an ApiException with a code, path and method but a blank message yields err,
        // code, path and method, with no detail key.
        val m = LinkedHashMap<String, Any>()
        m["err"] = e.javaClass.simpleName
        if (e is ApiException) {
            m["code"] = e.code
            e.path?.let { m["path"] = it }     // 排查线索：请求路径
            e.method?.let { m["method"] = it } // 请求方法
        }
        // 错误细节：异常 message，非空白才记
        val d = e.message
        if (!d.isNullOrBlank()) m["detail"] = d
        return m
    }

    // ---- 内部（均在 io 线程） ----------------------------------------

    private fun doFlush(baseUrl: String, token: String) {
        // baseUrl 由调用方显式传入
        if (baseUrl.isBlank()) return
        val f = logFile() ?: return
        // The whole file is read even though at most MAX_SEND_PER_FLUSH lines are sent.
        val lines = readLines(f)
        if (lines.isEmpty()) return

        // 最多传 MAX_SEND_PER_FLUSH 条，从头逐条传；成功的从前面挨着删，失败的停下（下次继续）
        val limit = if (lines.size < MAX_SEND_PER_FLUSH) lines.size else MAX_SEND_PER_FLUSH
        var sent = 0
        for (i in 0 until limit) {
            val ok = sendOne(baseUrl, token, lines[i])
            if (!ok) break
            sent++
        }
        // If the very first upload fails, sent stays 0 and the file is left untouched.
        if (sent > 0) {
            // 删掉已传成功的前 sent 条，重写文件
            writeLines(f, lines.subList(sent, lines.size))
        }
    }

    // 上传一条；Api.appLog 返回 true 才算成功（删本地），任何网络/解析异常都当成失败（留着下次传）
    private fun sendOne(baseUrl: String, token: String, line: String): Boolean = try {
        // A line that is not valid JSON throws here and counts as a failed upload.
        val obj = JSONObject(line)
        Api.appLog(baseUrl, token, obj, FLUSH_TIMEOUT_MS)
    } catch (_: Throwable) {
        false // 失败别重试：留着下次 flush 再传
    }

    private fun appendLine(lvl: String, evt: String, msg: String, data: Map<String, Any>) {
        val f = logFile() ?: return
        try {
            // 首次：读文件算行数；之后用缓存（写入后自增）
            if (lineCount < 0) lineCount = countLines(f)
            val obj = JSONObject()
            obj.put("lvl", lvl)
            obj.put("evt", evt)
            obj.put("msg", msg)
            obj.put("data", toJson(data))
            obj.put("client_ts", stamp())
            obj.put("app_version_code", versionCode)
            obj.put("app_version_name", versionName)
            // appendText opens, appends and closes the file for each record.
            f.appendText(obj.toString() + "\n", Charsets.UTF_8)
            lineCount++
            // 柔性上限：超了扫一遍，重写文件保留新 MAX_LINES 条（单线程串行，不与 flush 并发）
            if (lineCount > MAX_LINES) trim(f)
        } catch (_: Throwable) {
            // 落盘失败一律吞掉：不阻塞、不影响推送主流程
        }
    }

    // 扫一遍，只留最后 MAX_LINES 条，重写文件
    private fun trim(f: File) {
        val all = readLines(f)
        // A stale cache can trigger trim while the file is still within the limit; then only the
        // cache is corrected.
        if (all.size <= MAX_LINES) { lineCount = all.size; return }
        val keep = all.subList(all.size - MAX_LINES, all.size)
        // writeLines also resets lineCount to MAX_LINES.
        writeLines(f, keep)
    }

    private fun logFile(): File? {
        val c = appCtx ?: return null
        return try { File(c.filesDir, FILE_NAME) } catch (_: Throwable) { null }
    }

    private fun readLines(f: File): MutableList<String> {
        val out = ArrayList<String>()
        // A missing file yields an empty list, and blank lines are dropped, so any rewrite leaves
        // the file without blank lines.
        if (!f.isFile) return out
        try {
            BufferedReader(InputStreamReader(FileInputStream(f), Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { br ->
                var s = br.readLine()
                while (s != null) {
                    if (s.isNotBlank()) out.add(s)   // 容错：跳过空白行
                    s = br.readLine()
                }
            }
        } catch (_: Throwable) {
            return mutableListOf() // 读失败返回空列表
        }
        return out
    }

    private fun writeLines(f: File, lines: List<String>) {
        try {
            // The temporary file sits in the same directory as the log, so the rename stays within
            // one directory.
            val tmp = File(f.parentFile, FILE_NAME + ".tmp")
            writeEach(tmp, lines)
            // 重写用临时文件 + rename，避免半写损坏原文件
            if (!tmp.renameTo(f)) {
                writeEach(f, lines)
                tmp.delete()
            }
            // The cache is updated only when no write threw.
            lineCount = lines.size
        } catch (_: Throwable) {
            // 吞掉
        }
    }

    private fun writeEach(f: File, lines: List<String>) {
        BufferedWriter(OutputStreamWriter(FileOutputStream(f), Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { w ->
            for (l in lines) { w.write(l); w.write("\n") }
        }
    }

    private fun countLines(f: File): Int {
        // A missing or unreadable file counts as 0 lines.
        return try {
            var n = 0
            BufferedReader(InputStreamReader(FileInputStream(f), Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { br ->
                while (br.readLine() != null) n++
            }
            n
        } catch (_: Throwable) { 0 }
    }

    private fun toJson(data: Map<String, Any>): JSONObject {
        val o = JSONObject()
        // Each key is put on its own, so one bad value drops only that key.
        for ((k, v) in data) {
            try {
                o.put(k, jsonSafe(v))
            } catch (_: Throwable) {
                // 单个 value 放不进去就跳过，不影响整条
            }
        }
        return o
    }

    // 只接受 JSONObject 支持的原子/容器，其余一律转 String（防 put 抛异常）
    private fun jsonSafe(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is String, is Number, is Boolean, is JSONObject, is org.json.JSONArray -> v
        else -> v.toString()
    }

    private fun stamp(): String = try {
        // Uses the device's default time zone, and the string carries no zone; an empty string is
        // stored if formatting fails.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    } catch (_: Throwable) { "" }

    private fun post(block: () -> Unit) {
        // Catching inside the Runnable keeps an exception from ending the worker thread.
        val r = Runnable { try { block() } catch (_: Throwable) { } }
        // execute throws when the executor refuses the task; the same wrapped block then runs
        // synchronously on the caller.
        try { io.execute(r) } catch (_: Throwable) {
            // 线程池拒绝：就地同步执行，绝不抛到主流程
            try { r.run() } catch (_: Throwable) { }
        }
    }
}
