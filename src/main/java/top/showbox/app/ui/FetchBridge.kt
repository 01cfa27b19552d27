/*
 * Collects the body of a fetch that runs in a WebView and reports back through JavaScript calls. A
 * Kotlin caller registers a Req with newRequest, passes the id to the page, then waits on the
 * Req's latch. The page calls onMeta for status and size, onChunk for each base64 piece and onDone
 * at the end. Chunks go straight to the output stream when there is one, and otherwise into the
 * chunk map by index.
 */
package top.showbox.app.ui

import android.util.Base64
import android.webkit.JavascriptInterface
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * JavaScript bridge that receives fetched response data from a WebView as
 * base64 chunks, either writing it to an output stream or collecting it in memory.
 */
class FetchBridge {
    /**
     * Ids come from a counter starting at 1. Entries stay until remove is called, and callbacks
     * for an unknown or removed id are ignored.
     */
    private val reqs = ConcurrentHashMap<Int, Req>()
    private val nextId = AtomicInteger(1)

    /**
     * Per-request state, whose fields the callbacks change under lock. error is volatile so a
     * waiter can read it after the latch opens, and total stays -1 until onMeta reports a size.
     */
    class Req(
        val lock: Any = Any(),
        val chunks: MutableMap<Int, ByteArray> = mutableMapOf(),
        var out: FileOutputStream? = null,
        var base: Long = 0,
        var bytesDone: Long = 0,
        var total: Long = -1,
        var status: Int = 0,
        @Volatile var error: String? = null,
        var onChunk: ((Long, Long) -> Unit)? = null,
        val latch: CountDownLatch = CountDownLatch(1)
    )

    /** Allocate a new request slot for the given output stream. */
    fun newRequest(out: FileOutputStream?, base: Long, onChunk: ((Long, Long) -> Unit)?): Pair<Int, Req> {
        val id = nextId.getAndIncrement()
        val req = Req(out = out, base = base, onChunk = onChunk)
        reqs[id] = req
        return id to req
    }

    fun remove(id: Int) {
        reqs.remove(id)
    }

    /**
     * WebView calls these methods on its own background thread, which is why the map is concurrent
     * and each request has a lock.
     */
    @JavascriptInterface
    fun onMeta(id: Int, status: Int, total: Long) {
        val req = reqs[id] ?: return
        synchronized(req.lock) {
            req.status = status
            req.total = total
        }
    }

    @JavascriptInterface
    fun onChunk(id: Int, index: Int, b64: String) {
        val req = reqs[id] ?: return
        val bytes = try {
            Base64.decode(b64, Base64.DEFAULT)
        } catch (_: Exception) {
            return
        }
        var notify: (() -> Unit)? = null
        synchronized(req.lock) {
            val out = req.out
            if (out != null) {
                try {
                    out.write(bytes)
                    out.flush()
                } catch (_: Exception) {
                    req.error = "Download interrupted"
                    // A failed write records an error and releases the waiter early, and the chunk
                    // is not counted.
                    req.latch.countDown()
                    return
                }
                req.bytesDone += bytes.size
            } else {
                req.chunks[index] = bytes
                req.bytesDone += bytes.size
            }
            // Progress is base plus the bytes received so far. For example, base 1000 plus two
            // 500-byte chunks reports 2000 against total.
            req.onChunk?.let { cb ->
                val base = req.base
                val bd = req.bytesDone
                val total = req.total
                notify = { cb(base + bd, total) }
            }
        }
        // The callback runs outside the lock so a slow listener does not hold up other bridge
        // calls for the same request.
        notify?.invoke()
    }

    @JavascriptInterface
    fun onDone(id: Int, totalBytes: Long, status: Int, error: String) {
        val req = reqs[id] ?: return
        synchronized(req.lock) {
            // A zero status or an empty error keeps the values already recorded, and counting down
            // an already released latch has no further effect.
            if (status != 0) req.status = status
            if (error.isNotEmpty()) req.error = error
        }
        req.latch.countDown()
    }
}
