/*
 * Exposes JavaScript-callable methods that let the page in the activity's WebView read login
 * state, send /api requests using the stored base URL and token, pick, stage, upload and download
 * files, and trigger device actions. Calls that return a result go through work, which runs the
 * body on a new thread, or call done directly. done posts window.__bridgeDone(id, ok, payload) on
 * the main looper. Natively picked or generated files are referred to by token: act.picked maps a
 * token to a Uri, and stagePicked turns it back into a pair whose first part is a File. A 401
 * ApiException makes the page reload shortly after the error is reported.
 */
package cn.solrenia.bidpush

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * 页面与原生之间的桥：网页通过 @JavascriptInterface 调用，
 * 异步结果经 window.__bridgeDone(id, ok, payload) 回传给页面。
 */
class WebBridge(private val act: DiagramWebActivity) {

    /**
     * Main-looper handler; WebView calls and activity UI actions are posted through it, because
     * JavascriptInterface methods run on a WebView background thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    // 在主线程回调页面；act 已在结束中就丢弃
    internal fun done(id: String, ok: Boolean, payload: String) {
        // A blank id gets no callback at all.
        if (id.isBlank()) return
        // Both id and payload are quoted as JSON string literals, so quotes or newlines cannot
        // break the script. The page receives the payload as a string to parse; e.g. id "a1", ok
        // true, payload {} gives window.__bridgeDone("a1",true,"{}").
        val js = "window.__bridgeDone(" + JSONObject.quote(id) + "," + ok + "," +
                JSONObject.quote(payload) + ")"
        // isFinishing is checked inside the posted block because the activity may start finishing
        // between the post and its run.
        ui.post { if (!act.isFinishing) act.web.evaluateJavascript(js, null) }
    }

    // 后台线程执行，失败时把异常信息作为 detail 回传
    private fun work(id: String, block: () -> JSONObject) {
        // Each call gets its own unpooled thread, so replies can arrive in any order and are
        // matched only by id.
        Thread {
            try {
                done(id, true, block().toString())
            } catch (e: Exception) {
                // Failure payload is {"detail": message}, falling back to the exception's simple
                // class name when the message is null.
                done(id, false, JSONObject().put("detail", e.message ?: e.javaClass.simpleName).toString())
                // 401：稍后重新加载页面
                if (e is ApiException && e.code == 401) ui.postDelayed({
                    // The reload is posted after the failure callback on the same handler, so the
                    // page receives its error first.
                    if (!act.isFinishing) act.web.reload()
                }, 300)
            }
        }.start()
    }

    private fun err(e: Exception): String = e.message ?: e.javaClass.simpleName

    @JavascriptInterface
    fun info(id: String) {
        // Replies synchronously on the calling thread; canLogout is always true.
        done(id, true, JSONObject()
            .put("loggedIn", act.store.loggedIn)
            .put("canLogout", true)
            .put("base", act.store.baseUrl)
            .toString())
    }

    /**
     * 从 APK assets 读取文本资源返回给页面；name 只允许字母、数字、下划线、点和横线。
     */
    @JavascriptInterface
    fun asset(id: String, name: String) {
        work(id) {
            // The pattern excludes '/', so only top-level asset names can be opened.
            require(name.matches(Regex("[A-Za-z0-9_.-]+"))) { "不支持的资源名" }
            // Reads the whole asset as UTF-8 text; use closes the stream even if reading fails.
            val text = act.assets.open(name).bufferedReader().use { it.readText() }
            JSONObject().put("text", text)
        }
    }

    // 代发 /api 请求：method 只认 GET/POST，path 必须以 /api/ 开头；地址与 token 取自原生存储。
    // 响应为空回空对象，非 JSON 时原文放在 __text。
    @JavascriptInterface
    fun request(id: String, method: String, path: String, body: String) {
        work(id) {
            // Case-insensitive, so "get" is accepted as GET.
            val verb = method.uppercase()
            if (verb != "GET" && verb != "POST") throw IllegalArgumentException("不支持的请求方法")
            if (!path.startsWith("/api/")) throw IllegalArgumentException("不支持的路径")
            // A blank body sends neither a payload nor a content type; otherwise the body is sent
            // as UTF-8 JSON.
            val payload = if (body.isBlank()) null else body.toByteArray()
            val mime = if (payload != null) "application/json; charset=utf-8" else null
            val resp = Api.bridgeRequest(act.store.baseUrl, act.store.token, verb, path, payload, mime)
            val text = String(resp, Charsets.UTF_8)
            // A reply that is not a JSON object, e.g. "[1,2]", comes back as {"__text":"[1,2]"}.
            if (text.isBlank()) JSONObject() else try {
                JSONObject(text)
            } catch (_: Exception) {
                JSONObject().put("__text", text)
            }
        }
    }

