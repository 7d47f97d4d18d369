/*
 * Draws one watch row inside a swipe-to-dismiss box that can only be dismissed from end to start,
 * and only while the list is not being edited. Two effects are driven by the row's swipe state and
 * the shared swipeDeleting holder, and they restart when their keys change. The visible row and
 * its background come from WatchSwipeRow and swipeBackground.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import gartario.app.kobo.data.Watch

/** One row of the watch list; swiping from end to start arms the watch for deletion. */
@Composable
internal fun LazyItemScope.WatchListRow(
    watch: Watch,
    swipeDeleting: MutableState<Watch?>,
    editing: MutableState<Boolean>,
    onOpenWatch: (String) -> Unit,
    coroutineScope: CoroutineScope,
    unbought: Map<String, Int>,
    deleting: MutableState<Watch?>,
    watches: List<Watch>,
) {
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
        content = { WatchSwipeRow(watch, swipeState, onOpenWatch, coroutineScope, unbought, editing, deleting, swipeDeleting, watches) },
    )
}

/** Arms this row's watch for deletion once a swipe settles on end-to-start. */
private fun swipeValueEffect(
    swipe: SwipeToDismissBoxState,
    watch: Watch,
    swipeDeleting: MutableState<Watch?>,
): suspend CoroutineScope.() -> Unit = {
    if (swipe.currentValue == SwipeToDismissBoxValue.EndToStart) swipeDeleting.value = watch
}

/**
 * Snaps the row back when another watch, or none, is armed. Ids are compared, so a refresh that
 * replaces the Watch object does not reset the armed row.
 */
private fun swipeResetEffect(
    watch: Watch,
    swipe: SwipeToDismissBoxState,
    swipeDeleting: MutableState<Watch?>,
): suspend CoroutineScope.() -> Unit = {
    if (swipeDeleting.value?.id != watch.id && swipe.currentValue != SwipeToDismissBoxValue.Settled) swipe.reset()
}

/** The red delete strip, drawn only while the row is dragged from end to start. */
@Composable
private fun swipeBackground(swipe: SwipeToDismissBoxState) {
    if (swipe.dismissDirection == SwipeToDismissBoxValue.EndToStart) {
        // The padding and the 18dp corners follow WatchSwipeRow's padding and WatchCard's shape.
        Box(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 5.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFE5484D))
                .padding(horizontal = 22.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Icon(Icons.Filled.Delete, "削除", Modifier.size(20.dp), Color.White)
        }
    }
}
