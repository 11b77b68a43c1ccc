// Stand-in for Altania's update server: app-version.json, downloads/altania-latest-release.apk and its checksum file,
// served from what a test or the start command put in `files`. The app builds these URLs on its backend setting
// with a doubled slash ("//app-version.json"), which the JDK's HttpServer cannot route (it reads "app-version.json"
// as a host), so this stand-in reads the request line itself. Given a backend port, it forwards every other request
// there, so that one address serves the family backend stand-in and the update files, as the start command needs.
package com.altania.standin

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class UpdateServerStandIn {
    /** A path such as "app-version.json" or "downloads/altania-latest-release.sha256.txt" to the bytes served there. */
    val files = ConcurrentHashMap<String, ByteArray>()
    private var listener: ServerSocket? = null

    /** Serves every file under the folder by its path inside it. */
    fun putFolder(folder: File) {
        folder.walkTopDown().filter { it.isFile }.forEach { files[it.relativeTo(folder).invariantSeparatorsPath] = it.readBytes() }
    }

    /** Starts on 127.0.0.1 (port 0 picks a free port) and returns the bound port. */
    fun start(port: Int = 0, forwardPort: Int? = null): Int {
        val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        listener = socket
        thread(isDaemon = true) {
            while (true) {
                val client = try { socket.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { client.use { runCatching { answer(it, forwardPort) } } }
            }
        }
        return socket.localPort
    }

    fun stop() {
        listener?.close()
        listener = null
    }

    private fun answer(client: Socket, forwardPort: Int?) {
        val input = client.getInputStream().buffered()
        val head = readHead(input) ?: return
        val requestLine = head.substringBefore("\r\n").split(' ')
        val path = requestLine.getOrElse(1) { "" }.substringBefore('?').trimStart('/')
        val bytes = files[path]?.takeIf { requestLine.first() == "GET" }
        val output = client.getOutputStream()
        when {
            bytes != null -> respond(output, "200 OK", contentType(path), bytes)
            forwardPort == null -> respond(output, "404 Not Found", "text/plain", "No such file: $path".toByteArray())
            else -> Socket(InetAddress.getLoopbackAddress(), forwardPort).use { backend ->
                // One request a connection: the backend closes after its answer, and so does this.
                val lines = head.split("\r\n").filter { it.isNotEmpty() && !it.startsWith("Connection:", ignoreCase = true) }
                backend.getOutputStream().write((lines + "Connection: close").joinToString("\r\n", postfix = "\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
                thread(isDaemon = true) { runCatching { input.copyTo(backend.getOutputStream()) } }
                backend.getInputStream().copyTo(output)
            }
        }
        output.flush()
    }

    private fun readHead(input: InputStream): String? {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val next = input.read()
            if (next < 0) return null
            head.append(next.toChar())
        }
        return head.toString()
    }

    private fun contentType(path: String) = when {
        path.endsWith(".json") -> "application/json"
        path.endsWith(".txt") -> "text/plain"
        else -> "application/vnd.android.package-archive"
    }

    private fun respond(output: OutputStream, status: String, type: String, body: ByteArray) {
        output.write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        output.write(body)
    }
}
