/*
 * Keeps download records as one JSON array string in private SharedPreferences and maps each
 * record id to a folder under the downloads root. all() parses the whole array on every call, and
 * get, upsert and remove are built on it. upsert and remove rewrite the full list through save. If
 * parsing throws partway through, the records read before the failure are returned and later ones
 * are dropped.
 */
package top.showbox.app.data

import android.content.Context
import android.os.Environment
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Persists download records + resolves where files live (app-specific Movies dir). */
object DownloadsStore {
    private const val NAME = "showbox_downloads"
    private const val KEY_RECORDS = "records"

    /** Root folder for all downloads; falls back to internal files dir when external storage is unavailable. */
    fun downloadsDir(context: Context): File {
        // getExternalFilesDir can return null when external storage is unavailable, so files then
        // go under internal storage.
        val base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: context.filesDir
        // mkdirs runs on every call, so the root folder exists before callers use it; it does
        // nothing if the folder is already there.
        return File(base, "showbox-downloads").apply { mkdirs() }
    }

    /**
     * Only the root is created here; the per-id folder is not made.
     */
    fun dirFor(context: Context, id: String): File = File(downloadsDir(context), id)

    fun all(context: Context): List<DownloadRecord> {
        val raw = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getString(KEY_RECORDS, "[]") ?: "[]"
        val out = mutableListOf<DownloadRecord>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val subs = mutableListOf<SubtitleFile>()
                val sArr = o.optJSONArray("subs")
                if (sArr != null) for (j in 0 until sArr.length()) sArr.getJSONObject(j).let {
                    // A missing "file" field yields an empty string.
                    subs += SubtitleFile(it.optString("lang", "en"), it.optString("name", "Subtitles"), it.optString("file"))
                }
                // Older entries without state or progress read back as "done" at 100.
                out += DownloadRecord(
                    id = o.optString("id"),
                    key = o.optString("key"),
                    season = o.optInt("season", 1),
                    episode = o.optInt("episode", 1),
                    title = o.optString("title"),
                    kind = o.optString("kind", "mp4"),
                    dirName = o.optString("dir"),
                    sizeBytes = o.optLong("size", 0),
                    downloadedAt = o.optLong("ts", 0),
                    state = o.optString("state", "done"),
                    progress = o.optInt("progress", 100),
                    reason = o.optString("reason", ""),
                    subtitles = subs,
                )
            }
        } catch (_: Exception) { }
        // Newest first; for example, timestamps 5, 9, 7 come back as 9, 7, 5.
        return out.sortedByDescending { it.downloadedAt }
    }

    fun get(context: Context, id: String): DownloadRecord? = all(context).firstOrNull { it.id == id }

    fun upsert(context: Context, record: DownloadRecord) {
        // Drops every stored record with this id, so re-saving an id replaces it rather than
        // duplicating it.
        val list = all(context).filterNot { it.id == record.id }.toMutableList()
        list += record
        save(context, list)
    }

    fun remove(context: Context, id: String) {
        // The record is dropped before its files are deleted.
        save(context, all(context).filterNot { it.id == id })
        dirFor(context, id).deleteRecursively()
    }

    private fun save(context: Context, list: List<DownloadRecord>) {
        val arr = JSONArray()
        list.forEach {
            val subs = JSONArray(); it.subtitles.forEach { s -> subs.put(JSONObject().put("lang", s.lang).put("name", s.name).put("file", s.file)) }
            arr.put(JSONObject()
                .put("id", it.id).put("key", it.key).put("season", it.season).put("episode", it.episode)
                .put("title", it.title).put("kind", it.kind).put("dir", it.dirName).put("size", it.sizeBytes)
                .put("ts", it.downloadedAt).put("state", it.state).put("progress", it.progress)
                .put("reason", it.reason).put("subs", subs))
        }
        // apply() writes to disk asynchronously, but later all() calls in this process already see
        // the new list.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_RECORDS, arr.toString()).apply()
    }
}
