/*
 * Finishes a watch edit: hands author, title and any matching fetched books to WatchSaver.save,
 * resets the saving flag, then reports back.
 */
package gartario.app.kobo.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import gartario.app.kobo.data.ApiBook
import gartario.app.kobo.data.Watch
import gartario.app.kobo.notify.Notifier

/** Saves the watch, reusing the fetched books only when they belong to [query],
 *  then clears [saving] and reports the result through [onSaved]. */
suspend fun saveWatch(
    editing: Watch?, duplicate: Watch?,
    fetched: MutableState<Pair<String, List<ApiBook>>?>,
    query: String, author: MutableState<String>, title: MutableState<String>,
    saving: MutableState<Boolean>,
    onRequestNotify: () -> Unit, onSaved: (String, Boolean) -> Unit, context: Context
) {
    // E.g. fetched ("abc", books) with query "abd" yields null, so stale results are not passed
    // on.
    val ready = fetched.value?.takeIf { it.first == query }?.second
    val savedId = WatchSaver.save(
        editing,
        author.value,
        title.value,
        ready
    )
    saving.value = false
    // Only a non-duplicate save requests notification and schedules release reminders.
    if (duplicate == null) {
        onRequestNotify()
        Notifier.scheduleReleaseReminders(context)
    }
    onSaved(savedId, duplicate != null)
}
