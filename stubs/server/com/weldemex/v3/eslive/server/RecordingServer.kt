package com.weldemex.v3.eslive.server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the recording host the replay screen fetches its m3u8 playlist from. It listens on
 * 127.0.0.1 (a free port) and is reached as the JVM's HTTP proxy (http.proxyHost/http.proxyPort),
 * so a request for any host is answered from [files] by its path: the playlist text with 200, or
 * 404 for a path it does not hold. [requests] records the URLs asked for.
 */
class RecordingServer {
    val files = ConcurrentHashMap<String, String>()
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    private var oldHost: String? = null
    private var oldPort: String? = null

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            val body = files[exchange.requestURI.path]
            val bytes = (body ?: "not found").toByteArray()
            exchange.responseHeaders.add(
                "Content-Type",
                if (body != null) "application/vnd.apple.mpegurl" else "text/plain"
            )
            exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    /** Starts serving and points the JVM's HTTP proxy at this server. */
    fun start(): RecordingServer {
        server.start()
        oldHost = System.getProperty("http.proxyHost")
        oldPort = System.getProperty("http.proxyPort")
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        return this
    }

    /** Stops serving and puts the proxy properties back as they were. */
    fun stop() {
        restore("http.proxyHost", oldHost)
        restore("http.proxyPort", oldPort)
        server.stop(0)
    }

    private fun restore(key: String, value: String?) {
        if (value == null) System.clearProperty(key) else System.setProperty(key, value)
    }

    companion object {
        /** An HLS playlist text listing the given 10 s segments. */
        fun playlist(vararg segments: String): String =
            "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n" +
                segments.joinToString("") { "#EXTINF:10.0,\n$it\n" } + "#EXT-X-ENDLIST\n"
    }
}
