// Stand-in for the app's two outside servers, the TMDB v3 API and the video/subtitle stream
// hosts, served together by one local JDK HttpServer for tests or manual runs.
package top.showbox.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * One server on 127.0.0.1: `/3/...` is the TMDB stand-in ([Tmdb]), `/stream/...` the stream host ([StreamHost]).
 * In-process: `val s = StubServer.start(); s.tmdbBase; s.streamBase; s.stop()`.
 * A small front socket relays each connection to the HttpServer after escaping whatever java.net.URI
 * would reject in the request line (raw non-ASCII or control bytes, stray '%'), which HttpServer would
 * otherwise answer with 400 before any handler runs; every response says `Connection: close`.
 */
object StubServer {
    class Running internal constructor(private val front: ServerSocket, private val server: HttpServer, private val pool: ExecutorService) {
        val port: Int = front.localPort
        val tmdbBase = "http://127.0.0.1:$port/3"
        val streamBase = "http://127.0.0.1:$port/stream"
        fun stop() { front.close(); server.stop(0); pool.shutdownNow() }
    }

    val dataFile get() = File(System.getProperty("showbox.stubs.dir", "stubs"), "tmdb-titles.json")

    /** Binds 127.0.0.1:[port] (0 = any free port) and starts serving. */
    fun start(port: Int = 0, data: File = dataFile): Running {
        val tmdb = Tmdb(JSONObject(data.readText()))
        val lo = InetAddress.getLoopbackAddress()
        val server = HttpServer.create(InetSocketAddress(lo, 0), 0)
        server.createContext("/3/") { ex -> handle(ex) {
            // Any method but GET gets 405 here, while the real TMDB v3 API also takes POST and
            // DELETE on some endpoints, such as rating a title.
            val (code, json) = if (ex.requestMethod != "GET") 405 to JSONObject().put("status_message", "Only GET")
                else tmdb.answer(ex.requestURI.rawPath.removePrefix("/3/").trim('/').split('/'), query(ex.requestURI.rawQuery))
            send(ex, code, "application/json;charset=utf-8", json.toString().toByteArray())
        } }
        server.createContext("/stream/") { ex -> handle(ex) { stream(ex, ex.requestURI.rawPath.removePrefix("/stream/")) } }
        server.createContext("/") { ex -> handle(ex) { send(ex, 404, "text/plain", "Not Found".toByteArray()) } }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        server.executor = pool
        server.start()
        val front = ServerSocket(port, 50, lo)
        pool.execute {
            while (!front.isClosed) {
                val c = try { front.accept() } catch (_: java.io.IOException) { break }
                pool.execute { relay(c, server.address.port, pool) }
            }
        }
        return Running(front, server, pool)
    }

    private fun relay(client: Socket, backend: Int, pool: ExecutorService) = try {
        Socket(InetAddress.getLoopbackAddress(), backend).use { b -> client.use {
            val inp = client.getInputStream()
            val line = ByteArrayOutputStream()
            while (true) { val x = inp.read(); if (x < 0) break; line.write(x); if (x == '\n'.code) break }
            b.getOutputStream().write(cleanRequestLine(String(line.toByteArray(), Charsets.ISO_8859_1)).toByteArray(Charsets.ISO_8859_1))
            pool.execute { try { inp.copyTo(b.getOutputStream()); b.shutdownOutput() } catch (_: java.io.IOException) {} }
            b.getInputStream().copyTo(client.getOutputStream())
        } }
    } catch (_: java.io.IOException) {}

    private const val URI_OK = "-_.~!*'();/?:@&=+$,"

    /** "GET <target> HTTP/1.1" with every byte of <target> that java.net.URI rejects %-escaped. */
    private fun cleanRequestLine(line: String): String {
        val s = line.trimEnd('\r', '\n')
        val a = s.indexOf(' ')
        val b = s.lastIndexOf(' ')
        if (a < 0 || b <= a) return line
        fun hex(c: Char?) = c != null && c in "0123456789abcdefABCDEF"
        val t = s.substring(a + 1, b)
        return s.substring(0, a + 1) + t.indices.joinToString("") { i ->
            val c = t[i]
            if (c < '\u0080' && (c.isLetterOrDigit() || c in URI_OK) || c == '%' && hex(t.getOrNull(i + 1)) && hex(t.getOrNull(i + 2))) "$c"
            else "%%%02X".format(c.code)
        } + s.substring(b) + "\r\n"
    }

    private fun handle(ex: HttpExchange, body: () -> Unit) {
        ex.responseHeaders.set("Connection", "close")
        try { body() } catch (_: java.io.IOException) { /* client went away */ } finally { ex.close() }
    }

    /** Tolerant query parsing: "+" is a space, bad %-sequences stay literal, bytes decode as UTF-8 (lossy). */
    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { val i = it.indexOf('='); if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1)) }

    private fun decode(s: String): String {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            val hi = s.getOrNull(i + 1)?.digitToIntOrNull(16)
            val lo = s.getOrNull(i + 2)?.digitToIntOrNull(16)
            when {
                c == '+' -> out.write(' '.code)
                c == '%' && hi != null && lo != null -> { out.write(hi * 16 + lo); i += 2 }
                else -> out.write(c.toString().toByteArray())
            }
            i++
        }
        return String(out.toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    /** GET on the stream host, with `bytes=N-` / `bytes=N-M` range support for every body. */
    private fun stream(ex: HttpExchange, path: String) {
        if (ex.requestMethod != "GET") return send(ex, 405, "text/plain", "Method Not Allowed".toByteArray())
        if (path.startsWith("deny/")) return send(ex, 403, "text/plain", "Forbidden".toByteArray())
        val body = StreamHost.resolve(path) ?: return send(ex, 404, "text/plain", "Not Found".toByteArray())
        val total = body.size
        val h = ex.responseHeaders
        h.set("Content-Type", body.type)
        h.set("Accept-Ranges", "bytes")
        var (from, to, code) = Triple(0L, total - 1, 200)
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        if (range != null) {
            val (a, b) = range.destructured
            from = a.toLong(); to = minOf(to, b.toLongOrNull() ?: to)
            if (from > to) {
                h.set("Content-Range", "bytes */$total")
                ex.sendResponseHeaders(416, -1)
                return
            }
            code = 206
            h.set("Content-Range", "bytes $from-$to/$total")
        }
        val len = to - from + 1
        ex.sendResponseHeaders(code, if (len == 0L) -1 else len)
        var p = from
        while (p <= to) { val n = minOf(65536L, to - p + 1); ex.responseBody.write(body.read(p, p + n)); p += n }
    }
}

/** Runs the stand-ins alone: `[port]` (default 8089); prints both base URLs and blocks. */
fun main(args: Array<String>) {
    val s = StubServer.start(args.getOrNull(0)?.toIntOrNull() ?: 8089)
    println("TMDB stand-in:  ${s.tmdbBase}")
    println("Stream host:    ${s.streamBase}")
    Thread.sleep(Long.MAX_VALUE)
}
