/*
 * Finishes a swiped deletion by removing the watch and rescheduling release reminders.
 */
package gartario.app.kobo.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Watch
import gartario.app.kobo.notify.Notifier

internal suspend fun confirmDeleteWatch(watch: Watch, context: Context, swipeDeleting: MutableState<Watch?>) {
    Repo.deleteWatch(watch.id)
    Notifier.scheduleReleaseReminders(context)
    // Cleared only after both calls return, so the watch stays armed until deletion completes.
    swipeDeleting.value = null
}
