/*
 * Shows a grid of profiles and lets the user pick, create or delete one. onCreate builds a
 * ProfileAdapter whose three callbacks route taps to enterProfile, showCreateDialog and
 * confirmDelete. Every change rereads the list from Prefs through refresh. Entering a profile
 * stores it as active, then restarts MainActivity in a fresh task and finishes the picker. The
 * "current" profile for PIN checks is the one whose id matches Prefs.lastProfileId, and both
 * entering and deleting apply the same Kids-to-non-Kids PIN rule.
 */
package top.showbox.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import top.showbox.app.MainActivity
import top.showbox.app.R
import top.showbox.app.data.Prefs
import top.showbox.app.data.Profile

/**
 * "Who's watching?" — a grid of profiles to pick from, create or delete.
 *
 * Switching INTO a Kids profile is open. Switching OUT of a Kids profile into a
 * non-Kids one requires the parental PIN, if one has been set.
 */
class ProfilePickerActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first refresh; onResume's refresh relies on the lifecycle
     * having run onCreate first.
     */
    private lateinit var adapter: ProfileAdapter
    /** True when launched to switch profiles. */
    private var switching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_picker)
        // Read once here; it decides whether onBackPressed relaunches MainActivity. It defaults to
        // false when the extra is absent.
        switching = intent.getBooleanExtra(EXTRA_SWITCHING, false)

        // Runs before the first refresh, so the grid is built from the profile list as Prefs
        // leaves it after this call.
        Prefs.ensureDefaultProfile(this)
        Prefs.resetSubtitlesDefault107(this)

        val grid = findViewById<RecyclerView>(R.id.profiles_grid)
        // Three columns, so profile n lands in row n / 3. The trailing "Add profile" tile follows
        // the last profile.
        grid.layoutManager = GridLayoutManager(this, 3)
        adapter = ProfileAdapter(
            onPick = { enterProfile(it) },
            onAdd = { showCreateDialog() },
            onDelete = { confirmDelete(it) },
        )
        grid.adapter = adapter
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Render after every return so a just-deleted profile never shows.
        refresh()
    }

    private fun refresh() {
        adapter.update(Prefs.profiles(this))
    }

    /** Enter [p], asking for the PIN when leaving a Kids profile for a non-Kids one. */
    private fun enterProfile(p: Profile) {
        // This is null when no stored profile matches the last id, and in that case no PIN is
        // asked.
        val current = Prefs.profiles(this).firstOrNull { it.id == Prefs.lastProfileId(this) }
        // The PIN is asked only when all four hold: a current profile exists, it is Kids, the
        // target is not Kids, and a PIN is set. Kids to Kids, or any switch from a non-Kids
        // profile, goes straight through.
        if (current != null && current.isKids && !p.isKids && Prefs.hasPin(this)) {
            PinDialogs.askPin(this) { ok ->
                if (ok) openMain(p)
                else Toast.makeText(this, "Wrong PIN — still in the Kids profile.", Toast.LENGTH_SHORT).show()
            }
        } else {
            openMain(p)
        }
    }

    private fun openMain(p: Profile) {
        // The active id is stored before MainActivity starts, so the new task reads the chosen
        // profile.
        Prefs.setActiveProfile(this, p.id)
        startActivity(Intent(this, MainActivity::class.java).apply {
            // Fresh task rooted at Main; clears the picker off the back stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    /** Deleting a non-Kids profile from a Kids profile asks the PIN first, as leaving it does. */
    private fun confirmDelete(p: Profile, pinChecked: Boolean = false) {
        val current = Prefs.profiles(this).firstOrNull { it.id == Prefs.lastProfileId(this) }
        // After a correct PIN, the method calls itself again with pinChecked = true, which skips
        // this branch and avoids asking twice. A wrong PIN simply does nothing.
        if (!pinChecked && current != null && current.isKids && !p.isKids && Prefs.hasPin(this)) {
            PinDialogs.askPin(this) { ok -> if (ok) confirmDelete(p, true) }
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Delete profile?")
            .setMessage("Delete \"${p.name}\" and all its watchlist, history and ratings? Downloads stay on the device.")
            .setPositiveButton("Delete") { _, _ ->
                if (Prefs.deleteProfile(this, p.id)) {
                    refresh()
                    Toast.makeText(this, "Profile deleted.", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "You need at least one profile.", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showCreateDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_create_profile, null)
        val nameField = view.findViewById<EditText>(R.id.new_profile_name)
        val typeGroup = view.findViewById<RadioGroup>(R.id.new_profile_type)
        val colorRow = view.findViewById<LinearLayout>(R.id.new_profile_colors)

        var pickedColor = Prefs.PROFILE_COLORS[0]
        val swatches = mutableListOf<View>()
        Prefs.PROFILE_COLORS.forEach { color ->
            val v = View(this)
            // Converts 36 dp and 10 dp to pixels. At density 2.0 each swatch is 72 px wide with a
            // 20 px end margin.
            val size = (36 * resources.displayMetrics.density).toInt()
            val lp = LinearLayout.LayoutParams(size, size)
            lp.marginEnd = (10 * resources.displayMetrics.density).toInt()
            v.layoutParams = lp
            v.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            v.setOnClickListener {
                pickedColor = color
                // Dims every swatch and then restores the tapped one, so exactly one swatch looks
                // selected.
                swatches.forEach { it.alpha = 0.45f }
                v.alpha = 1f
            }
            swatches.add(v)
            colorRow.addView(v)
        }
        swatches.firstOrNull()?.alpha = 1f
        swatches.drop(1).forEach { it.alpha = 0.45f }

        // The positive button gets a null listener here, because its real handler can only be
        // attached after show(), when getButton returns the button.
        val dialog = AlertDialog.Builder(this)
            .setTitle("New profile")
            .setView(view)
            .setPositiveButton("Create", null)
            .setNegativeButton("Cancel", null)
            .show()

        // Override so validation doesn't dismiss on bad input.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Trimmed, so a name made only of spaces counts as empty and is rejected without
            // closing the dialog.
            val name = nameField.text.toString().trim()
            // If no radio button is checked, or any other one is, the profile is created as
            // non-Kids.
            val isKids = typeGroup.checkedRadioButtonId == R.id.type_kids
            if (name.isEmpty()) {
                Toast.makeText(this, "Enter a name.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // dialog.dismiss() runs only on this success path, so the dialog stays open on a
            // validation failure.
            val create = {
                val p = Prefs.addProfile(this, name, pickedColor, isKids)
                dialog.dismiss()
                Toast.makeText(this, "\"${p.name}\" created.", Toast.LENGTH_SHORT).show()
                refresh()
            }
            // A Kids profile with no PIN yet sets one up first, then creates the profile.
            if (isKids && !Prefs.hasPin(this)) PinDialogs.setupPin(this) { create() } else create()
        }
    }

    // Launched to switch profiles → back returns to the app.
    override fun onBackPressed() {
        // When launched to switch, back starts a fresh MainActivity task; super then finishes the
        // picker. Otherwise back behaves normally.
        if (switching) {
            startActivity(Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        }
        super.onBackPressed()
    }

    companion object {
        private const val EXTRA_SWITCHING = "switching"

        /**
         * Builds the launch intent. Callers pass switching = true to make back return to
         * MainActivity.
         */
        fun intent(context: Context, switching: Boolean): Intent =
            Intent(context, ProfilePickerActivity::class.java).putExtra(EXTRA_SWITCHING, switching)
    }

    /** Grid of profiles plus a trailing "Add profile" tile; long-press a profile to delete it. */
    private class ProfileAdapter(
        private val onPick: (Profile) -> Unit,
        private val onAdd: () -> Unit,
        private val onDelete: (Profile) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var items: List<Profile> = emptyList()

        fun update(newItems: List<Profile>) {
            items = newItems
            // Rebinds every tile. This is needed because the trailing add tile's position moves
            // whenever the list length changes.
            notifyDataSetChanged()
        }

        /**
         * With 2 profiles the count is 3; positions 0–1 are profiles (type 0) and position 2 is
         * the add tile (type 1).
         */
        override fun getItemCount(): Int = items.size + 1 // +1 for the "Add profile" tile
        override fun getItemViewType(position: Int): Int = if (position < items.size) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Both view types share one layout; onBindViewHolder decides what each tile shows.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false)
            return object : RecyclerView.ViewHolder(v) {}
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val avatar = h.itemView.findViewById<TextView>(R.id.profile_avatar)
            val name = h.itemView.findViewById<TextView>(R.id.profile_name)
            val kidsBadge = h.itemView.findViewById<TextView>(R.id.profile_kids_badge)

            if (position < items.size) {
                val p = items[position]
                // Shows the first character uppercased, for example "anna" becomes "A". An empty
                // name shows "?".
                avatar.text = p.name.firstOrNull()?.toString()?.uppercase() ?: "?"
                avatar.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(p.color)
                }
                name.text = p.name
                kidsBadge.visibility = if (p.isKids) View.VISIBLE else View.GONE
                h.itemView.setOnClickListener { onPick(p) }
                // Returning true consumes the long press, so it does not also fire the click and
                // enter the profile.
                h.itemView.setOnLongClickListener { onDelete(p); true }
            } else {
                avatar.text = "+"
                avatar.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF2B2B2B.toInt())
                }
                name.text = "Add profile"
                // Reset explicitly because holders are recycled, and a holder that last showed a
                // Kids profile would otherwise keep its badge.
                kidsBadge.visibility = View.GONE
                h.itemView.setOnClickListener { onAdd() }
                // Cleared because a recycled holder that last showed a profile would otherwise
                // still delete that profile on long press.
                h.itemView.setOnLongClickListener(null)
            }
        }
    }
}
