/*
 * Keeps the app's whole model in memory as a StateFlow, loads it once from a JSON file, and
 * persists it after each change. Call init first, because file and prefs are lateinit and any
 * update before init fails. Each mutation funnels into update, which runs a transform under the
 * mutex, publishes the result and writes it on the IO dispatcher. Helpers that must return extra
 * values set a local var inside the transform and read it after update returns.
 */
package gartario.app.kobo.data

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Single-file JSON store for the whole app model.
 *
 * Settings →  plain SharedPreferences.
 * Structured
 * model →  one JSON file in an AtomicFile (write to .new, rename).
 * UI      →  StateFlow<AppData>.
 * Mutations→  suspend update() — mutex-serialised, then written on IO via AtomicFile.
 */
object Repo {
    /**
     * If the file has keys that AppData lacks, it still decodes. Fields left at their defaults are
     * still written out.
     */
    private val json = Json {
        ignoreUnknownKeys = true; encodeDefaults = true
    }

    private val mutex = Mutex()
    private val _state = MutableStateFlow(AppData())
    val state: StateFlow<AppData> = _state

    private lateinit var file: AtomicFile
    lateinit var prefs: SharedPreferences
        private set

    /**
     * Volatile makes the flag set inside the synchronized block visible to the unlocked check on
     * other threads, so repeated init calls do nothing.
     */
    @Volatile private var inited = false

    fun init(context: Context) {
        if (inited) return
        synchronized(this) {
            if (inited) return
            // Using the application context keeps this singleton from holding a shorter-lived
            // context such as an Activity.
            val app = context.applicationContext
            prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
            file = AtomicFile(File(app.filesDir, "kobo-data.json"))
            _state.value = load()
            inited = true
        }
    }

    /**
     * A missing file, a read error or a parse error all give a default AppData. A corrupt file
     * therefore starts the app empty until the next write replaces it.
     */
    private fun load(): AppData = try {
        if (!file.baseFile.exists()) AppData()
        else json.decodeFromString(
            AppData.serializer(),
            String(file.readFully(), Charsets.UTF_8)
        )
    } catch (e: Exception) {
        Log.e(TAG, "load failed", e)
        AppData()
    }

    private fun write(data: AppData) {
        val out = file.startWrite()
        try {
            out.write(
                json.encodeToString(AppData.serializer(), data).toByteArray(Charsets.UTF_8)
            )
            file.finishWrite(out)
        } catch (e: Exception) {
            // failWrite drops the partial new file, so the old base file stays intact. The error
            // is only logged, so the in-memory state may be newer than what is on disk.
            file.failWrite(out)
            Log.e(TAG, "save failed", e)
        }
    }

    /** Apply a transform to the current state, persist, and return the new state. */
    suspend fun update(transform: (AppData) -> AppData): AppData = mutex.withLock {
        val next = transform(_state.value)
        // Data-class equality decides this. A transform that returns an equal value causes no
        // emission and no disk write.
        if (next != _state.value) {
            _state.value = next
            withContext(Dispatchers.IO) { write(next) }
        }
        next
    }

    /** Convenience: update a single watch by id. */
    suspend fun updateWatch(id: String, transform: (Watch) -> Watch): AppData =
        update { d -> d.copy(watches = d.watches.map { if (it.id == id) transform(it) else it }) }

    /** Reset the model to defaults and delete the data file. */
    suspend fun resetAll() = mutex.withLock {
        // resetAll does not go through update, so nothing is written. With the file deleted, the
        // next load returns defaults.
        _state.value = AppData()
        withContext(Dispatchers.IO) {
            file.delete()
        }
    }

    /** Merge duplicate watches via [WatchMerger]. Returns the count it reports. */
    suspend fun mergeDuplicates(): Int {
        var removed = 0
        update { d ->
            val (merged, n) = WatchMerger.mergeDuplicates(d.watches)
            // update runs the transform once, synchronously under the lock, so removed holds its
            // value before the return.
            removed = n
            if (n == 0) d else d.copy(watches = merged)
        }
        return removed
    }

    /** Mark a book (by item number) as seen.
     *  Returns the new state. */
    suspend fun markSeen(itemNumber: String): AppData = update { d ->
        val stillNew = d.watches.any { w -> w.books.any { it.itemNumber == itemNumber && it.isUnseen } }
        // If no unseen copy matches, returning d itself lets update skip the write.
        if (!stillNew) d
        else d.copy(watches = d.watches.map { w ->
            w.copy(books = w.books.map {
                if (it.itemNumber == itemNumber && it.isUnseen) it.copy(isUnseen = false) else it
            })
        })
    }

    /** Save or un-save `book`, storing the full [Book] when saving.
     *  Returns whether it is now saved. */
    suspend fun toggleSaved(book: Book): Boolean {
        var nowSaved = false
        update { d ->
            if (d.isSaved(book.itemNumber)) {
                // Saving puts the new entry at the front. Unsaving removes every entry with that
                // item number.
                d.copy(saved = d.saved.filterNot { it.book.itemNumber == book.itemNumber })
            } else { nowSaved = true; d.copy(saved = listOf(SavedBook(book)) + d.saved) }
        }
        return nowSaved
    }

    suspend fun removeSaved(itemNumber: String) =
        update { d -> d.copy(saved = d.saved.filterNot { it.book.itemNumber == itemNumber }) }

    /** Record `book` as read in the series progress. */
    suspend fun markRead(book: Book) =
        update { d -> d.copy(progress = Series.markRead(d.progress, book)) }

    /** Set the volume owned for a series. */
    suspend fun setOwned(key: String, name: String, volume: Double) =
        update { d -> d.copy(progress = SeriesGroups.setOwned(d.progress, key, name, volume)) }

    /** Hide a series. */
    suspend fun hideSeries(key: String, name: String) =
        update { d -> d.copy(progress = SeriesGroups.hide(d.progress, key, name)) }

    suspend fun unhideAllSeries() =
        update { d -> d.copy(progress = SeriesGroups.unhideAll(d.progress)) }

    /** Apply an imported library (authors and series marks). */
    suspend fun importLibrary(
        authors: List<String>,
        marks: List<SeriesProgress>
    ): LibraryImport.Result {
        var result = LibraryImport.Result(emptyList(), 0)
        update { d ->
            val (next, newResult) = LibraryImport.apply(d, authors, marks)
            result = newResult
            next
        }
        return result
    }

    /** Drop free/trial items via [FreeTrial]. */
    suspend fun removeFreeTrials() =
        update { d -> FreeTrial.removeFrom(d) }

    /** Delete a watch by id. */
    suspend fun deleteWatch(id: String) =
        update { d -> d.copy(watches = d.watches.filter { it.id != id }) }

    /** Move a watch by `delta` positions in the order list and renumber the order. */
    suspend fun move(id: String, delta: Int) = update { d ->
        val list = d.watches.sortedBy { it.order }.toMutableList()
        val i = list.indexOfFirst { it.id == id }
        // For orders A0,B1,C2, move(C,-1) gives i=2 and j=1. removeAt leaves [A,B], add yields
        // [A,C,B], and these are renumbered 0,1,2.
        val j = i + delta
        // An unknown id or a target outside the list returns d unchanged, so nothing is written.
        if (i < 0 || j < 0 || j >= list.size) return@update d
        list.add(j, list.removeAt(i))
        d.copy(watches = list.mapIndexed { idx, w -> w.copy(order = idx) })
    }

    private const val TAG = "Repo"
}
