/*
 * Receives uploaded files over a minimal HTTP listener: runFileServer accepts connections and runs
 * receiveUpload for each in its own child coroutine. receiveUpload parses the request with
 * readLine, streams the body into a temporary file in targetDir, renames it to the final name and
 * inserts a received_files row. One database handle is shared by every connection and is closed
 * together with the listening socket.
 */
package com.zalroza.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.zalroza.app.helper.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder

/**
 * 接收对等节点上传的文件服务器：HTTP POST/PUT /upload?name=文件名，请求体为文件内容。
 * 文件完整写入 targetDir 后才出现在其中，每次接收记录到 dbPath 的 received_files 表。
 * 一直运行到所在协程被取消。
 */
internal suspend fun runFileServer(host: String, port: Int, dbPath: String, targetDir: File) = withContext(Dispatchers.IO) {
    val server = ServerSocket()
    server.reuseAddress = true
    server.bind(InetSocketAddress(host, port))
    // The 500 ms accept timeout makes accept return regularly so the loop can recheck isActive,
    // and cancellation stops the server within about half a second.
    server.soTimeout = 500
    File(dbPath).parentFile?.mkdirs()
    val db = SQLiteDatabase.openOrCreateDatabase(dbPath, null)
    db.execSQL("CREATE TABLE IF NOT EXISTS received_files (name TEXT, size INTEGER, path TEXT, received_at INTEGER)")
    Logger.i("FileServer", "文件服务器监听 $host:$port", "server")
    try {
        while (isActive) {
            val socket = try {
                server.accept()
            } catch (e: SocketTimeoutException) {
                continue
            }
            launch {
                // a dropped connection (such as ServerConfig's port probe) ends only that request
                try {
                    socket.use { receiveUpload(it, db, targetDir) }
                } catch (e: IOException) {
                    Logger.w("FileServer", "连接中断", "server", e)
                }
            }
        }
    } finally {
        server.close()
        db.close()
        Logger.i("FileServer", "文件服务器已停止", "server")
    }
}

private fun receiveUpload(socket: Socket, db: SQLiteDatabase, targetDir: File) {
    val input = socket.getInputStream().buffered()
    val requestLine = readLine(input)
    // Reads header lines until the first empty line or the end of the stream; names are
    // lower-cased, and for a repeated header the last value wins.
    val headers = generateSequence { readLine(input).takeIf { it.isNotEmpty() } }
        .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
    val (method, target) = requestLine.split(" ").let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
    // Takes the first name= query parameter, URL-decodes it and keeps only its final path segment,
    // so name=a%2Fb.txt becomes b.txt; a decoding error yields null.
    val name = target.substringAfter("?", "").split("&")
        .firstOrNull { it.startsWith("name=") }
        ?.let { runCatching { File(URLDecoder.decode(it.removePrefix("name="), "UTF-8")).name }.getOrNull() }
    val length = headers["content-length"]?.toLongOrNull()
    // Anything other than a POST or PUT to /upload with a non-empty name and a numeric
    // Content-Length is answered with 400.
    if (method !in listOf("POST", "PUT") || !target.startsWith("/upload") || name.isNullOrEmpty() || length == null) {
        respond(socket, 400, """{"code":400,"message":"bad request"}""")
        return
    }
    targetDir.mkdirs()
    val part = File.createTempFile(".$name.", ".part", targetDir)   // one per request
    part.outputStream().use { out ->
        var left = length
        val buffer = ByteArray(64 * 1024)
        // Copies exactly length bytes; if the peer closes early, the loop stops and the size check
        // below catches the shortfall.
        while (left > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            if (read < 0) break
            out.write(buffer, 0, read)
            left -= read
        }
    }
    if (part.length() != length) {
        part.delete()
        respond(socket, 400, """{"code":400,"message":"incomplete"}""")
        return
    }
    // Any existing file with the same name is deleted first, so the rename replaces it.
    val file = File(targetDir, name)
    file.delete()
    part.renameTo(file)
    db.insert("received_files", null, ContentValues().apply {
        put("name", name)
        put("size", length)
        put("path", file.absolutePath)
        put("received_at", System.currentTimeMillis())
    })
    Logger.i("FileServer", "已接收文件: $name ($length 字节)", "server")
    respond(socket, 200, """{"code":0,"message":"ok"}""")
}

/**
 * Reads one line byte by byte, dropping carriage returns and mapping each byte straight to a char,
 * so non-ASCII bytes are not decoded; at the end of the stream it returns whatever was read.
 */
private fun readLine(input: InputStream): String {
    val line = StringBuilder()
    while (true) {
        val c = input.read()
        if (c < 0 || c == '\n'.code) break
        if (c != '\r'.code) line.append(c.toChar())
    }
    return line.toString()
}

private fun respond(socket: Socket, status: Int, body: String) {
    val bytes = body.toByteArray()
    // Only 200 gets the OK reason phrase, and every other status is labelled Bad Request;
    // Content-Length counts body bytes, not characters.
    val head = "HTTP/1.1 $status ${if (status == 200) "OK" else "Bad Request"}\r\n" +
        "Content-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
    socket.getOutputStream().apply {
        write(head.toByteArray())
        write(bytes)
        flush()
    }
}
