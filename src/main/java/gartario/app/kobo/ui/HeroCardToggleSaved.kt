/*
 * Toggles the given book's saved state by delegating to Repo.
 */
package gartario.app.kobo.ui

import kotlinx.coroutines.CoroutineScope

import gartario.app.kobo.data.Book
import gartario.app.kobo.data.Repo

internal suspend fun CoroutineScope.toggleSavedHeroCardBook(
    book: Book
) {
    Repo.toggleSaved(book)
}
