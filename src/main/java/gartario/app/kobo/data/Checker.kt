/*
 * Runs the app's book checks against Rakuten search results and merges each result into the stored
 * watches through Repo. The check-all, free-trial and baseline runs share one mutex and one
 * running flag, so only one of them works at a time. Each run calls check once per watch. check
 * fetches the results, then folds them in through the pure apply step inside a Repo update.
 * checkAll also stamps the completion time in Settings and exposes it through lastCheck.
 */
package gartario.app.kobo.data

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import gartario.app.kobo.Analytics
import gartario.app.kobo.notify.Notifier

/**
 * Checks watches against the Rakuten API and folds what came back into the stored state. The pure
 * [apply] step is kept apart from the network fetch.
 */
object Checker {
    /** One run at a time. */
    private val runLock = Mutex()

    /**
     * True from the start of a checkAll, addFreeTrials or baseline run until that run's finally
     * block, so observers see any of the three as busy.
     */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running

    /**
     * Null until refreshLastCheck copies the stored value in, and also when Settings holds no
     * timestamp.
     */
    private val _lastCheck = MutableStateFlow<Long?>(null)
    /** When the last check-all completed, as persisted in [Settings]. */
    val lastCheck: StateFlow<Long?> = _lastCheck

    /** Reloads the persisted timestamp of the last check-all. */
    fun refreshLastCheck() {
        _lastCheck.value = Settings.lastCheckAll
    }

    /**
     * Folds [fetched] into [watch], returning the updated watch and the new finds it turned up.
     *
     * New finds are marked unseen only when [markNew] is set and the watch doesn't
     * [need a baseline][Watch.needsBaseline]; otherwise they are tracked without being reported.
     * The returned watch has its baseline flag cleared.
     */
    fun apply(
        watch: Watch,
        fetched: List<ApiBook>,
        markNew: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Pair<Watch, List<BookRecord>> {
        // If two fetched books share an item number, associateBy keeps the last one, so that one's
        // details win in the refresh below.
        val byItemNumber = fetched.associateBy { it.itemNumber }

        // Books that came back again get their details refreshed; the rest are kept as they are.
        val refreshed = watch.books.map { book ->
            byItemNumber[book.itemNumber]?.let { api ->
                book.copy(book = Book.from(api))
            } ?: book
        }

        // A watch that still needs its baseline records its finds without announcing them.
        val markUnseen = markNew && !watch.needsBaseline

        // Known numbers come from the watch's books before this fetch, so refreshed books are
        // never counted as new.
        val known = watch.books.map { it.itemNumber }.toSet()
        val found = NewBookDetector.newItems(fetched, known)
            .map { BookRecord(book = Book.from(it), firstSeen = now, isUnseen = markUnseen) }

        // Books missing from this fetch stay in the list, so the list only grows. The baseline
        // flag is cleared here, so later checks with markNew report their finds.
        return watch.copy(
            lastChecked = now,
            lastError = null,
            books = refreshed + found,
            needsBaseline = false,
        ) to found
    }

    /**
     * Fetches a watch's results and applies them, returning the new unseen books. On failure the
     * error is recorded on the watch and the exception is rethrown.
     */
    suspend fun check(watchId: String, markNew: Boolean): List<BookRecord> {
        // An id that is no longer in the state makes no request and returns an empty list.
        val watch = Repo.state.value.watches.firstOrNull { it.id == watchId } ?: return emptyList()
        val fetched = try {
            RakutenClient.search(watch.author, watch.title)
        } catch (e: CancellationException) {
            throw e // never record a cancelled scope as the watch's error
        } catch (e: Exception) {
            // The stored error is not cleared here; only a later successful apply resets lastError
            // to null.
            Repo.updateWatch(watchId) { it.copy(lastError = e.message ?: e.toString()) }
            throw e
        }

        // apply runs on the watch as it stands inside the update, not on the snapshot taken above.
        // Its finds leave the lambda through this variable.
        var added = emptyList<BookRecord>()
        Repo.updateWatch(watchId) { current ->
            val (updated, found) = apply(current, fetched, markNew)
            added = found
            updated
        }
        // With markNew false, or a watch still needing its baseline, no record is unseen, so the
        // result is empty.
        return added.filter { it.isUnseen }
    }

    data class Summary(val newBooks: List<BookRecord> = emptyList(), val failures: Int = 0)

    /**
     * Checks every watch in order. A failing watch is counted into [Summary.failures] rather than
     * cancelling the rest. Notifies once at the end.
     */
    suspend fun checkAll(context: Context): Summary {
        /**
         * tryLock fails at once when another run holds the lock. The caller then gets an empty
         * Summary with zero failures instead of waiting.
         */
        if (!runLock.tryLock()) return Summary()
        _running.value = true
        try {
            // Duplicates are merged before the snapshot, so the loop below never checks a
            // merged-away watch.
            Repo.mergeDuplicates()
            val watches = Repo.state.value.watches.sortedBy { it.order }
            val found = mutableListOf<BookRecord>()
            var failures = 0
            watches.forEach { watch ->
                try {
                    found += check(watch.id, markNew = true)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // One flaky watch shouldn't kill the run; the failure is already on the watch.
                    failures++
                }
            }
            // Stamp completion only when at least one watch succeeded. A run where every watch
            // failed leaves the existing timestamp alone.
            if (failures < maxOf(watches.size, 1)) {
                Settings.lastCheckAll = System.currentTimeMillis()
                refreshLastCheck()
            }
            if (found.isNotEmpty()) Analytics.newBooksFound(found.size)
            // announce is called even when found is empty.
            Notifier.announce(context, found)
            // Keep release notifications in step with the tracked set.
            Notifier.scheduleReleaseReminders(context)
            return Summary(newBooks = found, failures = failures)
        } finally {
            _running.value = false
            // The flag is reset before the lock is released, so a run that starts next cannot have
            // its flag cleared by this one.
            runLock.unlock()
        }
    }

    /**
     * Checks every watch without notifying, so books found are added without being announced.
     * Skipped when another run is in progress.
     */
    suspend fun addFreeTrials() {
        if (!runLock.tryLock()) return
        _running.value = true
        try {
            Repo.state.value.watches.sortedBy { it.order }.forEach { watch ->
                try {
                    check(watch.id, markNew = false)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Best effort; a failed watch is already recorded.
                }
            }
        } finally {
            _running.value = false
            runLock.unlock()
        }
    }

    /** Checks just the given watches without notifying, waiting for any run in progress. */
    suspend fun baseline(ids: List<String>, context: Context) {
        // Unlike the other runs, withLock suspends until the current run finishes, so baselining
        // is queued, never dropped.
        runLock.withLock {
            _running.value = true
            try {
                ids.forEach { id ->
                    try {
                        check(id, markNew = false)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Already recorded on the watch; keep baselining the rest.
                    }
                }
                // Books just added may need release reminders.
                Notifier.scheduleReleaseReminders(context)
            } finally {
                _running.value = false
            }
        }
    }

    /** Runs a check only if the last one finished more than 15 minutes ago. */
    suspend fun checkIfStale(context: Context) {
        val last = Settings.lastCheckAll
        // 900_000 ms is 15 minutes. A check finished 10 minutes ago gives 600_000 < 900_000, so
        // this returns. checkAll may still skip if a run is already going.
        if (last != null && System.currentTimeMillis() - last < 900_000L) return
        checkAll(context)
    }
}
