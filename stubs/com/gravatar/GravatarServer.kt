// Stand-in for Gravatar's avatar service (gravatar.com, an outside server): a small HTTP server on
// this machine's loopback address answering GET /avatar/<hash> with the image kept for that hash,
// or 404 for a hash it does not know (Gravatar's answer when asked with d=404). The app's
// HttpGravatarFetcher is pointed at it through the system property greywall.gravatar.url.
package com.gravatar

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class GravatarServer : Closeable {
    private val images = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/avatar/") { exchange ->
            exchange.use {
                // Query parameters are ignored, so an unknown hash always gets 404, which Gravatar
                // returns only when asked with d=404.
                val hash = it.requestURI.path.removePrefix("/avatar/").lowercase()
                val image = images[hash]
                if (it.requestMethod != "GET" || image == null) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.responseHeaders.add("Content-Type", image.first)
                    it.sendResponseHeaders(200, image.second.size.toLong())
                    it.responseBody.write(image.second)
                }
            }
        }
        start()
    }

    /** Where the server answers, e.g. http://127.0.0.1:41234 (without the /avatar/ path). */
    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    /** Keeps the image served for the hash (Gravatar's SHA-256 of the trimmed, lowercased email). */
    fun put(hash: String, mimeType: String, bytes: ByteArray) {
        images[hash.lowercase()] = mimeType to bytes
    }

    override fun close() {
        server.stop(0)
    }
}
