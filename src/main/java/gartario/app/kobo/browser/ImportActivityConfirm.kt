/*
 * Imports the chosen names with the plan's marks, reports the added and marked counts, sets the
 * done text and moves the activity to DONE.
 */
package gartario.app.kobo.browser

import kotlinx.coroutines.launch
import gartario.app.kobo.Analytics
import gartario.app.kobo.KoboApp
import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.ImportPlan
import gartario.app.kobo.data.Repo

internal suspend fun ImportActivity.runImport(names: List<String>, plan: ImportPlan) {
    val result = Repo.importLibrary(names, plan.marks)
    Analytics.libraryImported(result.addedIds.size, result.marked)
    doneText = "作者${result.addedIds.size}人を登録、シリーズ${result.marked}件に購入済みの印"
    phase = ImportActivity.Phase.DONE
    val app = application as KoboApp
    // Baseline work is launched in the application's scope, and only when at least one author was
    // added.
    if (result.addedIds.isNotEmpty()) app.scope.launch { Checker.baseline(result.addedIds, app) }
}
