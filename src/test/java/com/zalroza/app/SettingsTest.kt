/*
 * Drives the settings page of MainActivity under Robolectric and checks what its entries do: the
 * LAN scanner, log upload, the update check, the link entries, resetting the node id, the log
 * switch, and the check made on a downloaded update package. The UI tests go through openSettings,
 * which waits for the startup version check to reach the stub server, opens the settings tab,
 * waits for its first entry, runs the test body and closes the activity afterwards. The last test
 * calls downloadAndInstall directly and drives DownloadManager through its shadow.
 */
package com.zalroza.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zalroza.app.helper.Logger
import com.zalroza.app.helper.PrivacyGate
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.TestApi
import com.zalroza.app.stubs.ShadowFsvpn
import com.zalroza.app.stubs.netlink.NetlinkServer
import com.zalroza.app.ui.scanner.decodeDeviceName
import com.zalroza.app.ui.settings.downloadAndInstall
import com.zalroza.app.ui.widget.PrivacyPolicyActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")   // a phone tall enough for the whole settings page
class SettingsTest : AppTestBase() {
    private val prefs get() = SharedPreferenceUtil.getInstance()

    /**
     * waitFor and shows poll the Compose tree held by rule. Waiting for the checkVersion request
     * means the startup update check has already been requested when the page opens, and use
     * closes the scenario even when the block fails.
     */
    private fun openSettings(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor { server.requests.any { it.endsWith("/checkVersion") } }
            rule.onNodeWithText("设置").performClick()
            waitFor { shows("扫码绑定") }
            block(scenario)
        }

    @Test
    fun theScannerListsTheLanServicesNamedAndOrdered() {
        // Two services are announced before launch: an SMB share whose instance name carries an
        // escaped space, and a service with an empty instance name, and both must be counted in
        // the list.
        ShadowFsvpn.announce("Office\\032NAS._smb._tcp.local.", "nas.local.", "192.0.2.10", "_smb._tcp", 445, listOf())
        ShadowFsvpn.announce("", "飞鼠组网-pc.local.", "192.0.2.11", "_fsvpn._tcp", 60030, listOf("id=1"))
        openSettings {
            rule.onNodeWithText("扫码绑定").performClick()
            waitFor { shows("发现 2 个设备") }
            assertTrue(shows("扫描"))   // the top bar's title
            assertTrue(shows("Office NAS"))
            // Rows are found by their address prefix and read in tree order; the _fsvpn._tcp
            // service comes first although it was announced second and has the higher address.
            val names = rule.onAllNodes(androidx.compose.ui.test.hasText("192.0.2.", substring = true)).fetchSemanticsNodes()
                .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
            assertEquals(listOf("192.0.2.11:60030  _fsvpn._tcp", "192.0.2.10:445  _smb._tcp"), names)
        }
        // decodeDeviceName turns the backslash escapes of a service name back into text; the
        // expected value holds CJK characters, so several escapes combine into one multi-byte
        // character rather than one escape giving one character.
        assertEquals("客厅 电脑", decodeDeviceName("\\229\\174\\162\\229\\142\\133\\032\\231\\148\\181\\232\\132\\145"))
    }

    @Test
    fun uploadLogSavesTheRecentLogLines() {
        openSettings {
            // The line is logged after the page opens, so it is among the recent lines that the
            // upload writes out.
            Logger.i("SettingsTest", "最近的一行日志", "test")
            rule.onAllNodesWithText("上传日志")[0].performClick()
            // The upload lands as a file in the public Downloads folder, and single() also
            // requires that exactly one file was written.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fsvpn_logs")
            waitFor { dir.listFiles()?.isNotEmpty() == true }
            assertTrue(dir.listFiles()!!.single().readText().contains("最近的一行日志"))
        }
    }

