/*
 * Sets the activity's screen and decides what the back key does for each phase.
 */
package gartario.app.kobo.browser

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

internal class ImportActivityContent(
    private val activity: ImportActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BackHandler {
            // Reading is cancelled, browsing steps back in web history when possible, and any
            // phase but SAVING closes the activity; during SAVING back does nothing.
            when {
                activity.phase == ImportActivity.Phase.READING -> activity.cancelReading()
                activity.phase == ImportActivity.Phase.BROWSE && activity.web.canGoBack() -> activity.web.goBack()
                activity.phase != ImportActivity.Phase.SAVING -> activity.finish()
            }
        }
        activity.Screen()
    }
}
