/*
 * Shows the user's conversation with the admin and sends text or image messages. load fetches the
 * newest page on a worker thread, reorders it oldest first for display and posts render. It then
 * reports the highest id as read and stores the unread count that remains. render builds one
 * bubble per message. Image messages start their own fetch, and the bitmaps go into imageCache so
 * later reloads can reuse them. Both send paths reload the list and clear the input box only after
 * the server accepts the message.
 */
package cn.solrenia.bidpush

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** 在线留言：与管理员的对话，可发文字和图片；打开即上报已读。 */
class MessagesActivity : Activity() {

    companion object {
        private const val REQ_PICK_IMAGE = 1
    }

    private lateinit var store: Store
    private lateinit var list: LinearLayout
    private lateinit var etMsg: EditText
    // 消息图片缓存（消息 id → Bitmap），只在主线程读写；重载列表时不再重复拉取。
    private val imageCache = HashMap<Long, Bitmap>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        setTitle(R.string.msg_title)
        store = Store(this)
        list = findViewById(R.id.msgList)
        etMsg = findViewById(R.id.etMsg)
        findViewById<View>(R.id.btnSendMsg).setOnClickListener { send() }
        findViewById<View>(R.id.btnPickImage).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PICK_IMAGE)
        }
        load()
    }

    /** 拉最新一页（新的在前，按时间正序显示），再把已读水位推到最新一条。 */
    private fun load() {
        // Base URL and token are captured once, so the fetch and the read report use the same
        // pair.
        val base = store.baseUrl; val tok = store.token
        Thread {
            val msgs = try {
                // newestFirst requests the latest page. Sorting by id ascending then lays it out
                // in time order from top to bottom; for example, 9, 8, 7 render as 7, 8, 9.
                Api.parseMessages(Api.messages(base, tok, 0L, newestFirst = true)).sortedBy { it.id }
            } catch (e: Exception) {
                val reason = e.message ?: e.javaClass.simpleName
                // A failure replaces the whole list with the reason and skips the read report.
                runOnUiThread { list.removeAllViews(); list.addView(note(getString(R.string.msg_load_fail, reason))) }
                return@Thread
            }
            // Rendering is skipped once the activity is finishing or destroyed; the read report
            // still runs.
            runOnUiThread { if (!isFinishing && !isDestroyed) render(msgs) }
            // An empty page has no max id, so nothing is reported.
            val newest = msgs.maxOfOrNull { it.id } ?: return@Thread
            try {
                // A missing unread field counts as 0. A failure here is only logged.
                store.unreadMessages = Api.markMessagesRead(base, tok, newest).optInt("unread", 0)
            } catch (e: Exception) {
                AppLog.w("msg.read.fail", "留言已读上报失败", AppLog.errData(e))
            }
        }.start()
    }

    private fun render(msgs: List<ChatMsg>) {
        list.removeAllViews()
        if (msgs.isEmpty()) {
            list.addView(note(getString(R.string.msg_empty)))
            return
        }
        for (m in msgs) list.addView(bubble(m))
        // Scrolls after the bubbles are added so the newest message is in view.
        toBottom()
    }

    private fun toBottom() {
        val scroll = findViewById<ScrollView>(R.id.msgScroll)
        // post defers the scroll until after layout, when the new rows have their heights.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /** 列表里的一行说明（无留言 / 加载失败）。 */
    private fun note(s: String) = text(s, R.color.ink_muted, 14f).apply {
        gravity = Gravity.CENTER; setPadding(0, dp(32), 0, dp(32))
    }

    /** 一条气泡：管理员靠左、我靠右（另一侧留白）；角色与时间一行，正文，图片（如有）。 */
    private fun bubble(m: ChatMsg): View {
        // Admin rows align to the start and leave 48dp free at the end; the user's own rows mirror
        // this.
        val row = LinearLayout(this).apply {
            gravity = if (m.fromAdmin) Gravity.START else Gravity.END
            if (m.fromAdmin) setPadding(0, dp(4), dp(48), dp(4)) else setPadding(dp(48), dp(4), 0, dp(4))
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(if (m.fromAdmin) R.drawable.bg_bubble_admin else R.drawable.bg_bubble_me)
            setPadding(dp(12), dp(8), dp(12), dp(8))
        }
        val role = getString(if (m.fromAdmin) R.string.msg_role_admin else R.string.msg_role_me)
        // The header is the role and createdAt, separated by two spaces.
        box.addView(text("$role  ${m.createdAt}", R.color.ink_muted, 12f))
        // Blank bodies are left out, so a message with only an image has no body line.
        if (m.body.isNotBlank()) box.addView(text(m.body, R.color.ink, 15f))
        if (m.hasImage) addImage(box, m)
        row.addView(box)
        return row
    }

    /** 图片消息：已清理的只说明；否则先占位，带会话令牌拉字节后换成图片，失败写明原因。 */
    private fun addImage(box: LinearLayout, m: ChatMsg) {
        // A cached bitmap is shown at once, with no placeholder and no fetch.
        val cached = imageCache[m.id]
        if (cached != null) { box.addView(image(cached)); return }
        val status = text(getString(if (m.imagePruned) R.string.msg_image_pruned else R.string.msg_image_loading),
            R.color.ink_sub, 13f)
        box.addView(status)
        // Pruned images keep only their note and are never fetched.
        if (m.imagePruned) return
        val base = store.baseUrl; val tok = store.token
        Thread {
            try {
                val bytes = Api.messageImage(base, tok, m.imageUrl)
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw IllegalArgumentException("图片格式无法识别")
                runOnUiThread {
                    // The cache is written only on the UI thread. If render rebuilt the list in
                    // the meantime, this box is no longer shown, and only the cache entry carries
                    // over to the next render.
                    imageCache[m.id] = bmp
                    box.removeView(status); box.addView(image(bmp))
                    // Scrolls again because the image adds height below the current bottom.
                    toBottom()
                }
            } catch (e: Exception) {
                val reason = e.message ?: e.javaClass.simpleName
                runOnUiThread { status.text = getString(R.string.msg_image_open_fail, reason) }
            }
        }.start()
    }

    private fun image(bmp: Bitmap) = ImageView(this).apply {
        // adjustViewBounds keeps the image's aspect ratio inside the 200 by 240 dp bounds.
        adjustViewBounds = true; maxWidth = dp(200); maxHeight = dp(240)
        setPadding(0, dp(4), 0, 0)
        setImageBitmap(bmp)
    }

    private fun text(s: String, color: Int, size: Float) = TextView(this).apply {
        text = s; textSize = size; setTextColor(getColor(color))
    }

    private fun send() {
        val body = etMsg.text.toString().trim()
        if (body.isBlank()) {
            Toast.makeText(this, getString(R.string.msg_empty_input), Toast.LENGTH_SHORT).show()
            return
        }
        val base = store.baseUrl; val tok = store.token
        Thread {
            try {
                Api.sendMessage(base, tok, body)
                // Clearing the input only on success keeps the typed text after a failed send.
                runOnUiThread { etMsg.setText(""); load() }
            } catch (e: Exception) {
                val reason = e.message ?: e.javaClass.simpleName
                runOnUiThread { Toast.makeText(this, getString(R.string.msg_send_fail, reason), Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    /** 选图回来：读出字节与 mime，输入框里的文字作图片说明一起发送。 */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result of this activity's own image pick goes on.
        if (requestCode != REQ_PICK_IMAGE || resultCode != RESULT_OK) return
        val uri: Uri = data?.data ?: return
        // The caption is whatever the input box holds when the pick returns.
        val caption = etMsg.text.toString().trim()
        Toast.makeText(this, getString(R.string.msg_image_uploading), Toast.LENGTH_SHORT).show()
        val base = store.baseUrl; val tok = store.token
        Thread {
            try {
                // The whole image is read into memory before it is sent.
                val bytes = contentResolver.openInputStream(uri).use { it.readBytes() }
                // file:// 等没有类型的来源按 jpeg 发送。
                val mime = contentResolver.getType(uri) ?: "image/jpeg"
                Api.sendMessageImage(base, tok, bytes, mime, caption)
                runOnUiThread { etMsg.setText(""); load() }
            } catch (e: Exception) {
                val reason = e.message ?: e.javaClass.simpleName
                runOnUiThread { Toast.makeText(this, getString(R.string.msg_send_fail, reason), Toast.LENGTH_LONG).show() }
            }
        }.start()
    }
}
