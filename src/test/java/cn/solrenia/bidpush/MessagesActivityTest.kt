/*
 * Checks the chat screen against StubServer. It opens the screen through the message
 * notification's own content intent and marks the admin message read both locally and on the
 * server. It also checks that a blank message is refused without a request, and that a text and an
 * image with a caption are sent. Picking the image is simulated with Robolectric's result delivery
 * and a registered content stream holding a small PNG.
 */
package cn.solrenia.bidpush

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.solrenia.bidpush.stub.StubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessagesActivityTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = Store(app)

    /**
     * loginSeeded sets the base URL and stores a token before any activity is built.
     */
    @Before fun setUp() {
        server = StubServer.start()
        loginSeeded(server)
    }

    @After fun tearDown() = server.stop()

    /**
     * Returns only leaf views, so texts and the image check look at the rows' contents, not their
     * containers.
     */
    private fun views(v: View): List<View> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    private fun serverMsgs() = Api.messages(server.baseUrl, store.token, 0L)

    @Test fun opensFromReplyNotificationMarksReadAndSendsTextAndImage() {
        // Local unread count starts at 1, so reaching 0 proves the screen marked the messages
        // read.
        store.unreadMessages = 1
        // single() fails unless the seeded account has exactly one message.
        val admin = Api.parseMessages(serverMsgs()).single()
        Notifier.notifyMessages(app, listOf(admin))
        val nm = app.getSystemService(NotificationManager::class.java)
        // Builds the activity from the intent saved in the notification's PendingIntent, as a tap
        // would start it.
        val open = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        val act = Robolectric.buildActivity(MessagesActivity::class.java, open).setup().get()
        val list = act.findViewById<ViewGroup>(R.id.msgList)
        val et = act.findViewById<EditText>(R.id.etMsg)
        idleUntil { admin.body in texts(list) && store.unreadMessages == 0 }
        // The stub counts unread as admin messages not yet marked read, so the screen must have
        // reported read up to that message.
        assertEquals(0, serverMsgs().getInt("unread"))

        // Text that is only spaces counts as empty: a toast, and the server still holds one
        // message.
        et.setText("  ")
        act.findViewById<View>(R.id.btnSendMsg).performClick()
        assertEquals(act.getString(R.string.msg_empty_input), ShadowToast.getTextOfLatestToast())
        assertEquals(1, Api.parseMessages(serverMsgs()).size)

        et.setText("请问怎么改关键词")
        act.findViewById<View>(R.id.btnSendMsg).performClick()
        idleUntil { "请问怎么改关键词" in texts(list) }

        act.findViewById<View>(R.id.btnPickImage).performClick()
        val pick = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        // A real 40x30 PNG, so the screen can decode it and show it in an ImageView.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val uri = Uri.parse("content://pics/1")
        shadowOf(act.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        // The caption is typed before the picker returns, and the sent image must carry it as its
        // body.
        et.setText("现场照片")
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        idleUntil { "现场照片" in texts(list) && views(list).any { it is ImageView && it.drawable != null } }
        val sent = Api.parseMessages(serverMsgs()).last()
        // The stub stores an uploaded image as a user message with the caption query as its body.
        assertTrue(sent.hasImage && sent.body == "现场照片" && !sent.fromAdmin)
    }
}
