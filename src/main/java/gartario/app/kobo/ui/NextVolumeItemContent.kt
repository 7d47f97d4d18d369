/*
 * Adds one lazy-list row per upcoming series entry, drawn as a NextVolumeCard; rows that hold a
 * book open it through onOpen when tapped.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.Series

internal fun LazyListScope.NextVolumeItemContent(
    items: List<Series.Next>,
    onOpen: (Book) -> Unit,
) {
    // Entries without a book stay in the list but are disabled, so tapping them does nothing.
    items(items) { next ->
        NextVolumeCard(
            item = next,
            // Only entries with a book get a reveal key and can be opened.
            modifier = Modifier
                .then(next.book?.let { Modifier.revealKey("book:${it.itemNumber}") } ?: Modifier)
                .clickable(
                    enabled = next.book != null,
                    onClick = { next.book?.let(onOpen) },
                ),
        )
    }
}
