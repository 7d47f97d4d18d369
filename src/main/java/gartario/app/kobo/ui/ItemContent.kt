/*
 * Draws one watch row inside a swipe-to-dismiss box that can only be dismissed from end to start,
 * and only while the list is not being edited. Two effects are driven by the row's swipe state and
 * the shared swipeDeleting holder, and they restart when their keys change. The visible row and
 * its background come from swipeContent and swipeBackground.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import gartario.app.kobo.data.Watch

/** One row of the watch list; swiping from end to start arms the watch for deletion. */
@Composable
internal fun LazyItemScope.ItemContent(
    index: Int,
    items: List<Watch>,
    swipeDeleting: MutableState<Watch?>,
    editing: MutableState<Boolean>,
    onOpenWatch: (Watch) -> Unit,
    coroutineScope: CoroutineScope,
    unbought: Map<*, *>,
    deleting: MutableState<Watch?>,
    watches: List<Watch>,
) {
    val watch = items[index]
    val swipeState = rememberSwipeToDismissBoxState()
    val settled = swipeState.currentValue
    // Keyed on the settled swipe value, so this effect restarts each time a swipe settles on a new
    // value.
    LaunchedEffect(settled, swipeValueEffect(swipeState, watch, swipeDeleting))
    val armedForDelete = swipeDeleting.value
    // Keyed on the armed watch, so this effect restarts whenever another watch, or none, becomes
    // armed.
    LaunchedEffect(armedForDelete, swipeResetEffect(watch, swipeState, swipeDeleting))
    // Swiping is disabled while the list is being edited.
    val swipeEnabled = !editing.value
    SwipeToDismissBox(
        state = swipeState,
        backgroundContent = { swipeBackground(swipeState) },
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true,
        gesturesEnabled = swipeEnabled,
        content = { swipeContent(watch, swipeState, onOpenWatch, coroutineScope, unbought, editing, deleting, swipeDeleting, watches) },
    )
}