    // 登录成功后保存 token 与显示名，并上传积压日志
    @JavascriptInterface
    fun login(id: String, user: String, pass: String) {
        work(id) {
            val store = act.store
            val res = Api.login(store.baseUrl, user, pass)
            // optString stores fields missing from the response as empty strings rather than
            // failing.
            store.token = res.optString("token")
            store.displayName = res.optString("display_name")
            // Pending logs are flushed with the new token before the page hears that login
            // succeeded.
            AppLog.flush(store.baseUrl, store.token)
            JSONObject()
        }
    }

    @JavascriptInterface
    fun logout(id: String) {
        work(id) {
            act.store.clearLogin()
            JSONObject()
        }
    }

    // 由原生拉起文件选择器
    @JavascriptInterface
    fun pickSource(id: String, kind: String) {
        // No reply is sent from here; the id is handed to pickFile on the main thread.
        ui.post { act.pickFile(id, kind) }
    }

    // 上传已选文件：按 token 取出本机文件，由原生带登录 token 上传
    @JavascriptInterface
    fun uploadSource(id: String, projectId: String, name: String, fileToken: String) {
        work(id) {
            // Resolves the token to the staged file pair; both parts are passed to the upload.
            val sp = act.stagePicked(fileToken)
            val s = act.store
            // A non-numeric projectId throws NumberFormatException, which work reports as a
            // failure.
            Api.uploadDiagramSource(s.baseUrl, s.token, projectId.toLong(), name, sp.first, sp.second)
        }
    }

    @JavascriptInterface
    fun uploadProposal(id: String, jobId: String, name: String, fileToken: String) {
        work(id) {
            val sp = act.stagePicked(fileToken)
            val s = act.store
            Api.uploadProposalSource(s.baseUrl, s.token, jobId.toLong(), name, sp.first, sp.second)
        }
    }

    @JavascriptInterface
    fun uploadItemFile(id: String, itemId: String, name: String, fileToken: String) {
        work(id) {
            val sp = act.stagePicked(fileToken)
            val s = act.store
            Api.uploadProposalItem(s.baseUrl, s.token, itemId.toLong(), name, sp.first, sp.second)
        }
    }

    // 上传到公司库；身份证正反面放反时附带 client_warning
    @JavascriptInterface
    fun uploadCompanyFile(id: String, category: String, name: String, fileToken: String) {
        work(id) {
            val sp = act.stagePicked(fileToken)
            val s = act.store
            val res = Api.uploadCompanyFile(s.baseUrl, s.token, category, name, sp.first, sp.second)
            // Runs only after the upload has succeeded, so a warning never blocks it; it only adds
            // client_warning to the server reply.
            val warn = idSideWarning(sp.first, category)
            if (warn.isNotEmpty()) res.put("client_warning", warn)
            res
        }
    }

