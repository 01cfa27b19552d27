/*
 * Turns a title key from the launching intent into an offline download. A WebView loads a
 * generated player page, and its resource requests are watched for a downloadable stream URL; each
 * hit restarts a settle timer on the main handler. When the timer fires, the activity probes the
 * player iframe through a live session. It then either hands the last URL and that session to the
 * download manager, or reloads the direct embed page once and repeats the capture. All capture
 * state lives on the main thread, and flags make sure the download starts at most once and at most
 * one failure is reported.
 */
package top.showbox.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import top.showbox.app.R
import top.showbox.app.data.AppDownloadManager
import top.showbox.app.data.CatalogueStore
import top.showbox.app.data.DownloadEvent
import top.showbox.app.data.ResolvedStream
import top.showbox.app.data.StreamCapture
import top.showbox.app.data.Title

/**
 * "Prepare download": loads the player page in a WebView, waits until a downloadable stream URL
 * appears (plus a short settle for a later variant), then starts the offline download via
 * [AppDownloadManager] with the live session. If the iframe probe fails, reloads the direct embed
 * page. A capture failure or cancel is reported to [AppDownloadManager] as failed.
 */
class DownloadPrepActivity : AppCompatActivity() {

    companion object {
        /**
         * Extra keys written by intent() and read back in onCreate; season and episode fall back
         * to 1 when absent.
         */
        private const val EXTRA_KEY = "title_key"
        private const val EXTRA_SEASON = "season"
        private const val EXTRA_EPISODE = "episode"

        /** Max wait for the stream URL before declaring the title unavailable. */
        private const val CAPTURE_TIMEOUT_MS = 90_000L
        /** After the first URL appears, wait a short settle for any better variant, capped here. */
        private const val SETTLE_MS = 3_000L
        private const val SETTLE_CAP_MS = 10_000L

        /**
         * Builds the only intent onCreate accepts: the title key is required, since onCreate
         * finishes immediately without it.
         */
        fun intent(context: Context, titleKey: String, season: Int, episode: Int): Intent =
            Intent(context, DownloadPrepActivity::class.java).apply {
                putExtra(EXTRA_KEY, titleKey)
                putExtra(EXTRA_SEASON, season)
                putExtra(EXTRA_EPISODE, episode)
            }
    }

    private lateinit var webView: WebView
    private var title: Title? = null
    private var titleKey = ""
    private var season = 1
    private var episode = 1

    /** The latest captured stream URL; drives the settle timer. */
    private var streamUrl: String? = null
    /**
     * Wall-clock time of the first URL captured from the current page, 0 meaning none yet;
     * reloadDirectEmbed resets it so the direct page gets its own settle budget.
     */
    private var firstUrlAt = 0L
    /**
     * Set once the manager owns the download; after that, new URLs, timers and probe results are
     * ignored and onDestroy reports no cancel.
     */
    private var downloadStarted = false
    /**
     * Set by reportTerminal so at most one failure is reported and later URLs or timers are
     * ignored.
     */
    private var terminalReported = false
    /** True once we've navigated to the direct embed page (iframe probe failed). */
    private var directMode = false
    /** True once we've already reloaded to the direct embed page (prevents a second reload). */
    private var directReloaded = false
    /** True while probing the iframe (prevents a double probe from a late stream URL). */
    private var probing = false

    /**
     * Every post goes to the main looper, so capture state is only touched on the main thread even
     * though requests are intercepted on another one.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Kept as fields so removeCallbacks can cancel these exact pending instances when the settle
     * window restarts or the activity is destroyed.
     */
    private val settleRunnable = Runnable { startDownload() }
    private val timeoutRunnable = Runnable { onCaptureTimeout() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_prep)
        CatalogueStore.load(this)

        // A missing key finishes before title is set, so the cancel report in onDestroy has no
        // title and sends nothing.
        titleKey = intent.getStringExtra(EXTRA_KEY) ?: run { finish(); return }
        season = intent.getIntExtra(EXTRA_SEASON, 1)
        episode = intent.getIntExtra(EXTRA_EPISODE, 1)
        val t = CatalogueStore.title(titleKey)
        if (t == null) { finish(); return }
        title = t
        if (CatalogueStore.isFuture(t)) { finish(); return }   // not released yet — nothing exists to download

        findViewById<TextView>(R.id.prep_title).text = t.title
        findViewById<TextView>(R.id.prep_subtitle).text =
            if (t.isTv) "S$season · E$episode" else t.year.toString()
        findViewById<ImageView>(R.id.prep_back).setOnClickListener { finish() }

