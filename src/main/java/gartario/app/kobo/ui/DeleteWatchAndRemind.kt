/*
 * Deletes a watch by id and reschedules release reminders, leaving any swipe state untouched.
 */
package gartario.app.kobo.ui

import android.content.Context

import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Watch
import gartario.app.kobo.notify.Notifier

internal suspend fun deleteWatchAndRemind(watch: Watch, context: Context) {
    Repo.deleteWatch(watch.id)
    Notifier.scheduleReleaseReminders(context)
}
