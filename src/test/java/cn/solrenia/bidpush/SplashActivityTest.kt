/*
 * Checks that the splash screen starts LoginActivity without a stored token and MainActivity with
 * a token issued by the stub.
 */
package cn.solrenia.bidpush

import android.os.Looper
import cn.solrenia.bidpush.stub.StubServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
        System.setProperty("bidpush.base_url", server.baseUrl)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Each call builds a new splash and moves the main looper clock 1.3 s ahead. It then returns
     * the class the splash started, or null if it started none in that time.
     */
    private fun next(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun opensLoginWithoutTokenAndMainWithToken() {
        assertEquals(LoginActivity::class.java.name, next())
        val store = Store(RuntimeEnvironment.getApplication())
        // Stores a real stub token before the second splash, so the only difference between the
        // two runs is the token.
        store.token = Api.login(store.baseUrl, "13800000001", "secret1").getString("token")
        assertEquals(MainActivity::class.java.name, next())
    }
}
