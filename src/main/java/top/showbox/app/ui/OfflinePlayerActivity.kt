package top.showbox.app.ui

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

// SKELETON (to be replaced in full)
class OfflinePlayerActivity : AppCompatActivity() {
    companion object {
        fun intent(context: Context, recordId: String): Intent = Intent(context, OfflinePlayerActivity::class.java)
    }
}
