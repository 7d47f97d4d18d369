/*
 * Adds or removes free-trial books according to v, then reschedules release reminders so they
 * match the changed set of books.
 */
package gartario.app.kobo.ui

import android.content.Context
import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.Repo
import gartario.app.kobo.notify.Notifier

internal suspend fun applyFreeTrialChange(v: Boolean, context: Context) {
    if (v) {
        Checker.addFreeTrials()
    } else {
        Repo.removeFreeTrials()
    }
    Notifier.scheduleReleaseReminders(context)
}
