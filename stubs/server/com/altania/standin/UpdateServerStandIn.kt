// Stand-in for Altania's update server: app-version.json, downloads/altania-latest-release.apk and its checksum file.
// The app's backend setting points the update URLs at the family backend stand-in's address, so that stand-in runs
// this one as a filter in front of its own routes. It serves what a test or the start command put in `files`: a
// path such as "app-version.json" or "downloads/altania-latest-release.sha256.txt" to its bytes.
package com.altania.standin

import com.sun.net.httpserver.Filter
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class UpdateServerStandIn : Filter() {
    val files = ConcurrentHashMap<String, ByteArray>()

    /** Serves every file under the folder by its path inside it. */
    fun putFolder(folder: File) {
        folder.walkTopDown().filter { it.isFile }.forEach { files[it.relativeTo(folder).invariantSeparatorsPath] = it.readBytes() }
    }

    override fun description() = "Altania update server stand-in"

    override fun doFilter(exchange: HttpExchange, chain: Chain) {
        // The app asks for "//downloads/...": its base URL keeps a trailing slash.
        val path = exchange.requestURI.path.trimStart('/')
        val bytes = files[path]
        if (exchange.requestMethod != "GET" || bytes == null) {
            chain.doFilter(exchange)
            return
        }
        exchange.use {
            val type = when {
                path.endsWith(".json") -> "application/json"
                path.endsWith(".txt") -> "text/plain"
                else -> "application/vnd.android.package-archive"
            }
            it.responseHeaders.set("Content-Type", type)
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }
}
