/*
 * Hides the group's series in Repo, then runs onBack to leave.
 */
package gartario.app.kobo.ui

import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.SeriesGroups

internal suspend fun hideSeriesAndBack(group: SeriesGroups.Group, onBack: () -> Unit) {
    Repo.hideSeries(group.key, group.name)
    onBack()
}
