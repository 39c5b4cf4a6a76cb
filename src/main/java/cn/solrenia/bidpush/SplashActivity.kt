/*
 * Launcher screen that shows the splash layout, then after SPLASH_MS (1.2 s) on a main-looper
 * handler opens MainActivity if Store has a non-blank token, otherwise LoginActivity, and finishes
 * itself.
 */
package cn.solrenia.bidpush

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/** Launcher entry: show the splash briefly, then hand off to Login or Main. */
class SplashActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        handler.postDelayed(goNext, SPLASH_MS)
    }

    private val goNext = Runnable {
        if (isFinishing || isDestroyed) return@Runnable
        val next = if (Store(this).loggedIn) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }

    override fun onDestroy() {
        // Drops a still-pending goNext, so leaving early never starts the next screen.
        handler.removeCallbacks(goNext)
        super.onDestroy()
    }

    companion object {
        private const val SPLASH_MS = 1_200L
    }
}
