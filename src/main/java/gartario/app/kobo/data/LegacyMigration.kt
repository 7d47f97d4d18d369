/*
 * Imports the legacy watch list once: readRows takes rows from the old SQLite table, or from the
 * JSON file when the table yields nothing; buildWatches sorts, filters and renumbers them into
 * Watch objects with parsed books; runIfNeeded appends the ones whose condition key is new, then
 * cancels all WorkManager work. The migratedFromV1 pref is written even when reading, updating or
 * cancelling throws, so a failed import is never retried.
 */
package gartario.app.kobo.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.work.WorkManager
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One-time import of the legacy watch list: the database "app-db" (table manage_item: id, author,
 * title, display_position, book_list) or, when that yields no rows, the legacy JSON manage list
 * (`managelist.dat.json` in filesDir). Run at most once; guarded by the `migratedFromV1` pref.
 * Afterwards all WorkManager jobs are cancelled.
 */
object LegacyMigration {

    private const val TAG = "LegacyMigration"
    private const val DB_NAME = "app-db"
    private const val LEGACY_JSON = "managelist.dat.json"

    data class LegacyRow(val author: String, val title: String, val position: Int, val bookListJson: String?)

    /**
     * Lenient parsing with unknown keys ignored lets loosely formed legacy JSON still parse
     * instead of dropping the whole list.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Returns the number of watches imported (0 when already migrated or nothing found). */
    suspend fun runIfNeeded(context: Context): Int {
        // Once the pref is set, every later call returns 0 without touching storage or
        // WorkManager.
        if (Repo.prefs.getBoolean(Settings.MIGRATED, false)) return 0
        var imported = 0
        try {
            val rows = readRows(context)
            if (rows.isNotEmpty()) {
                val incoming = buildWatches(rows)
                Repo.update { d ->
                    // Skip incoming watches whose condition key already exists, append the rest
                    // after the current orders.
                    val keys = d.watches.map { it.conditionKey }.toSet()
                    // New orders continue after the current maximum, e.g. existing orders 0 and 3
                    // give base 4; with no watches, -1 + 1 gives 0.
                    val base = (d.watches.maxOfOrNull { it.order } ?: -1) + 1
                    val fresh = incoming.filter { it.conditionKey !in keys }
                        .mapIndexed { i, w -> w.copy(order = base + i) }
                    // Assigned inside the update lambda, so the count covers only watches actually
                    // appended, not the skipped duplicates.
                    imported = fresh.size
                    d.copy(watches = d.watches + fresh)
                }
            }
            // Retire the v1 background jobs.
            WorkManager.getInstance(context).cancelAllWork()
        } catch (e: Exception) {
            Log.e(TAG, "migration failed", e)
        }
        // Outside the try, so a failure is logged and still marks migration as done.
        Repo.prefs.edit().putBoolean(Settings.MIGRATED, true).apply()
        return imported
    }

    private fun readRows(context: Context): List<LegacyRow> {
        val rows = mutableListOf<LegacyRow>()
        val dbFile = context.getDatabasePath(DB_NAME)
        if (dbFile.exists()) {
            try {
                // Opened read-only and closed by use; any open or query error is logged and leaves
                // the rows empty, which triggers the JSON fallback.
                SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.rawQuery(
                        "SELECT author, title, display_position, book_list FROM manage_item ORDER BY display_position ASC, id ASC",
                        null
                    ).use { c ->
                        while (c.moveToNext()) {
                            // Null author or title become empty strings; a null book_list stays
                            // null so parseBooks returns no books.
                            rows += LegacyRow(
                                author = c.getString(0) ?: "",
                                title = c.getString(1) ?: "",
                                position = c.getInt(2),
                                bookListJson = if (c.isNull(3)) null else c.getString(3)
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "read app-db failed", e)
            }
        }
        // The JSON file is read only when the database is missing, empty or unreadable; an
        // exception from readText propagates to runIfNeeded's catch.
        if (rows.isEmpty()) {
            val legacy = File(context.filesDir, LEGACY_JSON)
            if (legacy.exists()) rows += parseLegacyJson(legacy.readText())
        }
        return rows
    }

    /** Parses the legacy `managelist.dat.json` array; the position falls back to the array index. */
    fun parseLegacyJson(text: String): List<LegacyRow> {
        return try {
            // A top-level value that is not an array yields no rows; elements that are not objects
            // are skipped.
            val arr = json.parseToJsonElement(text) as? JsonArray ?: return emptyList()
            arr.mapIndexedNotNull { i, el ->
                val o = el as? JsonObject ?: return@mapIndexedNotNull null
                LegacyRow(
                    author = o.str("author"),
                    title = o.str("title"),
                    position = (o["displayPosition"] as? JsonPrimitive)?.content?.toIntOrNull() ?: i,
                    bookListJson = o["bookList"]?.toString()
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Builds v2 watches from legacy rows (sorted by their original position, de-duplicated). */
    fun buildWatches(rows: List<LegacyRow>, now: Long = System.currentTimeMillis()): List<Watch> {
        // sortedBy is stable, so rows with equal positions keep their input order; rows with both
        // author and title blank are dropped.
        val watches = rows
            .sortedBy { it.position }
            .filter { it.author.isNotBlank() || it.title.isNotBlank() }
            .mapIndexed { i, r ->
                Watch(
                    author = r.author.trim(),
                    title = r.title.trim(),
                    order = i,
                    createdAt = now + i,
                    books = parseBooks(r.bookListJson).map { BookRecord(it, now, false) },
                    needsBaseline = true
                )
            }
        // Orders are renumbered after merging so they stay contiguous from 0.
        return WatchMerger.mergeDuplicates(watches).first.mapIndexed { idx, w -> w.copy(order = idx) }
    }

    /** Parses a legacy book_list JSON array into books, dropping empty/duplicate itemNumbers. */
    fun parseBooks(text: String?): List<Book> {
        // Null or blank text gives no books, as does a top-level value that is not an array or any
        // parse error.
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val arr = json.parseToJsonElement(text) as? JsonArray ?: return emptyList()
            val seen = HashSet<String>()
            arr.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val book = Book.from(ApiBook(
                    itemNumber = o.str("itemNumber"),
                    title = o.str("title"),
                    subTitle = o.str("subTitle"),
                    seriesName = o.str("seriesName"),
                    author = o.str("author"),
                    publisherName = o.str("publisherName"),
                    itemCaption = o.str("itemCaption"),
                    salesDate = o.str("salesDate"),
                    itemPrice = o.str("itemPrice").trim().toIntOrNull() ?: 0,
                    itemUrl = o.str("itemUrl"),
                    affiliateUrl = o.str("affiliateUrl"),
                    largeImageUrl = o.str("largeImageUrl")
                ))
                // seen.add runs only for non-empty item numbers and returns false on repeats, so
                // the first occurrence wins.
                book.takeIf { it.itemNumber.isNotEmpty() && seen.add(it.itemNumber) }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Missing keys, objects and arrays give ""; a non-string JSON null gives "" too, while the
     * string "null" is kept as is.
     */
    private fun JsonObject.str(k: String): String = (this[k] as? JsonPrimitive)?.let {
        if (it.isString) it.content else it.content.takeIf { c -> c != "null" }
    }.orEmpty()
}
