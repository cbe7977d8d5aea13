/*
 * Sets up process-wide services at launch: shared preferences first, then Bugly crash reporting,
 * then one Fsvpn client whose database path is under the cache directory.
 */
package com.zalroza.app

import android.app.Application
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.helper.SharedPreferenceUtil
import com.tencent.bugly.crashreport.CrashReport

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        SharedPreferenceUtil.init(this)
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
        if (!fsvpnInitialized) {
            val defaultName = "${cacheDir.absolutePath}/LocalTasks/client.db"
            Fsvpn.newClient(defaultName)
            fsvpnInitialized = true
        }


    }

    companion object {
        /**
         * The flag lives only as long as the process, so each new process creates the client
         * again.
         */
        private var fsvpnInitialized:Boolean = false
    }
}
