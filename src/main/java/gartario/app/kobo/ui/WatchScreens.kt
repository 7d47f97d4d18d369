/*
 * Runs a one-off check for a single watch and passes any news to the notifier, reporting progress
 * and errors through Compose state holders; it also toggles whether a book is saved.
 */
package gartario.app.kobo.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.Exception

import gartario.app.kobo.data.Book
import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Watch
import gartario.app.kobo.notify.Notifier

// ---- Library ----

private suspend fun toggleSavedBook(book: Book) {
    Repo.toggleSaved(book)
}

// ---- Watch detail ----

private suspend fun refreshWatch(
    watch: Watch,
    context: android.content.Context,
    refreshing: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // Reset only after the try/catch, so a failed check still ends the refreshing state.
    refreshing.value = true
    try {
        val news = Checker.check(watch.id, background = true)
        Notifier.announce(context, news)
        Notifier.scheduleReleaseReminders(context)
        errorState.value = null
    } catch (e: Exception) {
        // Catches failures from the check, the announcement or the reminder scheduling; a null
        // message leaves the error cleared.
        errorState.value = e.message
    }
    refreshing.value = false
}
