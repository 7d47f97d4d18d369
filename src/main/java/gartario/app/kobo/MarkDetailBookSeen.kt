package gartario.app.kobo

import kotlinx.coroutines.CoroutineScope

import gartario.app.kobo.data.Book
import gartario.app.kobo.data.Repo

// Coroutine body that marks a book opened from a detail page as seen.
internal fun markDetailBookSeen(b: Book): suspend CoroutineScope.() -> Unit = {
    Repo.markSeen(b.itemNumber)
}
