package cn.solrenia.bidpush

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.view.MotionEvent
import android.widget.EditText
import android.widget.Toast

/** Eye glyph size and extra touch slop around it, in dp. */
private const val EYE_DP = 22
private const val EYE_SLOP_DP = 10

/** Shared dp->px mapping. */
fun Activity.dp(v: Int): Int = (resources.displayMetrics.density * v).toInt()

/** Puts an eye glyph at the end of the field. Tapping the glyph toggles plaintext/masked while
 *  preserving the cursor. Open eye = masked (tap to reveal), eye-off = revealed. */
fun EditText.attachPasswordToggle() {
    val d = resources.displayMetrics.density
    val eyePx = (EYE_DP * d).toInt()
    val slopPx = (EYE_SLOP_DP * d).toInt()
    val tint = resources.getColor(R.color.ink_hint, null)
    val eye = resources.getDrawable(R.drawable.ic_glyph_eye, null)
    val eyeOff = resources.getDrawable(R.drawable.ic_glyph_eye_off, null)
    for (g in arrayOf(eye, eyeOff)) {
        g.setTint(tint); g.setBounds(0, 0, eyePx, eyePx)
    }
    var shown = false
    fun render() {
        setCompoundDrawablesRelative(null, null, if (shown) eyeOff else eye, null)
        compoundDrawablePadding = (4 * d).toInt()
    }
    render()
    setOnTouchListener { _, ev ->
        if (ev.action != MotionEvent.ACTION_UP) return@setOnTouchListener false
        val g = compoundDrawablesRelative[2] ?: return@setOnTouchListener false
        // Glyph plus slop at the far end of the field is the tap zone.
        val left = width - paddingEnd - g.bounds.width() - slopPx
        if (ev.x < left) return@setOnTouchListener false
        // selectionEnd is -1 when there is no selection; clamp it to 0.
        val sel = selectionEnd.coerceAtLeast(0)
        shown = !shown
        // Changing inputType can move the cursor, so the position saved above is restored after.
        inputType = if (shown) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Clamped to the text length so setSelection gets a valid index.
        setSelection(sel.coerceAtMost(text?.length ?: 0))
        // Consume the tap so it does not also place the cursor.
        render(); true
    }
}

@JvmName("copyToClipboardFor")
fun copyToClipboard(activity: Activity, text: String, doneMsg: String) = activity.copyToClipboard(text, doneMsg)

/** Copies text to the clipboard and toasts doneMsg; blank text only toasts a notice. */
fun Activity.copyToClipboard(text: String, doneMsg: String) {
    // Blank text never reaches the clipboard.
    if (text.isBlank()) {
        Toast.makeText(this, "没有可复制的内容", Toast.LENGTH_SHORT).show()
        return
    }
    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("bidpush", text))
    Toast.makeText(this, doneMsg, Toast.LENGTH_SHORT).show()
}
