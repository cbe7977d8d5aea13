/*
 * Checks what MainActivity does on launch: the consent dialog and its links, the policy page, the
 * battery-optimisation sheet, and the once-a-day update offer. It also checks how PrivacyGate
 * holds actions until consent. Most tests clear privacy_agreed or change the stub server or the
 * shadow power manager before launch, then wait on the texts shown, because the launch work runs
 * asynchronously. The pending-action test calls PrivacyGate directly, without an activity.
 */
package com.zalroza.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zalroza.app.helper.PrivacyGate
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.stubs.netlink.NetlinkServer
import com.zalroza.app.ui.widget.PrivacyPolicyActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartupTest : AppTestBase() {
    private val prefs get() = SharedPreferenceUtil.getInstance()
    /**
     * Uses the yyyy-MM-dd pattern, the form in which lastUpdateCheckDate is expected, so a test
     * can compare against it on whatever day it runs.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    @Test
    fun theConsentDialogShowsUntilAgreedAndExitCloses() {
        prefs.put("privacy_agreed", false)
        // First launch: refusing must finish the activity; refusal saves nothing, which the second
        // launch shows by displaying the dialog again.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor { shows("用户协议和隐私政策") }
            lateinit var activity: MainActivity
            // The activity is captured so that finishing can be polled after the tap.
            scenario.onActivity { activity = it }
            rule.onNodeWithText("不同意并退出").performClick()
            waitFor { activity.isFinishing }
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor { shows("用户协议和隐私政策") }
            // Agreeing hides the dialog and records consent in PrivacyGate.
            rule.onNodeWithText("同意").performClick()
            waitFor { !shows("用户协议和隐私政策") }
            assertTrue(PrivacyGate.isAgreed())
            // agreeing goes on to ask for VPN consent
            scenario.onActivity { assertNotNull(shadowOf(it).nextStartedActivityForResult) }
        }
    }

    @Test
    fun theDialogLinksOpenTheAgreementAndPolicyPages() {
        // Robolectric lays CJK text out without glyph widths, so the links are followed through the
        // actions the dialog is given rather than by a tap at their position
        prefs.put("privacy_agreed", false)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor { shows("用户协议和隐私政策") }
            // OpenUserAgreement is invoked the way the dialog invokes it, and it opens
            // PrivacyPolicyActivity titled with the service agreement.
            scenario.onActivity { OpenUserAgreement(it)() }
            val service = shadowOf(app).nextStartedActivity
            assertEquals(PrivacyPolicyActivity::class.java.name, service.component!!.className)
            assertEquals("用户服务协议", service.getStringExtra("title"))
            scenario.onActivity { openPrivacyPolicyAction(it)() }
            // The privacy link passes its own title, which differs from the one the settings page
            // uses, and neither link closes the dialog.
            assertEquals("隐私协议", shadowOf(app).nextStartedActivity.getStringExtra("title"))
            assertTrue(shows("用户协议和隐私政策"))
        }
    }

    @Test
    fun thePolicyPageShowsItsTitleAndBackCloses() {
        // The page takes its title and URL from intent extras; only the title is checked, as text
        // shown in the top bar.
        val intent = Intent(app, PrivacyPolicyActivity::class.java).putExtra("title", "隐私政策").putExtra("url", "https://www.policy-site.example/#/privacy")
        ActivityScenario.launch<PrivacyPolicyActivity>(intent).use { scenario ->
            lateinit var activity: PrivacyPolicyActivity
            scenario.onActivity { activity = it }
            waitFor { shows("隐私政策") }
            // The back arrow is found by its content description and must finish the activity.
            rule.onNodeWithContentDescription("返回").performClick()
            waitFor { activity.isFinishing }
        }
    }

    @Test
    fun theBatterySheetAsksForTheExemption() {
        // With the app not exempt from battery optimisation, the launch offers the sheet.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, false)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { shows("去设置") }
            rule.onNodeWithText("去设置").performClick()
            // The button starts the system's exemption request and then hides the sheet.
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
            waitFor { !shows("去设置") }
        }
    }

    @Test
    fun aNewerVersionIsOfferedOnceADayAndDownloaded() {
        // A version newer than the installed one makes the launch show a dialog with its name and
        // notes, and record today under lastUpdateCheckDate.
        server.versions += NetlinkServer.Version("android", 20261201, "1.2.0", "修复若干问题", "https://api.netlink.example/download/fsvpn-1.2.0.apk")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { shows("1.2.0") }
            assertTrue(shows("修复若干问题"))
            assertEquals(today, prefs.sharedPreferencesInstance.getString("lastUpdateCheckDate", ""))
            // Update now queues exactly one DownloadManager request and closes the dialog.
            rule.onNodeWithText("立即更新").performClick()
            waitFor { !shows("1.2.0") }
            val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
            assertEquals(1, downloads.requestCount)
        }
        // The number of version checks so far is kept, and a second launch on the same day must
        // not add one; waiting for the link form's identifier field gives that launch time to run.
        val checks = server.requests.count { it.endsWith("/checkVersion") }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { shows("识别码") }
            assertEquals(checks, server.requests.count { it.endsWith("/checkVersion") })
        }
    }

    @Test
    fun theCurrentVersionOffersNothingAndRecordsNothing() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The check is sent, but with no newer version there is no dialog and no date is
            // stored.
            waitFor { server.requests.any { it.endsWith("/checkVersion") } }
            waitFor { shows("识别码") }
            assertFalse(shows("立即更新"))
            assertEquals("", prefs.sharedPreferencesInstance.getString("lastUpdateCheckDate", ""))
        }
    }

    @Test
    fun pendingActionsRunOnceAfterConsentAndAreDroppedOnRefusal() = runBlocking {
        prefs.put("privacy_agreed", false)
        var ran = 0
        // Without consent, checkAndExecuteSuspend returns false and does not run the block.
        assertFalse(PrivacyGate.checkAndExecuteSuspend { ran++ })
        // After clearPendingAction, executePendingAction runs nothing.
        PrivacyGate.clearPendingAction()
        PrivacyGate.executePendingAction()
        assertEquals(0, ran)
        // A saved action runs once after agree; the second executePendingAction finds it gone, so
        // ran stays at 1.
        PrivacyGate.savePendingAction { ran++ }
        PrivacyGate.agree()
        PrivacyGate.executePendingAction()
        PrivacyGate.executePendingAction()
        assertEquals(1, ran)
        // With consent recorded, the block runs at once and the call returns true.
        assertTrue(PrivacyGate.checkAndExecuteSuspend { ran++ })
        assertEquals(2, ran)
    }
}
