/*
 * Renders one series row: a tap opens the series or, when the row is swiped, puts it back; a long
 * press marks it for hiding.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import gartario.app.kobo.data.SeriesGroups

@Composable
internal fun RowScope.SeriesListItemContent(
    g: SeriesGroups.Group,
    fresh: Set<String>,
    swipe: SwipeToDismissBoxState,
    onOpenSeries: (String) -> Unit,
    scope: CoroutineScope,
    hiding: MutableState<SeriesGroups.Group?>,
) {
    val newCount = g.newCount(fresh)
    // The row's reveal key is the series key prefixed with "series:".
    val rowMod = Modifier.revealKey("series:${g.key}")
        .combinedClickable(
            role = Role.Button,
            onLongClickLabel = "一覧から消す",
            onLongClick = { hiding.value = g },
            onClick = {
                // A tap on a swiped row puts it back instead of opening the series.
                if (swipe.isAtRest()) onOpenSeries(g.key)
                else {
                    // Clearing hiding here drops any pending hide along with undoing the swipe.
                    hiding.value = null
                    // reset suspends, so it is launched in scope rather than called directly from
                    // the click handler.
                    scope.launch { swipe.reset() }
                }
            },
        )
    SeriesCard(g, newCount, rowMod, Modifier.background(K.bg))
}
