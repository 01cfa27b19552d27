/*
 * Downloads URLs through a WebView's own fetch() so that the request carries the page's
 * same-origin credentials, and hands the bytes back to Kotlin. A caller gets a session from wrap,
 * which also registers that session's bridge under the JS name WebFetchBridge, and then calls
 * fetchBytes, fetchText or fetchMp4 from a thread other than the main one, since each of them
 * blocks on a latch. Each fetch asks the bridge for an id and a request record, fills a JS
 * template, and posts it to the main thread. The script reports back through onMeta, onChunk and
 * onDone, and the calling thread then reads status, error and chunks under the record's lock. The
 * directPage flag picks the top-level template or the iframe template, and it is read once at the
 * start of each fetch.
 */
package top.showbox.app.ui

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Runs same-origin fetch() calls inside a WebView and streams the
 * response back to Kotlin through the `WebFetchBridge` JS interface.
 *
 * Two execution modes:
 *
 *   • **Iframe mode** ([directPage] = false): the fetch() runs inside
 *     the contentWindow of the page's first <iframe>, and chunks come
 *     back through the `WebFetchBridge` reachable from that window.
 *
 *   • **Direct mode** ([directPage] = true): there is no iframe to
 *     reach into. We fetch in the top-level page.
 *
 * One session, with its own [FetchBridge] registered as
 * `WebFetchBridge`, is kept per WebView.
 */
