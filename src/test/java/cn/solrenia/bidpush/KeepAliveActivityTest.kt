/*
 * Checks the keep-alive screen's check rows and its helper buttons. Each row shows a good or bad
 * dot drawable, which the test reads as the resource id behind the shadow background. Rows follow
 * the current state when the activity resumes, and the last service error shows in its own text
 * view, which is hidden when the error is empty.
 */
package cn.solrenia.bidpush

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The dot drawable of each check row, in order. */
    private fun dots(a: KeepAliveActivity): List<Int> = a.findViewById<LinearLayout>(R.id.boxChecks).let { box ->
        (0 until box.childCount).map { shadowOf(box.getChildAt(it).findViewById<View>(R.id.chkDot).background).createdFromResId }
    }

    @Test
    fun rowsFollowRealStateAndErrorsShow() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // With notifications off, no channels created, no battery exemption and no recorded poll,
        // all four rows are bad and the stored error text is shown.
        shadowOf(nm).setNotificationsEnabled(false)
        val s = Store(app)
        s.lastErrorService = "connect refused"
        val bad = R.drawable.bg_dot_bad; val ok = R.drawable.bg_dot_ok
        val c = Robolectric.buildActivity(KeepAliveActivity::class.java).setup()
        assertEquals(listOf(bad, bad, bad, bad), dots(c.get()))
        assertTrue(c.get().findViewById<TextView>(R.id.tvKaError).text.contains("connect refused"))

        // Enabling notifications, creating channels, exempting the app from battery optimization
        // and recording a poll now turn all four rows good after pause and resume; the emptied
        // error hides its text view.
        shadowOf(nm).setNotificationsEnabled(true)
        Notifier.ensureChannels(app)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        s.lastPollService = System.currentTimeMillis(); s.lastErrorService = ""
        c.pause().resume()
        assertEquals(listOf(ok, ok, ok, ok), dots(c.get()))
        assertEquals(View.GONE, c.get().findViewById<View>(R.id.tvKaError).visibility)
    }

    @Test
    fun copyAndSettingsButtons() {
        // The copy button puts the configured base URL on the clipboard, and the two settings
        // buttons open the battery-optimization list and this app's details page.
        System.setProperty("bidpush.base_url", "http://127.0.0.1:9")
        val a = Robolectric.buildActivity(KeepAliveActivity::class.java).setup().get()
        a.findViewById<View>(R.id.tvKaCopy).performClick()
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("http://127.0.0.1:9", cm.primaryClip!!.getItemAt(0).text.toString())
        a.findViewById<View>(R.id.btnBatterySettings).performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        a.findViewById<View>(R.id.btnAppSettings).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.action)
        assertEquals("package:cn.solrenia.bidpush", i.dataString)
    }
}
