/*
 * A suspending wrapper that unhides every series through Repo.
 */
package gartario.app.kobo.ui

import gartario.app.kobo.data.Repo

suspend fun unhideAllSeriesCoroutine() {
    Repo.unhideAllSeries()
}