class LiveSession private constructor(
    webView: WebView,
    private val isAlive: () -> Boolean,
) {
    /**
     * A weak reference, so the session does not keep the WebView alive; once the WebView is
     * collected, webViewOrThrow reports the player as closed.
     */
    private val webViewRef = WeakReference(webView)
    /**
     * evaluateJavascript has to run on the main thread, so all script execution is posted through
     * this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One bridge per session; wrap registers it on the WebView, and every request id it issues is
     * later removed in a finally block.
     */
    private val bridge = FetchBridge()

    /** True when the WebView is the navigation target (not an iframe). */
    @Volatile var directPage: Boolean = false

    /**
     * A dead session and a collected WebView throw the same message, so callers cannot tell the
     * two cases apart.
     */
    private fun webViewOrThrow(): WebView {
        if (!isAlive()) {
            throw RuntimeException("Download stopped: the player was closed")
        }
        return webViewRef.get()
            ?: throw RuntimeException("Download stopped: the player was closed")
    }

    /**
     * Fire and forget: isAlive is checked again when the post runs, because the player may close
     * in between. Errors inside the post are swallowed, so a failure there only shows up to
     * callers as a timeout.
     */
    private fun eval(js: String) {
        val wv = webViewOrThrow()
        mainHandler.post {
            try { if (isAlive()) wv.evaluateJavascript(js, null) }
            catch (_: Exception) {}
        }
    }

    // ---- Diagnostics ----

    /**
     * Probe whether the iframe contentWindow is reachable. Posts back
     * one of: "ok" (window reachable + location readable), "no-iframe"
     * (no <iframe> on the page), "null-window" (no contentWindow),
     * "blocked:<ExceptionName>" (access threw), "probe-timeout" or
     * "probe-error".
     *
     * The verdict is delivered exactly once via [callback].
     */
    fun probeIframeAsync(callback: (String) -> Unit) {
        // With no WebView the verdict is delivered at once, and no timeout is scheduled.
        val wv = try { webViewOrThrow() } catch (_: Exception) {
            callback("probe-error"); return
        }
        // One flag is shared by the timeout, the JS callback and both error paths, so only the
        // first verdict reaches the callback.
        val ab = AtomicBoolean(false)
        // Fallback timeout: if the JS callback never fires, declare
        // 'probe-timeout' instead of hanging the caller forever.
        mainHandler.postDelayed({ once(ab, callback, "probe-timeout") }, PROBE_TIMEOUT_MS)
        // The timeout is posted before the script, so it covers the whole wait, including any
        // queueing on the main thread.
        mainHandler.post {
            try {
                if (!isAlive()) {
                    once(ab, callback, "probe-error"); return@post
                }
                // The callback receives the result as a JSON-encoded value. The string "ok"
                // arrives as "\"ok\"", and removeSurrounding strips the quotes. A null or empty
                // result becomes probe-error.
                wv.evaluateJavascript(JS_PROBE_IFRAME) { v ->
                    val raw = v?.trim()?.removeSurrounding("\"") ?: ""
                    once(ab, callback, raw.ifEmpty { "probe-error" })
                }
            } catch (_: Exception) {
                once(ab, callback, "probe-error")
            }
        }
    }

    /**
     * compareAndSet lets exactly one caller win; the timeout still fires later, but then it does
     * nothing.
     */
    private fun once(ab: AtomicBoolean, f: (String) -> Unit, v: String) {
        if (ab.compareAndSet(false, true)) f(v)
    }

    // ---- Public API ----

    fun fetchBytes(url: String, referer: String): ByteArray {
        // No output stream and no progress callback are given, so the body is gathered in
        // req.chunks and assembled below.
        val (id, req) = bridge.newRequest(null, 0L, null)
        try {
            val template = if (directPage) JS_FETCH_BYTES_PAGE else JS_FETCH_BYTES_IFRAME
            // JSONObject.quote turns the URL into a quoted JS string literal, so quotes or
            // backslashes in it cannot break the script; the id is inserted as a bare number.
            val js = template
                .replace("{{ID}}", id.toString())
                .replace("{{URL}}", JSONObject.quote(url))
            eval(js)
            // The wait is a single 60 s wait for the done signal. On timeout the JS fetch is
            // aborted before the throw, so the page stops the transfer.
            if (!req.latch.await(FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                abortJs(id)
                throw RuntimeException("Download stalled: no data received for 30 seconds")
            }
            // Results are read under the request's lock, so the bridge's writes are all seen
            // together.
            synchronized(req.lock) {
                req.error?.let { throw RuntimeException(it) }
                // A status of 0 means no HTTP response arrived; that happens on the JS catch path,
                // which also sets an error that is thrown first.
                if (req.status != 0 && req.status !in 200..299) {
                    throw RuntimeException("HTTP ${req.status}")
                }
                val out = ByteArrayOutputStream()
                // Chunk keys are the indices off / CH sent by the script, so sorting restores byte
                // order. For example, a 500,000-byte body with CH = 196,608 arrives as indices 0,
                // 1 and 2, the last holding 106,784 bytes. A key mapped to null throws.
                for (idx in req.chunks.keys.sorted()) {
                    out.write(req.chunks[idx] ?: throw RuntimeException("Download incomplete"))
                }
                return out.toByteArray()
            }
        } finally {
            // Runs on success, on a throw and on timeout, so the bridge never keeps a finished
            // request.
            bridge.remove(id)
        }
    }

    /**
     * The whole body is decoded as UTF-8 whatever charset the response declares.
     */
    fun fetchText(url: String, referer: String): String =
        String(fetchBytes(url, referer), Charsets.UTF_8)

    /**
     * Streams straight into dest and returns its final length. The outer loop runs at most twice:
     * a ranged attempt, then, if the server ignores Range, one attempt from byte 0.
     */
    fun fetchMp4(
        url: String,
        dest: File,
        referer: String,
        startAt: Long,
        onProgress: (Int, Long) -> Unit,
        isStalled: () -> Boolean,
    ): Long {
        var resumeAt = startAt
        var noRangeRetried = false

        while (true) {
            // Appends when resuming so the bytes already on disk are kept; on a pass from 0 the
            // file is truncated.
            val out = FileOutputStream(dest, /* append = */ resumeAt > 0)
            // Percent comes from got and total; for example, got = 50,000,000 and total =
            // 200,000,000 gives 25. A total of 0 or less, meaning the size is unknown, reports -1.
            val (id, req) = bridge.newRequest(out, resumeAt, { got: Long, total: Long ->
                onProgress(if (total > 0) (100 * got / total).toInt() else -1, got)
            })
            try {
                val template = if (directPage) JS_FETCH_MP4_PAGE else JS_FETCH_MP4_IFRAME
                val js = template
                    .replace("{{ID}}", id.toString())
                    .replace("{{URL}}", JSONObject.quote(url))
                    .replace("{{START}}", resumeAt.toString())
                eval(js)

                while (true) {
                    // Polling every 2 s lets the loop check liveness and stalls between waits;
                    // there is no overall deadline here, so stall detection is left entirely to
                    // isStalled.
                    if (req.latch.await(2, TimeUnit.SECONDS)) {
                        // A plain 200 to a ranged request means the server ignored
                        // Range: start over once from byte 0.
                        val havePartial = synchronized(req.lock) { req.status == 200 && resumeAt > 0 && !noRangeRetried }
                        if (havePartial) {
                            try { out.close() } catch (_: Exception) {}
                            dest.delete()
                            break
                        }
                        synchronized(req.lock) {
                            req.error?.let { throw RuntimeException(it) }
                            if (req.status != 0 && req.status !in 200..299) {
                                throw RuntimeException("HTTP ${req.status}")
                            }
                        }
                        // Returns the full file length, counting bytes written before startAt.
                        return dest.length()
                    }
                    // Each early exit aborts the JS side first, so the page stops streaming into a
                    // request that has already been removed.
                    if (!isAlive()) {
                        abortJs(id)
                        throw RuntimeException("Download stopped: the player was closed")
                    }
                    if (isStalled()) {
                        abortJs(id)
                        throw RuntimeException("Download stalled: no data received for 30 seconds")
                    }
                    // The same check runs while the transfer is still going, so an ignored Range
                    // is caught without waiting for the whole body to arrive.
                    val havePartial = synchronized(req.lock) { req.status == 200 && resumeAt > 0 && !noRangeRetried }
                    if (havePartial) {
                        abortJs(id)
                        try { out.close() } catch (_: Exception) {}
                        dest.delete()
                        break
                    }
                }
            } finally {
                // Closing out again after the breaks above does no harm; a FileOutputStream
                // ignores repeated close calls.
                bridge.remove(id)
                try { out.close() } catch (_: Exception) {}
            }
            // Reached only through a break; the second pass opens dest without append and sends no
            // Range header.
            resumeAt = 0; noRangeRetried = true
        }
    }

    /**
     * Quietly does nothing when the WebView is gone instead of throwing, because it is called on
     * paths that are about to throw their own error.
     */
    private fun abortJs(id: Int) {
        val wv = webViewRef.get() ?: return
        mainHandler.post {
            try {
                if (isAlive()) wv.evaluateJavascript(
                    JS_ABORT_BOTH.replace("{{ID}}", id.toString()), null,
                )
            } catch (_: Exception) {}
        }
    }

    companion object {
        /**
         * Probe verdict deadline in milliseconds.
         */
        private const val PROBE_TIMEOUT_MS = 5000L
        /**
         * Single wait limit for fetchBytes; fetchMp4 does not use it.
         */
        private const val FETCH_TIMEOUT_MS = 60000L
        /**
         * 196,608 bytes; it is spliced into the byte templates through $CHUNK_BYTES, and each of
         * those slices becomes one onChunk call.
         */
        private const val CHUNK_BYTES = 192 * 1024

        /**
         * Reading location.href is what throws when the iframe is cross-origin, and that
         * exception's name becomes the blocked: verdict.
         */
        private const val JS_PROBE_IFRAME = """
            (function(){try{var f=document.querySelector('iframe');if(!f)return 'no-iframe';var w=f.contentWindow;if(!w)return 'null-window';var u=w.location.href;return 'ok';}catch(e){return 'blocked:'+((e&&e.name)||'err');}})()
        """

        // ---- JS bodies, split for iframe vs direct ----------------------
        // Each one is wrapped in an IIFE and reports back through
        // WebFetchBridge.onChunk / onDone.

        /**
         * Iframe variant: runs fetch() inside the first iframe's
         * contentWindow and sends the chunks through the
         * `WebFetchBridge` reachable from that window. Failures to
         * reach the iframe are reported as 'iframe_unreachable:...'.
         */
        private const val JS_FETCH_BYTES_IFRAME = """
            (function(){
              var id = {{ID}}, url = {{URL}};
              var fr = null;
              try { fr = document.querySelector('iframe'); } catch (e) { fr = null; }
              if (!fr) { window.WebFetchBridge.onDone(id, 0, 0, 'iframe_unreachable:no-iframe'); return; }
              var w = null;
              try { w = fr.contentWindow; } catch (e) {
                window.WebFetchBridge.onDone(id, 0, 0, 'iframe_unreachable:contentWindow:' + ((e && e.name) || 'err'));
                return;
              }
              if (!w) { window.WebFetchBridge.onDone(id, 0, 0, 'iframe_unreachable:null-window'); return; }
              var B = null;
              try { B = w.WebFetchBridge || window.parent.WebFetchBridge; } catch (e) { B = null; }
              if (!B) { window.WebFetchBridge.onDone(id, 0, 0, 'iframe_unreachable:no-bridge'); return; }
              var ctrl = null;
              try {
                ctrl = new w.AbortController();
                w.__webfetch_ctrl = w.__webfetch_ctrl || {};
                w.__webfetch_ctrl[id] = ctrl;
              } catch (e) {
                B.onDone(id, 0, 0, 'iframe_unreachable:abort:' + ((e && e.message) || e));
                return;
              }
              w.fetch(url, {credentials: 'same-origin', signal: ctrl.signal})
                .then(function(r){
                  if (!r.ok) { B.onDone(id, 0, r.status, 'HTTP ' + r.status); return; }
                  return r.arrayBuffer().then(function(buf){
                    var bytes = new w.Uint8Array(buf);
                    var CH = $CHUNK_BYTES;
                    for (var off = 0; off < bytes.length; off += CH) {
                      var slice = bytes.subarray(off, Math.min(off + CH, bytes.length));
                      var bin = '';
                      for (var i = 0; i < slice.length; i += 0x8000) {
                        bin += String.fromCharCode.apply(null, slice.subarray(i, Math.min(i + 0x8000, slice.length)));
                      }
                      B.onChunk(id, off / CH, w.btoa(bin));
                    }
                    B.onDone(id, bytes.length, r.status, '');
                  });
                })
                .catch(function(e){ B.onDone(id, 0, 0, String((e && e.message) || e)); });
            })();
        """

        /** Direct-page variant: fetch runs in the top-level WebView
         *  document. */
        private const val JS_FETCH_BYTES_PAGE = """
            (function(){
              var id = {{ID}}, url = {{URL}};
              var ctrl = new AbortController();
              window.__webfetch_ctrl = window.__webfetch_ctrl || {};
              window.__webfetch_ctrl[id] = ctrl;
              fetch(url, {credentials: 'same-origin', signal: ctrl.signal})
                .then(function(r){
                  if (!r.ok) { window.WebFetchBridge.onDone(id, 0, r.status, 'HTTP ' + r.status); return; }
                  return r.arrayBuffer().then(function(buf){
                    var bytes = new Uint8Array(buf);
                    var CH = $CHUNK_BYTES;
                    for (var off = 0; off < bytes.length; off += CH) {
                      var slice = bytes.subarray(off, Math.min(off + CH, bytes.length));
                      var bin = '';
                      for (var i = 0; i < slice.length; i += 0x8000) {
                        bin += String.fromCharCode.apply(null, slice.subarray(i, Math.min(i + 0x8000, slice.length)));
                      }
                      window.WebFetchBridge.onChunk(id, off / CH, btoa(bin));
                    }
                    window.WebFetchBridge.onDone(id, bytes.length, r.status, '');
                  });
                })
                .catch(function(e){ window.WebFetchBridge.onDone(id, 0, 0, String((e && e.message) || e)); });
            })();
        """

        /**
         * Sends Range: bytes=START- when resuming. The total comes from the number after the slash
         * in Content-Range, so "bytes 1000-1999/5000" gives 5000. Otherwise it is Content-Length
         * plus startAt, so 4000 with startAt 1000 also gives 5000. onMeta is sent before the ok
         * check, so Kotlin sees the status even on errors. Stream reads are sent as they arrive,
         * with a rising index; each one is turned into a binary string in 0x8000-byte slices to
         * keep apply's argument count bounded, then base64-encoded.
         */
        private const val JS_FETCH_MP4_IFRAME = """
            (function(){
              var id = {{ID}}, url = {{URL}}, startAt = {{START}};
              var fr = null;
              try { fr = document.querySelector('iframe'); } catch (e) { fr = null; }
              if (!fr) { window.WebFetchBridge.onDone(id, 0, 0, 'iframe_unreachable:no-iframe'); return; }
              var w = null;
              try { w = fr.contentWindow; } catch (e) {
                window.WebFetchBridge.onDone(id, 0, 0, 'iframe_unreachable:contentWindow:' + ((e && e.name) || 'err'));
                return;
              }
              if (!w) { window.WebFetchBridge.onDone(id, 0, 0, 'iframe_unreachable:null-window'); return; }
              var B = null;
              try { B = w.WebFetchBridge || window.parent.WebFetchBridge; } catch (e) { B = null; }
              if (!B) { window.WebFetchBridge.onDone(id, 0, 0, 'iframe_unreachable:no-bridge'); return; }
              var ctrl = null;
              try {
                ctrl = new w.AbortController();
                w.__webfetch_ctrl = w.__webfetch_ctrl || {};
                w.__webfetch_ctrl[id] = ctrl;
              } catch (e) {
                B.onDone(id, 0, 0, 'iframe_unreachable:abort:' + ((e && e.message) || e));
                return;
              }
              var headers = {};
              if (startAt > 0) headers['Range'] = 'bytes=' + startAt + '-';
              w.fetch(url, {credentials: 'same-origin', signal: ctrl.signal, headers: headers})
                .then(function(r){
                  var total = -1;
                  var cr = r.headers.get('Content-Range');
                  if (cr) { var p = cr.split('/'); if (p.length > 1) total = parseInt(p[1], 10); }
                  if (total < 0) { var cl = r.headers.get('Content-Length'); if (cl) total = parseInt(cl, 10) + startAt; }
                  B.onMeta(id, r.status, total);
                  if (!r.ok) { B.onDone(id, 0, r.status, 'HTTP ' + r.status); return; }
                  if (!r.body) { B.onDone(id, 0, r.status, 'Empty response'); return; }
                  var reader = r.body.getReader();
                  var idx = 0, totalBytes = 0;
                  function pump(){
                    return reader.read().then(function(res){
                      if (res.done) { B.onDone(id, totalBytes, r.status, ''); return; }
                      var v = res.value; totalBytes += v.length;
                      var bin = '';
                      for (var i = 0; i < v.length; i += 0x8000) {
                        bin += String.fromCharCode.apply(null, v.subarray(i, Math.min(i + 0x8000, v.length)));
                      }
                      B.onChunk(id, idx++, w.btoa(bin));
                      return pump();
                    });
                  }
                  return pump();
                })
                .catch(function(e){ B.onDone(id, 0, 0, String((e && e.message) || e)); });
            })();
        """

        /**
         * Same streaming logic as the iframe variant, but fetch, AbortController, btoa and the
         * bridge all come from the top-level window.
         */
        private const val JS_FETCH_MP4_PAGE = """
            (function(){
              var id = {{ID}}, url = {{URL}}, startAt = {{START}};
              var ctrl = new AbortController();
              window.__webfetch_ctrl = window.__webfetch_ctrl || {};
              window.__webfetch_ctrl[id] = ctrl;
              var headers = {};
              if (startAt > 0) headers['Range'] = 'bytes=' + startAt + '-';
              fetch(url, {credentials: 'same-origin', signal: ctrl.signal, headers: headers})
                .then(function(r){
                  var total = -1;
                  var cr = r.headers.get('Content-Range');
                  if (cr) { var p = cr.split('/'); if (p.length > 1) total = parseInt(p[1], 10); }
                  if (total < 0) { var cl = r.headers.get('Content-Length'); if (cl) total = parseInt(cl, 10) + startAt; }
                  window.WebFetchBridge.onMeta(id, r.status, total);
                  if (!r.ok) { window.WebFetchBridge.onDone(id, 0, r.status, 'HTTP ' + r.status); return; }
                  if (!r.body) { window.WebFetchBridge.onDone(id, 0, r.status, 'Empty response'); return; }
                  var reader = r.body.getReader();
                  var idx = 0, totalBytes = 0;
                  function pump(){
                    return reader.read().then(function(res){
                      if (res.done) { window.WebFetchBridge.onDone(id, totalBytes, r.status, ''); return; }
                      var v = res.value; totalBytes += v.length;
                      var bin = '';
                      for (var i = 0; i < v.length; i += 0x8000) {
                        bin += String.fromCharCode.apply(null, v.subarray(i, Math.min(i + 0x8000, v.length)));
                      }
                      window.WebFetchBridge.onChunk(id, idx++, btoa(bin));
                      return pump();
                    });
                  }
                  return pump();
                })
                .catch(function(e){ window.WebFetchBridge.onDone(id, 0, 0, String((e && e.message) || e)); });
            })();
        """

        /**
         * Aborts the controller stored under the id in both the iframe window and the top window,
         * so callers need not know which mode started the fetch. The two tries are separate, so a
         * cross-origin throw on the iframe does not skip the top-level abort.
         */
        private const val JS_ABORT_BOTH = """
            (function(){var id={{ID}};try{var f=document.querySelector('iframe');var w=f&&f.contentWindow;if(w&&w.__webfetch_ctrl&&w.__webfetch_ctrl[id])w.__webfetch_ctrl[id].abort();}catch(e){}try{if(window.__webfetch_ctrl&&window.__webfetch_ctrl[id])window.__webfetch_ctrl[id].abort();}catch(e){}})();
        """

        // ---- LiveSession registry -------------------------------------

        private val sessions = WeakHashMap<WebView, LiveSession>()

        /**
         * Synchronized so that two callers for the same WebView cannot create two sessions and
         * register two bridges.
         */
        @Synchronized
        fun wrap(webView: WebView, isAlive: () -> Boolean): LiveSession {
            // A cached session is returned as it is, and the isAlive passed in this call is
            // discarded.
            sessions[webView]?.let { return it }
            val s = LiveSession(webView, isAlive)
            // A registration failure is ignored, and the session is cached anyway. Android exposes
            // an injected object to page scripts only after the next page load, so wrapping should
            // happen before the page is loaded.
            try { webView.addJavascriptInterface(s.bridge, "WebFetchBridge") } catch (_: Exception) {}
            sessions[webView] = s
            return s
        }
    }
}
