/*
 * Runs at process start: it migrates storage, starts logging with the build's version, and
 * installs the Api 401 hook, which records the detail as the logout reason and then clears the
 * login.
 */
package cn.solrenia.bidpush

import android.app.Application

/** 应用入口：迁移存储、初始化日志，并在任一接口 401 时清掉登录、留下原因给登录页。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.migrate(this)
        AppLog.init(this, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        Api.onUnauthorized = { detail ->
            val store = Store(this)
            store.logoutReason = detail
            store.clearLogin()
        }
    }
}