    @Test
    fun checkForUpdateSaysUpToDateOrOffersTheNewVersion() {
        openSettings { scenario ->
            rule.onNodeWithText("检查更新").performClick()
            // Against the stub server's initial version list the check ends in a toast, not a
            // dialog.
            waitFor { ShadowToast.getTextOfLatestToast() == "已是最新版本，无需更新" }
            // Adding a newer android version makes the next check offer it: the dialog shows its
            // version name and the view model sets hasUpdate.
            server.versions += NetlinkServer.Version("android", 20261201, "1.2.0", "新功能", "https://api.netlink.example/download/fsvpn-1.2.0.apk")
            rule.onNodeWithText("检查更新").performClick()
            waitFor { shows("1.2.0") }
            scenario.onActivity { assertTrue(it.viewModel.hasUpdate) }
            // The not-now button must close the dialog.
            rule.onNodeWithText("暂不更新").performClick()
            waitFor { !shows("1.2.0") }
        }
    }

    @Test
    fun theLinkButtonsOpenTheirPages() {
        openSettings {
            // Each tap starts one activity, and nextStartedActivity takes the starts off the
            // shadow's queue in order, so the three checks read the three taps.
            rule.onNodeWithText("用户服务协议").performClick()
            assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            rule.onNodeWithText("隐私政策").performClick()
            assertEquals("隐私政策", shadowOf(app).nextStartedActivity.getStringExtra("title"))
            // The customer centre entry leaves the app through a plain ACTION_VIEW intent with the
            // site's address as its data.
            rule.onNodeWithText("客户中心").performClick()
            val site = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, site.action)
            assertEquals("https://saas.console-site.example", site.dataString)
        }
    }

    @Test
    fun resetNodeInfoReplacesTheNodeIdOnlyAfterConsent() {
        // A known id is stored before launch so that a reset shows up as a change.
        prefs.put("nodeId", "old-node")
        openSettings {
            // Consent is withdrawn only after launch, so the app starts normally but the reset is
            // blocked and the tap leaves the id unchanged.
            prefs.put("privacy_agreed", false)
            rule.onNodeWithText("重置节点信息").performClick()
            assertEquals("old-node", prefs.sharedPreferencesInstance.getString("nodeId", ""))
            PrivacyGate.agree()
            // Once PrivacyGate records consent, the same tap replaces the id with the asserted
            // value.
            rule.onNodeWithText("重置节点信息").performClick()
            assertEquals("a1b2c3d4e5f60718", prefs.sharedPreferencesInstance.getString("nodeId", ""))
        }
    }

    @Test
    fun theLogSwitchIsPassedToTheCoreOnTheNextConnect() {
        openSettings {
            // The log switch is the only toggleable node on the page, and its state is saved at
            // once under lokiEnable.
            rule.onNode(isToggleable()).performClick()
            assertTrue(prefs.sharedPreferencesInstance.getBoolean("lokiEnable", false))
        }
        // A fresh link and a service start then carry the saved flag into the core configuration
        // that ShadowFsvpn records.
        runBlocking { TestApi.getNetworkInfo(app, "DEMO-2026") }
        val service = Robolectric.buildService(FsVPNService::class.java).create()
        assertTrue(ShadowFsvpn.lastConfig.lokiEnable)
        service.get().close()
        service.destroy()
    }

    @Test
    fun onlyThisAppsSignedPackageIsInstalled() {
        // A file that is not a valid package is placed where the download is saved, as if an
        // earlier update had left it.
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        apk.parentFile!!.mkdirs()
        apk.writeText("not a package")
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Simulates one download ending: queue it through downloadAndInstall, give the newest
        // request the given status, broadcast completion for that id, and run the main looper so
        // the app's receiver handles it.
        fun download(status: Int) {
            downloadAndInstall(app, "https://api.netlink.example/download/fsvpn-1.2.0.apk", "update.apk")
            shadowOf(downloads.getRequest(downloads.requestCount - 1L)).setStatus(status)
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloads.requestCount - 1L))
            shadowOf(Looper.getMainLooper()).idle()
        }
        download(DownloadManager.STATUS_FAILED)   // installs nothing, not the package an earlier update left
        assertTrue(apk.exists())
        // The latest toast is still the one shown when the download was queued, so a failed
        // download adds no toast of its own.
        assertEquals("正在下载更新！请稍后。", ShadowToast.getTextOfLatestToast())

        download(DownloadManager.STATUS_SUCCESSFUL)   // the saved file is checked before it is installed
        // On success the saved file fails the check: it is deleted, no installer is started and
        // the failure toast is shown.
        assertFalse(apk.exists())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("安装包校验失败！", ShadowToast.getTextOfLatestToast())
    }
}
