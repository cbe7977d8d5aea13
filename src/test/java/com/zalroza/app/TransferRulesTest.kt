/*
 * Plain JVM checks of the transfer list's time, size, speed and status helpers, plus the URL
 * helper removePathSegmentBeforePort. Before each test the default time zone is pinned to
 * Asia/Shanghai and the locale to US, and both are restored afterwards, because parsing, displayed
 * times and number grouping depend on them.
 */
package com.zalroza.app

import com.zalroza.app.net.UploadTask
import com.zalroza.app.net.latestTimeMillis
import com.zalroza.app.net.sortedByLatestTime
import com.zalroza.app.ui.list.formatFileSize
import com.zalroza.app.ui.list.formatSpeed
import com.zalroza.app.ui.list.formatTime
import com.zalroza.app.ui.list.getStatusInChinese
import com.zalroza.app.ui.widget.removePathSegmentBeforePort
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.util.Locale
import java.util.TimeZone

class TransferRulesTest {
    /**
     * Saved when the test object is built, before chinaTime runs, so restore puts back the JVM's
     * own defaults.
     */
    private val zone = TimeZone.getDefault()
    private val locale = Locale.getDefault()

    @Before
    fun chinaTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        Locale.setDefault(Locale.US)
    }

    @After
    fun restore() {
        TimeZone.setDefault(zone)
        Locale.setDefault(locale)
    }

    @Test
    fun taskTimesParseInTheirZoneAndSortNewestFirst() {
        val utc = UploadTask(id = "utc", startTime = "2026-01-01T00:00:00.123Z")
        val local = UploadTask(id = "local", lastActiveTime = "2026-01-01 09:00:01", startTime = "2030-01-01T00:00:00Z")
        val none = UploadTask(id = "none", startTime = "not a time")
        // The .123 fraction is dropped, so the result is a whole second.
        assertEquals(1767225600000, utc.latestTimeMillis())
        // lastActiveTime wins over the later startTime and, having no zone, is read in Shanghai
        // time: 09:00:01 there is 01:00:01 UTC, which is 3,601,000 ms after the utc task.
        assertEquals(1767229201000, local.latestTimeMillis())
        // An unparseable time gives 0, so such a task sorts last.
        assertEquals(0L, none.latestTimeMillis())
        assertEquals(listOf("local", "utc", "none"), listOf(none, utc, local).sortedByLatestTime().map { it.id })
        // formatTime shows UTC times in the default zone, eight hours ahead; text it cannot parse
        // is returned as it is, and null becomes empty.
        assertEquals("2026-01-01 08:00", formatTime("2026-01-01T00:00:00.5Z"))
        assertEquals("yesterday", formatTime("yesterday"))
        assertEquals("", formatTime(null))
    }

    @Test
    fun sizesSpeedsAndStatusesReadAsShown() {
        // Negative sizes read as 0 B, and below 1024 the bytes are grouped with the US separator.
        // From 1024 up the value is scaled by 1024 and a zero fraction is dropped, so 1024 gives 1
        // KB and 1536 gives 1.5 KB.
        assertEquals(listOf("0 B", "0 B", "1,023 B", "1 KB", "1.5 KB", "5 MB", "1 GB"),
            listOf(-1L, 0L, 1023L, 1024L, 1536L, 5L * 1024 * 1024, 1024L * 1024 * 1024).map(::formatFileSize))
        // Bytes keep one decimal and larger units keep two: 153600 / 1024 gives 150.00 KB/s.
        assertEquals(listOf("0 B/s", "512.0 B/s", "150.00 KB/s", "2.00 MB/s"),
            listOf(0.0, 512.0, 153600.0, 2.0 * 1024 * 1024).map(::formatSpeed))
        // Status matching ignores case, and any other value or null reads as unknown.
        assertEquals(listOf("等待中", "上传中", "已暂停", "已完成", "失败", "已取消", "未知", "未知"),
            listOf("pending", "UPLOADING", "paused", "completed", "failed", "cancelled", "other", null).map(::getStatusInChinese))
    }

    @Test
    fun onlyThePathSegmentRightBeforeThePortIsRemoved() {
        // Only a segment that ends at a colon followed by a port number is removed; with no
        // scheme, no port digits or no segment, the input comes back unchanged.
        assertEquals("http://host:8080/x", removePathSegmentBeforePort("http://host/api:8080/x"))
        assertEquals("http://host:8080", removePathSegmentBeforePort("http://host:8080"))
        assertEquals("host/a:1", removePathSegmentBeforePort("host/a:1"))
        assertEquals("http://host/a:", removePathSegmentBeforePort("http://host/a:"))
    }
}
