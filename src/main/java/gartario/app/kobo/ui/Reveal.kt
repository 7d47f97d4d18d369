/*
 * Lets composables register under string keys and later be scrolled into view. revealKey adds a
 * BringIntoViewRequester and records layout coordinates in the RevealScope that RevealHost
 * remembers and provides. When target or navTick changes, RevealHost waits three frames and asks
 * that scope to reveal the target. revealIndex does the same on a LazyListState by item index.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned

/** Null outside a [RevealHost]; [revealKey] then leaves the modifier unchanged. */
val LocalReveal: ProvidableCompositionLocal<RevealScope?> = compositionLocalOf { null }
/**
 * Outside a RevealHost this is no target with tick 0.
 */
val LocalRevealRequest: ProvidableCompositionLocal<RevealRequest> = compositionLocalOf { RevealRequest(null, 0) }

/** Marks this element as revealable under [key] in the surrounding [RevealHost]. Outside any host it
 *  registers nothing. */
@Composable
fun Modifier.revealKey(key: String): Modifier {
    val scope = LocalReveal.current ?: return this
    // Remembered so the requester and coordinates survive recomposition; a key change moves this
    // one entry to the new key.
    val entry = remember { RevealScope.Entry(BringIntoViewRequester()) }
    DisposableEffect(scope, key) {
        // A key may hold several entries when more than one element uses it.
        scope.items.getOrPut(key) { mutableListOf() }.add(entry)
        onDispose { scope.items[key]?.remove(entry) }
    }
    // Coordinates are refreshed on each placement so the scope checks current positions.
    return this.bringIntoViewRequester(entry.requester).onGloballyPositioned { entry.coords = it }
}

/**
 * A reveal seam: every [revealKey] within [content] registers in a remembered [RevealScope]. Whenever [navTick] or
 * [target] changes and [target] is non-null, the element registered under [target] is brought into view after a few
 * frames.
 */
@Composable
fun RevealHost(target: String?, navTick: Any, content: @Composable () -> Unit) {
    val scope = remember { RevealScope() }
    CompositionLocalProvider(LocalReveal provides scope, LocalRevealRequest provides RevealRequest(target, navTick)) {
        content()
    }
    // Keyed on both, so a new navTick repeats a reveal for an unchanged target.
    LaunchedEffect(navTick, target) {
        if (target != null) {
            // Let a few frames pass so the content can lay out first.
            repeat(3) { withFrameNanos {} }
            scope.reveal(target)
        }
    }
}

/**
 * Scrolls the list so that the item at [index] is visible. After a few frames, nothing happens if at least half the
 * item is already visible. Otherwise the list scrolls to the item; for items below the first visible one, the list is
 * then moved back so that the item's end lines up with the viewport end when it ends above it.
 */
suspend fun LazyListState.revealIndex(index: Int) {
    if (index < 0) return
    repeat(3) { withFrameNanos {} }
    val visible = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
    if (visible != null) {
        // Pixels of the item between viewport start and end minus trailing padding; e.g. offset
        // -70, size 100, viewport 0..800 gives 30, below 50, so scrolling proceeds.
        val visiblePixels = minOf(visible.offset + visible.size, layoutInfo.viewportEndOffset - layoutInfo.afterContentPadding) - maxOf(visible.offset, layoutInfo.viewportStartOffset)
        if (visiblePixels >= visible.size / 2) return
    }
    // At or before the first visible item (0 on an empty list), scrolling puts it at the top and
    // needs no adjustment.
    if (index <= (layoutInfo.visibleItemsInfo.firstOrNull()?.index ?: 0)) {
        scrollToItem(index)
        return
    }
    scrollToItem(index)
    val row = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return
    // E.g. offset 0, size 100, end 800 gives -700; scrolling back by that brings the item's end to
    // 800 when earlier items fill the space.
    val delta = row.offset + row.size - (layoutInfo.viewportEndOffset - layoutInfo.afterContentPadding)
    if (delta < 0) scrollBy(delta.toFloat())
}
