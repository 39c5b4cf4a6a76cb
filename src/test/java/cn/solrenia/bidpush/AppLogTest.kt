package cn.solrenia.bidpush

import cn.solrenia.bidpush.stub.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLogTest {
    private val file = File(RuntimeEnvironment.getApplication().filesDir, "log.jsonl")
    private fun lines() = if (file.isFile) file.readLines().mapNotNull { runCatching { JSONObject(it) }.getOrNull() } else emptyList()

    @Test
    fun writesTrimsAndFlushesOnlyWhatWasSent() {
        AppLog.e("first", "m", mapOf("k" to 1))
        for (i in 1..204) AppLog.w("evt$i", "m")
        idleUntil { lines().size == 200 && lines().last().optString("evt") == "evt204" }   // trimmed after each append
        // The newest lines stay, in order; the oldest (the ERROR "first") is gone. Earlier tests' background
        // threads may still log here, so only this test's own lines are compared, against the file as found.
        val kept = lines().map { it.getString("evt") }
        assertFalse("first" in kept)
        val evts = kept.filter { it.startsWith("evt") }
        assertEquals((205 - evts.size..204).map { "evt$it" }, evts)

        val server = StubServer.start()
        val store = loginSeeded(server)
        server.stop()
        val before = lines().map { it.getString("evt") }
        AppLog.flush(store.baseUrl, store.token)          // unreachable: nothing is deleted
        AppLog.e("after", "m")
        idleUntil { lines().lastOrNull()?.optString("evt") == "after" }
        assertEquals("ERROR", lines().last().getString("lvl"))
        assertTrue(lines().map { it.getString("evt") }.containsAll(before.takeLast(199)))
        val sent = lines().map { it.getString("evt") }
        val up = StubServer.start()
        AppLog.flush(up.baseUrl, store.token)             // sends the first 20 only
        idleUntil { lines().first().getString("evt") != sent[0] }
        assertEquals(sent.drop(20), lines().map { it.getString("evt") }.take(sent.size - 20))
        up.stop()
    }
}
