/*
 * Drives the login screen through three attempts against a local StubServer. A blank password is
 * refused on the device and the button stays usable. A wrong password shows the server's error
 * text as a toast and keeps the screen open. The right password stores a token and display name,
 * opens MainActivity and starts PollService.
 */
package cn.solrenia.bidpush

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import cn.solrenia.bidpush.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var server: StubServer

    /**
     * Points bidpush.base_url at this run's stub port before any activity is built, because the
     * stub binds a free port that changes on every start.
     */
    @Before fun up() { server = StubServer.start(); System.setProperty("bidpush.base_url", server.baseUrl) }
    @After fun down() = server.stop()

    @Test
    fun blankThenWrongThenRightPassword() {
        val act = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val pass = act.findViewById<EditText>(R.id.etPass)
        val btn = act.findViewById<Button>(R.id.btnLogin)
        act.findViewById<EditText>(R.id.etUser).setText("13800000001")

        btn.performClick()
        assertEquals(act.getString(R.string.login_need_ident_pass), ShadowToast.getTextOfLatestToast())
        assertTrue("a blank password sends nothing", btn.isEnabled)

        pass.setText("wrong")
        btn.performClick()
        // The stub answers a bad password with HTTP 400 and this text as its detail, so the toast
        // must carry the server's message.
        idleUntil { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertTrue(btn.isEnabled && !act.isFinishing)

        pass.setText("secret1")
        btn.performClick()
        // A successful login ends the page, so finishing is the sign that the token has been
        // stored.
        idleUntil { act.isFinishing }
        val store = Store(act)
        assertTrue(store.token.isNotBlank())
        assertEquals("张经理", store.displayName)
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        assertEquals(PollService::class.java.name, shadowOf(act.application).nextStartedService.component?.className)
    }
}
