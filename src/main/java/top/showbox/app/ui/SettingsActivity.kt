package top.showbox.app.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import top.showbox.app.R
import top.showbox.app.data.CatalogueStore
import top.showbox.app.data.Prefs

/** Settings: catalogue refresh, download toggles, subtitle size, notifications,
 *  PIN management and profile switching. */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<View>(R.id.settings_back).setOnClickListener { finish() }

        val status = findViewById<TextView>(R.id.catalogue_status)
        status.text = "Catalogue: ${CatalogueStore.allTitles.size} titles (bundled, works offline)."

        val btn = findViewById<Button>(R.id.refresh_button)
        btn.setOnClickListener {
            btn.isEnabled = false
            btn.text = "Refreshing…"
            Thread {
                val ok = CatalogueStore.refreshFromTmdb(this, Prefs.tmdbKey(this))
                if (ok) Prefs.setLastRefreshAt(this, System.currentTimeMillis())
                runOnUiThread {
                    btn.isEnabled = true
                    btn.text = "Refresh catalogue from TMDB"
                    if (ok) {
                        status.text = "Catalogue: ${CatalogueStore.allTitles.size} titles (refreshed from TMDB)."
                        Toast.makeText(this, "Catalogue refreshed.", Toast.LENGTH_SHORT).show()
                    } else Toast.makeText(this, "Refresh failed — check your connection and try again.", Toast.LENGTH_LONG).show()
                }
            }.start()
        }

        // ---- Download quality ----
        val dq = findViewById<RadioGroup>(R.id.download_quality_group)
        when (Prefs.downloadQuality(this)) {
            "480" -> dq.check(R.id.dq_480); "1080" -> dq.check(R.id.dq_1080); else -> dq.check(R.id.dq_720)
        }
        dq.setOnCheckedChangeListener { _, id ->
            Prefs.setDownloadQuality(this, when (id) { R.id.dq_480 -> "480"; R.id.dq_1080 -> "1080"; else -> "720" })
        }

        // ---- Wi-Fi only ----
        val wifi = findViewById<Switch>(R.id.wifi_only_switch)
        wifi.isChecked = Prefs.wifiOnlyDownloads(this)
        wifi.setOnCheckedChangeListener { _, on ->
            Prefs.setWifiOnlyDownloads(this, on)
            Toast.makeText(this, if (on) "Downloads will use Wi-Fi only." else "Downloads allowed on mobile data too.", Toast.LENGTH_SHORT).show()
        }

        // ---- Smart downloads ----
        val smart = findViewById<Switch>(R.id.smart_downloads_switch)
        smart.isChecked = Prefs.smartDownloads(this)
        smart.setOnCheckedChangeListener { _, on -> Prefs.setSmartDownloads(this, on) }

        // ---- Downloads for You ----
        val dfy = findViewById<Switch>(R.id.downloads_for_you_switch)
        dfy.isChecked = Prefs.downloadsForYou(this)
        dfy.setOnCheckedChangeListener { _, on -> Prefs.setDownloadsForYou(this, on) }

        // ---- Subtitle size ----
        val sub = findViewById<RadioGroup>(R.id.subtitle_size_group)
        when (Prefs.subtitleSize(this)) {
            "small" -> sub.check(R.id.sub_small); "large" -> sub.check(R.id.sub_large); else -> sub.check(R.id.sub_medium)
        }
        sub.setOnCheckedChangeListener { _, id ->
            Prefs.setSubtitleSize(this, when (id) { R.id.sub_small -> "small"; R.id.sub_large -> "large"; else -> "medium" })
        }

        // ---- Notifications ----
        val notif = findViewById<Switch>(R.id.notifications_switch)
        notif.isChecked = Prefs.notificationsEnabled(this)
        notif.setOnCheckedChangeListener { _, on -> Prefs.setNotificationsEnabled(this, on) }

        // ---- PIN management (set / change; refused in kids mode) ----
        val pinBtn = findViewById<Button>(R.id.pin_button)
        val refreshPinBtn = { pinBtn.text = if (Prefs.hasPin(this)) "Change PIN" else "Set PIN" }
        refreshPinBtn()
        pinBtn.setOnClickListener {
            when {
                Prefs.isKidsMode(this) -> Toast.makeText(this, "The PIN can only be changed from an adult profile.", Toast.LENGTH_LONG).show()
                Prefs.hasPin(this) -> PinDialogs.changePin(this) { refreshPinBtn(); Toast.makeText(this, "PIN changed.", Toast.LENGTH_SHORT).show() }
                else -> PinDialogs.setupPin(this) { refreshPinBtn(); Toast.makeText(this, "PIN set.", Toast.LENGTH_SHORT).show() }
            }
        }

        // ---- Switch profile ----
        findViewById<Button>(R.id.switch_profile_button).setOnClickListener {
            startActivity(ProfilePickerActivity.intent(this, true))
        }
    }
}
