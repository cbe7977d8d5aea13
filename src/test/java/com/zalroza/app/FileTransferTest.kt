package com.zalroza.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.helper.ReceivedFileScanner
import com.zalroza.app.net.TestApi
import com.zalroza.app.net.UploadTask
import com.zalroza.app.ui.entity.DetailEntity
import com.zalroza.app.ui.list.ListScreen
import com.zalroza.app.ui.list.SelectedFile
import com.zalroza.app.ui.list.batchUploadFiles
import com.zalroza.app.ui.manage.ManageScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FileTransferTest : AppTestBase() {
    /**
     * A getter, so each use asks ReceivedFileScanner afresh rather than fixing the directory when
     * the test object is built.
     */
    private val receiveDir get() = ReceivedFileScanner.getReceiveDirectory()
    /**
     * The peer's address field points at the local file server's port, so anything sent to this
     * peer reaches the coroutine that startGatewayServer launches.
     */
    private val gateway = DetailEntity("办公室网关", "10.66.0.2/24", "linux", "在线", "P2P", "12ms", "127.0.0.1:60031", "2026-12-16 08:00:00")
    /**
     * Kept so stopGatewayServer can cancel it; it stays null in tests that never start the server,
     * and the safe call then does nothing.
     */
    private var fileServer: Job? = null

    /** The gateway's file server, on this machine. */
    private fun startGatewayServer(): File {
        val db = File(app.cacheDir, "gateway/task.db")
        // The server runs on the IO dispatcher, off the main looper that waitFor keeps pumping, so
        // both can make progress at once.
        fileServer = CoroutineScope(Dispatchers.IO).launch { runFileServer("127.0.0.1", 60031, db.path, receiveDir) }
        // Polls until a plain TCP connect succeeds, so no test sends anything before the server is
        // listening.
        waitFor { runCatching { java.net.Socket("127.0.0.1", 60031).close() }.isSuccess }
        return db
    }

    @After
    fun stopGatewayServer() {
        // cancelAndJoin waits for the server coroutine to finish, so port 60031 is released before
        // the next test binds it again.
        runBlocking { fileServer?.cancelAndJoin() }
    }

    /**
     * Random(7) is seeded, so the content is the same on every run, and the tests compare it byte
     * for byte after transfer.
     */
    private fun pickedFile(name: String, size: Int) = File(app.filesDir, name).apply { writeBytes(Random(7).nextBytes(size)) }

    /** ManageScreen composed over the gateway peer. */
    private fun showManageScreen(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity {
            // The list is set before composing, so the first frame already shows the gateway row
            // that showManageScreen waits for.
            it.viewModel.setList(listOf(gateway))
            it.setContent { ManageScreen(it.viewModel) }
        }
        waitFor { shows("办公室网关") }
    }

    /** Answers the document picker the app opened with these files. */
    private fun pick(scenario: ActivityScenario<MainActivity>, picked: List<File>) {
        // Peeks rather than takes, so the pending picker request is still there for the next block
        // to answer.
        waitFor { var asked = false; scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }; asked }
        scenario.onActivity {
            // The first file seeds the ClipData and the rest are added as items, the shape of a
            // multi-select picker result; picked must hold at least one file.
            val clip = ClipData.newRawUri("", Uri.fromFile(picked[0])).apply { picked.drop(1).forEach { f -> addItem(ClipData.Item(Uri.fromFile(f))) } }
            // nextStartedActivityForResult consumes the request, so a later pick waits for the app
            // to open the picker again.
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
    }

    @Test
    fun aPickedFileIsSentToThePeerAndShowsAsReceivedAndCompleted() {
        val db = startGatewayServer()
        // 3 * 1024 * 1024 + 5 = 3,145,733 bytes, just over 3 MiB, which the list later has to show
        // as 3 MB.
        val picked = pickedFile("报告.pdf", 3 * 1024 * 1024 + 5)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            showManageScreen(scenario)
            rule.onNodeWithText("办公室网关").performClick()
            rule.onNodeWithText("全部").performClick()
            pick(scenario, listOf(picked))
            waitFor { shows("开始传输") }
            rule.onNodeWithText("开始传输").performClick()
            // The toast must report one success, matching the single picked file.
            waitFor { ShadowToast.getTextOfLatestToast() == "上传完成: 成功 1 个" }

            val received = File(receiveDir, "报告.pdf")
            waitFor { received.exists() }
            assertArrayEquals(picked.readBytes(), received.readBytes())
            // Opens the gateway's task database with flags 0 to check that the server recorded the
            // file's name and its exact byte length.
            android.database.sqlite.SQLiteDatabase.openDatabase(db.path, null, 0).use { table ->
                table.rawQuery("SELECT name, size FROM received_files", null).use { row ->
                    assertTrue(row.moveToFirst())
                    assertEquals("报告.pdf" to picked.length(), row.getString(0) to row.getLong(1))
                }
            }
            // The scanner must list exactly one completed file, the one just received.
            assertEquals("报告.pdf", ReceivedFileScanner.scanCompletedFiles().single().fileName)

            // Swapping to ListScreen on the same view model shows the received file as a finished
            // task.
            scenario.onActivity { it.setContent { ListScreen(it.viewModel) } }
            waitFor { shows("状态: 已完成") }
            assertTrue(shows("报告.pdf") && shows("3 MB"))
        }
    }

    @Test
    fun anUndecodableNameIsABadRequestAndTheServerGoesOn() {
        startGatewayServer()
        // Writes a raw HTTP request by hand, with a five-byte body, and returns only the status
        // line of the reply.
        fun upload(name: String) = Socket("127.0.0.1", 60031).use {
            it.getOutputStream().write("POST /upload?name=$name HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }
        // In 100%.txt the percent sign is not followed by two hex digits, so the name cannot be
        // decoded and the server must answer 400.
        assertEquals("HTTP/1.1 400 Bad Request", upload("100%.txt"))
        // A second connection proves the bad request did not end the server's accept loop.
        assertEquals("HTTP/1.1 200 OK", upload("after.txt"))
        assertEquals("hello", File(receiveDir, "after.txt").readText())
    }

    @Test
    fun transfersPauseResumeAndDeleteFromTheList() {
        startGatewayServer()
        // a link to the gateway that holds each upload until released, so it stays in progress
        ServerSocket(60032, 2, InetAddress.getByName("127.0.0.1")).use { link ->
            val held = java.util.concurrent.LinkedBlockingQueue<Socket>()
            // Accepts each connection on the holding link and parks it unread, so the upload
            // stalls mid-transfer; the daemon thread stops once closing the ServerSocket makes
            // accept throw.
            thread(isDaemon = true) { runCatching { while (true) held += link.accept() } }
            val big = pickedFile("大文件.bin", 16 * 1024 * 1024)
            // The upload targets port 60032, the holding link, not the gateway, and the task
            // exists before the activity opens.
            Fsvpn.uploadFile(big.path, "127.0.0.1:60032")
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { it.setContent { ListScreen(it.viewModel) } }
                waitFor { shows("状态: 上传中") }
                rule.onNodeWithContentDescription("暂停任务").performClick()
                waitFor { shows("状态: 已暂停") }
                rule.onNodeWithContentDescription("恢复上传任务").performClick()
                // Two held sockets are expected: the one from the first attempt and the one opened
                // after resuming.
                waitFor { shows("状态: 上传中") && held.size == 2 }
                // Each held connection is spliced to a fresh connection to the real file server,
                // with one thread per direction.
                held.forEach { peer ->
                    val gateway = Socket("127.0.0.1", 60031)
                    // Once the request stream ends, shutdownOutput half-closes the gateway socket
                    // so the server sees end of input.
                    thread(isDaemon = true) { runCatching { peer.getInputStream().copyTo(gateway.getOutputStream()) }; runCatching { gateway.shutdownOutput() } }
                    // Closing the peer after the response is copied ends the app's side of that
                    // connection.
                    thread(isDaemon = true) { runCatching { gateway.getInputStream().copyTo(peer.getOutputStream()); peer.close() } }
                }
                waitFor { shows("状态: 已完成") }
                // The bytes match only if the resumed upload carried the whole 16 MiB across both
                // connections.
                assertArrayEquals(big.readBytes(), File(receiveDir, "大文件.bin").readBytes())
                rule.onNodeWithContentDescription("取消或删除任务").performClick()
                waitFor { !shows("大文件.bin") }
                // Deleting the completed task must also empty the core's local task list, which
                // comes back as an empty JSON array.
                assertEquals("[]", Fsvpn.getLocalTasks("{}"))
            }
        }
    }

    @Test
    fun aLongPressCopiesThePeerAddressAndTheRenameDialogRenamesThisNode() {
        // Registers this node on the stub server first, so the later rename has a node record to
        // update.
        runBlocking { TestApi.getNetworkInfo(app, "DEMO-2026") }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            showManageScreen(scenario)
            rule.onNodeWithText("办公室网关").performTouchInput { longClick() }
            // The toast and the clipboard carry the address without its /24 prefix length.
            waitFor { ShadowToast.getTextOfLatestToast() == "已复制: 10.66.0.2" }
            assertEquals("10.66.0.2", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
            scenario.onActivity { it.viewModel.setList(listOf(gateway.copy(ip = "10.66.0.5/24"))) }   // a refresh moves the peer
            waitFor { shows("IP:10.66.0.5/24") }
            // The second long press must copy the new address, so the copy has to read the current
            // list rather than a value kept from the first press.
            rule.onNodeWithText("办公室网关").performTouchInput { longClick() }
            waitFor { ShadowToast.getTextOfLatestToast() == "已复制: 10.66.0.5" }

            // After toggleEnabled the dialog titled 本机名称 appears, holding the name field.
            scenario.onActivity { it.viewModel.toggleEnabled() }
            waitFor { shows("本机名称") }
            // Index 0 picks the first node with that text; performTextReplacement clears the field
            // before typing.
            rule.onAllNodesWithText("请输入名称")[0].performTextReplacement("书房电脑")
            rule.onNodeWithText("确认").performClick()
            // The stub server keys nodes by the ANDROID_ID set in AppTestBase, so this node's
            // record must show the new name.
            waitFor { server.node("a1b2c3d4e5f60718")!!.name == "书房电脑" }
        }
    }

    @Test
    fun anUnreadableFileCountsAsFailed() {
        // The file is never written, so its Uri cannot be read, although the entry claims one
        // byte.
        val gone = SelectedFile(Uri.fromFile(File(app.filesDir, "gone.txt")), "gone.txt", 1)
        // The progress callback is ignored; the single result for the unreadable file must report
        // failure.
        assertFalse(runBlocking { batchUploadFiles(app, listOf(gone), gateway) { _, _, _ -> } }.single().success)
    }

    @Test
    fun receivedFilesAreListedNewestFirstMergedWithoutDuplicatesAndDismissable() {
        receiveDir.mkdirs()
        // 1_000_000_000_000 and 1_700_000_000_000 are epoch milliseconds, so b.txt is the newer
        // file.
        val old = File(receiveDir, "a.txt").apply { writeText("a"); setLastModified(1_000_000_000_000) }
        File(receiveDir, "b.txt").apply { writeText("b"); setLastModified(1_700_000_000_000) }
        File(receiveDir, ".hidden").writeText("x")
        // Newest first by last-modified time, with the dot file .hidden left out.
        assertEquals(listOf("b.txt", "a.txt"), ReceivedFileScanner.scanCompletedFiles().map { it.fileName })

        val active = UploadTask(id = "t1", fileName = "a.txt", status = "uploading", lastActiveTime = "2099-01-01T00:00:00Z")
        // The active task for a.txt replaces its disk record and comes first; b.txt stays as a
        // disk record whose id is disk- plus its absolute path's hashCode.
        assertEquals(listOf("t1", "disk-${File(receiveDir, "b.txt").absolutePath.hashCode()}"), ReceivedFileScanner.mergeWithActiveTasks(listOf(active)).map { it.id })

        // Dismisses the newest record, b.txt.
        ReceivedFileScanner.dismissRecord(ReceivedFileScanner.scanCompletedFiles().first())
        assertEquals(listOf("a.txt"), ReceivedFileScanner.scanCompletedFiles().map { it.fileName })
        // Dismissing one record leaves the other file, a.txt, on disk.
        assertTrue(old.exists())
    }

    @Test
    fun atMostTwentyDistinctFilesAreSelected() {
        val files = (1..25).map { pickedFile("f$it.txt", 10) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            showManageScreen(scenario)
            rule.onNodeWithText("办公室网关").performClick()
            rule.onNodeWithText("全部").performClick()
            pick(scenario, files.take(15))
            waitFor { shows("已选择 15 个文件（最多20个）") }
            rule.onNodeWithText("添加更多").performClick()
            rule.onNodeWithText("全部").performClick()
            // drop(10) gives f11 to f25, five of which repeat the first pick, so 25 distinct files
            // are offered and the selection must stop at 20.
            pick(scenario, files.drop(10))
            waitFor { shows("已选择 20 个文件（最多20个）") }
        }
    }
}
