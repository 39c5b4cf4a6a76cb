/*
 * Checks that a boot-completed or own-package-replaced broadcast starts PollService only once a
 * token is stored, and that the generic package-replaced action starts nothing. Each probe sends a
 * broadcast, drains the main looper so the receiver runs, then reads the next started service.
 */
package cn.solrenia.bidpush

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the class name of the next started service, or null when the broadcast started none.
     */
    private fun started(action: String): String? {
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService?.component?.className
    }

    @Test
    fun startsPollServiceAfterBootOrUpdateOnlyWhenLoggedIn() {
        assertEquals(null, started(Intent.ACTION_BOOT_COMPLETED))
        Store(app).token = "t"
        assertEquals(PollService::class.java.name, started(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(PollService::class.java.name, started(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(null, started(Intent.ACTION_PACKAGE_REPLACED))
    }
}
