/*
 * Signs a user in with an account and a password, then moves on to the main screen. The button
 * handler rejects blank fields, disables itself and calls Api.login on a worker thread. On success
 * it stores the token and display name, flushes the buffered logs, and then, on the UI thread,
 * starts PollService, opens MainActivity and finishes. On failure the button is enabled again and
 * the error is shown. onCreate also shows any logout reason that a 401 left behind.
 */
package cn.solrenia.bidpush

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

/** 账号密码登录；登录成功后启动后台轮询并进入主页。 */
class LoginActivity : Activity() {
    private val store: Store by lazy { Store(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val etUser = findViewById<EditText>(R.id.etUser)
        val etPass = findViewById<EditText>(R.id.etPass)
        val btn = findViewById<Button>(R.id.btnLogin)
        etPass.attachPasswordToggle()
        btn.setOnClickListener {
            // Only the account is trimmed; the password is sent exactly as typed.
            val user = etUser.text.toString().trim()
            val pass = etPass.text.toString()
            if (user.isBlank() || pass.isBlank()) {
                Toast.makeText(this, R.string.login_need_ident_pass, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled so repeated taps cannot start a second login. It is enabled again only on
            // failure, because success finishes the activity.
            btn.isEnabled = false
            Thread {
                try {
                    val res = Api.login(store.baseUrl, user, pass)
                    store.token = res.optString("token")
                    store.displayName = res.optString("display_name")
                    // After the token is stored, so buffered logs go out with it.
                    AppLog.flush(store.baseUrl, store.token)
                    runOnUiThread {
                        Toast.makeText(this, R.string.login_ok, Toast.LENGTH_SHORT).show()
                        // PollService starts only after the token has been stored above.
                        PollService.start(this)
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        btn.isEnabled = true
                        // Falls back to the exception's class name when there is no message.
                        Toast.makeText(this, e.message ?: e.javaClass.simpleName, Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
        // A 401 cleared the login and left its reason: shown once, then cleared.
        val reason = store.logoutReason
        // The reason is cleared right after the dialog is shown, so the dialog does not come back
        // on a later launch.
        if (reason.isNotBlank()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.login_revoked_title)
                .setMessage(reason)
                .setPositiveButton(R.string.login_revoked_ok, null)
                .show()
            store.logoutReason = ""
        }
    }
}