        webView = findViewById(R.id.prep_webview)
        setupWebView()
        // Started once, before the page loads, and never restarted, so this single deadline covers
        // the iframe attempt and any direct-embed reload.
        mainHandler.postDelayed(timeoutRunnable, CAPTURE_TIMEOUT_MS)

        // The generated HTML gets the player origin as its base URL, so its relative URLs and
        // same-origin checks resolve against that origin.
        webView.loadDataWithBaseURL(
            "https://cinesrc.st/",
            standalonePlayerHtml(t.id, t.isMovie, season, episode),
            "text/html", "UTF-8", null,
        )
    }

    private fun setupWebView() {
        setupPlayerWebView(webView)
        webView.webViewClient = object : WebViewClient() {
            // Subresource fetches (MP4/HLS/subtitles) pass through here, off the main thread; the
            // stream URL is handed to the main thread, which owns the capture state.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                if (StreamCapture.isDownloadableStreamUrl(url)) mainHandler.post { onStreamUrl(url) }
                // Subtitle URLs are recorded straight from the interception thread rather than
                // posted to the main thread.
                if (StreamCapture.isSubtitleUrl(url)) StreamCapture.recordSubtitle(titleKey, season, episode, url)
                // Returning the default result lets every request load normally, so watching never
                // changes what the page receives.
                return super.shouldInterceptRequest(view, request)
            }
        }
    }

    /** A stream URL appeared — record it and (re)start the short settle window. */
    private fun onStreamUrl(url: String) {
        // A URL arriving after hand-off or after a reported failure must not restart the settle
        // timer.
        if (downloadStarted || terminalReported) return
        streamUrl = url
        StreamCapture.record(titleKey, season, episode, url)
        // Copy the WebView's cookies for the stream URL and the player origin.
        try {
            val cm = CookieManager.getInstance()
            StreamCapture.recordCookies(url, cm.getCookie(url))
            StreamCapture.recordCookies("https://cinesrc.st/", cm.getCookie("https://cinesrc.st/"))
        } catch (_: Exception) {}
        if (firstUrlAt == 0L) firstUrlAt = System.currentTimeMillis()
        // Each URL restarts a wait of at most 3 s, but never past 10 s after the first URL. A URL
        // 2 s in waits 3 s, one at 8.5 s waits 1.5 s, and one at 12 s waits 0, so it starts on the
        // next loop pass.
        val wait = (SETTLE_CAP_MS - (System.currentTimeMillis() - firstUrlAt)).coerceAtLeast(0L)
            .coerceAtMost(SETTLE_MS)
        // Removing first keeps a single pending settle timer, so only the last URL in a burst
        // triggers startDownload.
        mainHandler.removeCallbacks(settleRunnable)
        mainHandler.postDelayed(settleRunnable, wait)
    }

    /** Stream URL captured — probe the iframe (iframe mode) or start immediately (direct mode);
     *  reload to the direct embed page if the probe fails. */
    private fun startDownload() {
        if (downloadStarted || terminalReported || isFinishing || isDestroyed) return
        // Guard against the timer firing before any URL is recorded.
        if (streamUrl == null) return
        val t = title ?: return
        // After the fallback reload the probe is skipped, so the direct page is never probed and
        // the reload happens at most once.
        if (directMode || directReloaded) { beginDownload(); return }
        // Stops a second settle firing from starting an overlapping probe while one is pending.
        if (probing) return
        probing = true
        setStatus("Preparing download…")
        // The lambda reports whether the activity is still alive; a new session is wrapped here
        // and again in beginDownload.
        val session = LiveSession.wrap(webView) { !isFinishing && !isDestroyed }
        session.probeIframeAsync { result ->
            probing = false
            // probing is cleared before this check so a probe that lands late never leaves later
            // settles blocked.
            if (isFinishing || isDestroyed || downloadStarted || terminalReported) return@probeIframeAsync
            when (result) {
                "ok", "probe-timeout" -> {
                    // A probe timeout is treated like success: stay in iframe mode.
                    beginDownload()
                }
                else -> {
                    // Any result other than ok or probe-timeout switches to the direct embed page.
                    reloadDirectEmbed()
                }
            }
        }
    }

    /** Iframe failed — navigate to the direct embed page. */
    private fun reloadDirectEmbed() {
        val t = title ?: return
        // directMode tells the later session it is on the direct page and directReloaded stops
        // another reload. The capture state is reset so only URLs from the new page count.
        directReloaded = true
        directMode = true
        streamUrl = null
        firstUrlAt = 0L
        downloadStarted = false
        mainHandler.removeCallbacks(settleRunnable)
        setStatus("Preparing download…")
        // The TV variant adds season and episode as query parameters; beginDownload builds the
        // same URL for the resolved stream.
        val directUrl = if (t.isMovie) "https://cinesrc.st/embed/movie/${t.id}"
                        else "https://cinesrc.st/embed/tv/${t.id}?s=$season&e=$episode"
        try {
            webView.loadUrl(directUrl)
        } catch (_: Exception) {
            // The failure is reported before finish, so the terminal flag makes onDestroy skip its
            // cancel report.
            reportTerminal("Could not open the video player for this title. Try playing it online instead.")
            finish()
        }
    }

    /** Start the offline download with the live session; events update the status views. */
    private fun beginDownload() {
        if (downloadStarted || terminalReported || isFinishing || isDestroyed) return
        val url = streamUrl ?: return
        val t = title ?: return
        // Set before the manager call, so any later URL, timer or onDestroy treats the download as
        // handed off and reports nothing more.
        downloadStarted = true
        // Cancelling the capture deadline means a long download can't be failed by it.
        mainHandler.removeCallbacks(timeoutRunnable)
        setStatus("Downloading…")
        val session = LiveSession.wrap(webView) { !isFinishing && !isDestroyed }
        session.directPage = directMode
        val embedUrl = if (t.isMovie) "https://cinesrc.st/embed/movie/${t.id}"
                       else "https://cinesrc.st/embed/tv/${t.id}?s=$season&e=$episode"
        // The sniffed URL is passed as already resolved, marked as sniffer-sourced and tied to the
        // embed page it belongs to.
        val pre = ResolvedStream(url, ResolvedStream.Source.SNIFFER, embedUrl)
        AppDownloadManager.startWithLiveSession(this, t, season, episode, session, pre) { event ->
            // Ignore events that arrive after the activity is going away.
            if (isFinishing || isDestroyed) return@startWithLiveSession
            when (event) {
                is DownloadEvent.Resolving -> setStatus("Finding stream…")
                is DownloadEvent.Progress -> setDownloadProgress(event.percent)
                is DownloadEvent.Done -> {
                    Toast.makeText(this, "Downloaded — find it in Downloads.", Toast.LENGTH_SHORT).show()
                    finish()
                }
                is DownloadEvent.Unavailable -> {
                    Toast.makeText(this, event.reason, Toast.LENGTH_LONG).show()
                    finish()
                }
                is DownloadEvent.Failed -> {
                    Toast.makeText(this, event.reason, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    private fun onCaptureTimeout() {
        // Returns quietly if the download already began or a failure was reported; otherwise the
        // reason is both reported and shown.
        if (downloadStarted || terminalReported) return
        val reason = "Could not find a downloadable stream for this title — the player uses a protected stream. Try playing it online instead."
        reportTerminal(reason)
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
        finish()
    }

    private fun reportTerminal(reason: String) {
        if (terminalReported) return
        // The flag is set even when title is null, so a second call still does nothing.
        terminalReported = true
        val t = title ?: return
        AppDownloadManager.reportFailed(this, t, season, episode, reason)
    }

    private fun setStatus(text: String) {
        findViewById<TextView>(R.id.prep_status).text = text
        // Every status text switches the bar back to indeterminate; only setDownloadProgress makes
        // it determinate.
        findViewById<ProgressBar>(R.id.prep_progress).isIndeterminate = true
    }

    private fun setDownloadProgress(percent: Int) {
        val bar = findViewById<ProgressBar>(R.id.prep_progress)
        bar.isIndeterminate = false
        // A negative percent means unknown: the bar stays determinate at its last value and the
        // text drops the percentage.
        if (percent >= 0) bar.progress = percent
        findViewById<TextView>(R.id.prep_status).text =
            if (percent >= 0) "Downloading… $percent%" else "Downloading…"
    }

    override fun onDestroy() {
        // Leaving before hand-off counts as a cancel; reportTerminal drops it if a failure was
        // already reported or no title was loaded.
        if (!downloadStarted) {
            reportTerminal("Download cancelled")
        }
        // Pending timers are removed so neither runs against a destroyed activity and WebView.
        mainHandler.removeCallbacks(settleRunnable)
        mainHandler.removeCallbacks(timeoutRunnable)
        // The check covers the early finish paths in onCreate, which return before the WebView is
        // assigned. Each teardown step is wrapped so a failure still reaches super.onDestroy.
        if (::webView.isInitialized) {
            try { (webView.parent as? ViewGroup)?.removeView(webView) } catch (_: Exception) {}
            try { webView.destroy() } catch (_: Exception) {}
        }
        super.onDestroy()
    }
}