    // 读本机已选文件，以 b64 返回
    @JavascriptInterface
    fun readPicked(id: String, fileToken: String) {
        work(id) {
            val sp = act.stagePicked(fileToken)
            // Loads the whole file into memory; NO_WRAP keeps the base64 free of line breaks.
            val b = sp.first.readBytes()
            JSONObject().put("b64", android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP))
        }
    }

    // 把前端生成的图片字节写入缓存文件并登记为已选文件，返回其 token
    @JavascriptInterface
    fun putPicked(id: String, b64: String, name: String) {
        work(id) {
            // Malformed base64 throws IllegalArgumentException, which work reports as a failure.
            val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
            if (bytes.isEmpty()) throw IllegalStateException("生成的水印图是空的")
            val f = java.io.File(act.cacheDir, "wm_${System.nanoTime()}.jpg")
            f.writeBytes(bytes)
            // Registering the token in act.picked lets later stagePicked calls resolve it like a
            // native pick.
            val tok = "w" + System.nanoTime()
            act.picked[tok] = android.net.Uri.fromFile(f)
            JSONObject().put("token", tok).put("name", name).put("size", f.length())
        }
    }

    // 取公司库中已存文件的字节，以 b64 返回
    @JavascriptInterface
    fun companyFileData(id: String, fileId: String) {
        work(id) {
            val s = act.store
            val b = Api.companyFileBytes(s.baseUrl, s.token, fileId.toLong())
            // An empty body is treated as a missing file and reported with the localized message.
            if (b.isEmpty()) throw IllegalStateException(act.getString(R.string.diagram_no_file))
            JSONObject().put("b64", android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP))
        }
    }

    // 前端传来的图片字节（b64）写进系统"下载"目录，并提示保存位置
    @JavascriptInterface
    fun saveImage(id: String, b64: String, name: String) {
        work(id) {
            val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
            if (bytes.isEmpty()) throw IllegalStateException("图片是空的")
            // A blank or whitespace-only name falls back to watermark.jpg; the MIME type is always
            // image/jpeg whatever the name.
            val fname = name.trim().ifEmpty { "watermark.jpg" }
            val ok = act.saveIntoDownloads(fname, "image/jpeg", bytes)
            act.showSaved(ok)
            JSONObject().put("ok", ok)
        }
    }

    // 身份证正反面校验：人脸检测 + 上半部红色像素占比。仅 idcard_front/back 做，
    // 其它 category 直接不查。返回 "" 表示无警告；非空即"明显放反了"的提示。
    private fun idSideWarning(file: java.io.File, category: String): String {
        // Categories other than the two ID sides return before any decoding.
        val isFront = when (category) { "idcard_front" -> true; "idcard_back" -> false; else -> return "" }
        // A file that cannot be decoded, or decodes to null, produces no warning.
        val bmp: android.graphics.Bitmap = try {
            val opts = android.graphics.BitmapFactory.Options().apply { inPreferredConfig = android.graphics.Bitmap.Config.RGB_565 }
            android.graphics.BitmapFactory.decodeFile(file.absolutePath, opts)
        } catch (e: Exception) { null } ?: return ""
        try {
            val hasFace = hasFace(bmp)
            val red = redRatio(bmp)
            // Example: a front upload with no face and a red ratio of 0.08 warns that it looks
            // like the emblem side, while 0.03 gives nothing. A back upload warns only when a face
            // is found, and a front with a face never warns.
            return if (isFront && !hasFace && red >= 0.05) {
                // 无人脸且红色占比高：像是国徽面
                "这张看起来是国徽面，请在人像面窗口上传有照片的那一面。"
            } else if (!isFront && hasFace) {
                "这张看起来是人像面，请在国徽面窗口上传带国徽的那一面。"
            } else ""
        } catch (e: Exception) {
            return ""
        } finally {
            // The decoded bitmap is recycled on every path, including exceptions.
            bmp.recycle()
        }
    }

    private fun hasFace(src: android.graphics.Bitmap): Boolean {
        // Images smaller than 60 px in either dimension count as having no face.
        if (src.width < 60 || src.height < 60) return false
        // FaceDetector is given an RGB_565 copy. The copy is recycled only when it is a separate
        // object, because the caller recycles src.
        val copy = try { src.copy(android.graphics.Bitmap.Config.RGB_565, false) } catch (e: Exception) { null } ?: return false
        return try {
            // Looks for at most one face, and any hit counts; detector errors mean no face.
            val fd = android.media.FaceDetector(copy.width, copy.height, 1)
            fd.findFaces(copy, arrayOfNulls<android.media.FaceDetector.Face>(1)) > 0
        } catch (e: Exception) { false } finally {
            if (copy !== src) copy.recycle()
        }
    }

    // 上半部红色（R 高、G/B 低）像素占比
    private fun redRatio(bmp: android.graphics.Bitmap): Double {
        val w = bmp.width; val h = bmp.height
        // The same stride is used for rows and columns; e.g. 1000x600 gives step 5, 60 rows of the
        // top 300 and 200 columns each, 12000 samples.
        val step = maxOf(1, w / 200)
        var redCount = 0; var total = 0
        var y = 0
        while (y < h / 2) {
            var x = 0
            while (x < w) {
                val p = bmp.getPixel(x, y)
                val pr = android.graphics.Color.red(p); val pg = android.graphics.Color.green(p); val pb = android.graphics.Color.blue(p)
                // A pixel is red when R > 140 and R exceeds both G and B by more than 35%; e.g.
                // (200,140,100) counts since 200 > 189, but (180,120,90) does not.
                total++
                if (pr > 140 && pr > pg * 1.35 && pr > pb * 1.35) redCount++
                x += step
            }
            y += step
        }
        // An image under two pixels tall samples nothing and yields 0.0.
        return if (total == 0) 0.0 else redCount.toDouble() / total.toDouble()
    }

    // 取预览图字节：v 为空则不指定页
    @JavascriptInterface
    fun imageData(id: String, jobId: String, v: String) {
        work(id) {
            // A blank v and a non-numeric v both become null, so both request the default page.
            val page = v.trim().let { if (it.isEmpty()) null else it.toIntOrNull() }
            val b = Api.diagramPreview(act.store.baseUrl, act.store.token, jobId.toLong(), page)
            JSONObject().put("b64", android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP))
        }
    }

    // 按 matchId 与名称取表格图字节
    @JavascriptInterface
    fun tableImage(id: String, matchId: String, name: String) {
        work(id) {
            val b = Api.tableImage(act.store.baseUrl, act.store.token, matchId.toLong(), name)
            JSONObject().put("b64", android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP))
        }
    }

    // 连通性探测，直接回空对象
    @JavascriptInterface
    fun ping(id: String) {
        // Replies immediately on the calling thread without going through work.
        done(id, true, JSONObject().toString())
    }

    // 下载交给原生处理
    @JavascriptInterface
    fun download(jobId: String, jobNo: String, kind: String) {
        // Download calls carry no id and get no callback; the activity handles them on the main
        // thread.
        ui.post { act.downloadFile(jobId.toLong(), jobNo, kind) }
    }

    @JavascriptInterface
    fun downloadItemFile(itemId: String, name: String) {
        ui.post { act.downloadItemFile(itemId.toLong(), name) }
    }

    @JavascriptInterface
    fun downloadProposal(jobId: String, name: String) {
        ui.post { act.downloadProposalFile(jobId.toLong(), name) }
    }

    @JavascriptInterface
    fun downloadCompanyFile(fileId: String, name: String) {
        ui.post { act.downloadCompanyFile(fileId.toLong(), name) }
    }

    @JavascriptInterface
    fun toast(msg: String) {
        act.toast(msg)
    }

    // 关闭页面
    @JavascriptInterface
    fun back() {
        ui.post { act.finish() }
    }

    // 切换屏幕方向
    @JavascriptInterface
    fun orient(mode: String) {
        ui.post { act.setOrientation(mode) }
    }

    // 显隐系统栏："0" 为隐藏，其它为显示
    @JavascriptInterface
    fun chrome(visible: String) {
        // Any value other than exactly "0", including an empty string, shows the bars.
        ui.post { act.setChrome(visible != "0") }
    }

    // 拨号：拉起系统拨号盘，号码只留数字与+
    @JavascriptInterface
    fun dial(phone: String) {
        // E.g. "(010) 555-1234" becomes "0105551234".
        val clean = phone.replace(Regex("[^0-9+]"), "")
        // If nothing usable remains, the call returns silently.
        if (clean.isBlank()) return
        ui.post {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call; a device with no dialer throws, which becomes a toast.
                act.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean")))
            } catch (_: Exception) {
                act.toast("这台设备没有拨号应用")
            }
        }
    }

    // 外部打开：只放行 http(s) 链接，交给系统处理
    @JavascriptInterface
    fun openExternal(url: String) {
        val u = url.trim()
        // The prefix check is case-sensitive and done after trimming; any other scheme is ignored
        // silently.
        if (!u.startsWith("http://") && !u.startsWith("https://")) return
        ui.post {
            try {
                act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
            } catch (_: Exception) {
                act.toast("无法打开链接")
            }
        }
    }

}
