/*
 * Saves an edited or new watch, or folds it into another watch whose trimmed author and title give
 * the same condition key. On a match, an edited watch is merged through WatchMerger in one
 * Repo.update and removed, and the matched id is returned. Otherwise the watch is written with any
 * fetched books. Checker runs only when nothing came with the save.
 */
package gartario.app.kobo.ui

import java.util.concurrent.CancellationException

import gartario.app.kobo.Analytics
import gartario.app.kobo.data.ApiBook
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.BookRecord
import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.Conditions
import gartario.app.kobo.data.NewBookDetector
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Watch
import gartario.app.kobo.data.WatchMerger

/** Saves a watch, merging it into another watch with the same conditions. */
object WatchSaver {
    /**
     * When another watch already covers the same author and title, this
     * one joins it instead of being saved again. Returns the id the caller
     * should open.
     */
    suspend fun save(
        editing: Watch?,
        author: String,
        title: String,
        fetched: List<ApiBook>?,
    ): String {
        val a = author.trim()
        val t = title.trim()
        // Inputs are trimmed before keying and storing, so surrounding spaces never produce a
        // second watch.
        val key = Conditions.key(a, t)
        val existing = Repo.state.value.watches.firstOrNull {
            // The watch being edited is excluded, so saving it unchanged never matches itself.
            it.conditionKey == key && it.id != editing?.id
        }
        if (existing != null) {
            // Just created: nothing on its library to carry over.
            if (editing != null) Repo.update { d ->
                val mine = d.watches.firstOrNull { it.id == editing.id }
                    ?: return@update d
                val theirs = d.watches.firstOrNull { it.id == existing.id }
                    ?: return@update d
                val merged = WatchMerger.merge(mine, theirs)
                d.copy(watches = d.watches
                    .filterNot { it.id == mine.id }
                    .map { if (it.id == theirs.id) merged else it })
            }
            return existing.id
        }
        val now = System.currentTimeMillis()
        val list = fetched.orEmpty()
        val targetId: String
        if (editing != null) {
            targetId = editing.id
            Repo.updateWatch(editing.id) { stored ->
                // Only a real change of author or title resets the library;
                // a same-word save keeps what was found.
                val conditionsChanged = stored.author != a || stored.title != t
                val base = if (conditionsChanged) {
                    stored.copy(
                        author = a, title = t, lastError = null,
                        books = emptyList(), needsBaseline = false,
                    )
                } else stored
                val known = base.books.map { it.itemNumber }.toSet()
                // Only items whose item numbers are not already recorded are added, so repeated
                // saves never duplicate books.
                val fresh = NewBookDetector.newItems(list, known)
                    .map { BookRecord(Book.from(it), now, false) }
                base.copy(
                    lastChecked = if (list.isEmpty()) base.lastChecked else now,
                    books = base.books + fresh,
                )
            }
        } else {
            // New watches go last: with orders 0, 1 and 4 the new one gets 5, and with none it
            // gets 0.
            val order = (Repo.state.value.watches.maxOfOrNull { it.order } ?: -1) + 1
            val initial = NewBookDetector.newItems(list, emptySet())
                .map { BookRecord(Book.from(it), now, false) }
            val w = Watch(
                author = a, title = t, order = order,
                lastChecked = if (list.isEmpty()) null else now, books = initial,
            )
            targetId = w.id
            Repo.update { it.copy(watches = it.watches + w) }
            Analytics.watchAdded(hasTitle = t.isNotBlank(), watchCount = Repo.state.value.watches.size)
        }
        // Results came with the save: no extra check needed.
        if (fetched != null && list.isNotEmpty()) return targetId
        try {
            Checker.check(targetId, false)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed first check does not fail the save.
        }
        return targetId
    }
}
