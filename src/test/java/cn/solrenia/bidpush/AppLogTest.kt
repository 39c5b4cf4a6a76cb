package cn.solrenia.bidpush

import cn.solrenia.bidpush.stub.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
        val kept = lines()
        assertEquals("evt5", kept.first().getString("evt"))
        assertEquals("WARN", kept.first().getString("lvl"))

        val server = StubServer.start()
        val store = loginSeeded(server)
        server.stop()
        AppLog.flush(store.baseUrl, store.token)          // unreachable: nothing is deleted
        AppLog.e("after", "m")
        idleUntil { lines().size == 200 && lines().last().optString("evt") == "after" }
        assertEquals("evt6", lines().first().getString("evt"))
        assertEquals("ERROR", lines().last().getString("lvl"))
        val up = StubServer.start()
        AppLog.flush(up.baseUrl, store.token)             // sends the first 20 only
        idleUntil { lines().size == 180 }
        assertEquals("evt26", lines().first().getString("evt"))
        up.stop()
    }
}
