package cn.solrenia.bidpush

import android.os.Looper
import cn.solrenia.bidpush.stub.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [cond] holds (at most 10 s). */
fun idleUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Logs the seeded account in against [server] and stores the token, as the login page does. */
fun loginSeeded(server: StubServer): Store {
    System.setProperty("bidpush.base_url", server.baseUrl)
    val s = Store(RuntimeEnvironment.getApplication())
    s.token = Api.login(server.baseUrl, "13800000001", "secret1").getString("token")
    return s
}
