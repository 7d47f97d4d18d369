/*
 * Hides the series in Repo; hiding is cleared only after that call returns without throwing.
 */
package gartario.app.kobo.ui

import androidx.compose.runtime.MutableState
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.SeriesGroups

internal suspend fun hideSeriesAndClear(group: SeriesGroups.Group, hiding: MutableState<SeriesGroups.Group?>) {
    Repo.hideSeries(group.key, group.name)
    hiding.value = null
}
