/*
 * Renders one hero pager page: takes the book at the page index, wraps open and browse in
 * remembered callbacks, and hands them to HeroCard with the hasNew flag and the book's saved
 * state from data.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import gartario.app.kobo.data.AppData
import gartario.app.kobo.data.Book

internal class HeroPagerContent(
    private val heroes: List<Book>,
    private val hasNew: Boolean,
    private val data: AppData,
    private val onOpen: (Book) -> Unit,
    private val onBrowse: (Book) -> Unit
) {
    @Composable
    fun PagerScope.Content(
        page: Int
    ) {
        val book = heroes[page]
        // Keys are the callback, the list and the page, so the lambda is rebuilt only when one of
        // them changes.
        val onOpenItem = remember(
            onOpen,
            heroes,
            page
        ) { { onOpen(heroes[page]) } }
        val onBrowseItem = remember(
            onBrowse,
            heroes,
            page
        ) { { onBrowse(heroes[page]) } }
        HeroCard(
            book = book,
            isNew = hasNew,
            isSaved = data.isSaved(book.itemNumber),
            onOpen = onOpenItem,
            onBrowse = onBrowseItem
        )
    }
}
