/*
 * Stores, via Repo.setOwned, the owned value SeriesGroups.toggleTarget picks for this group and
 * volume.
 */
package gartario.app.kobo.ui

import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.SeriesGroups

internal suspend fun setSeriesVolumeOwned(group: SeriesGroups.Group, v: SeriesGroups.Volume) {
    val target = SeriesGroups.toggleTarget(group, v)
    Repo.setOwned(group.key, group.name, target)
}
