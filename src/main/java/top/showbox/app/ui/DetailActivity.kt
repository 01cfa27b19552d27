package top.showbox.app.ui

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

// SKELETON (to be replaced in full)
class DetailActivity : AppCompatActivity() {
    companion object {
        fun intent(context: Context, titleKey: String): Intent = Intent(context, DetailActivity::class.java).putExtra("title_key", titleKey)
    }
}
