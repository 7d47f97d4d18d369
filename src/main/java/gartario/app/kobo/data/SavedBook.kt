package gartario.app.kobo.data

import kotlinx.serialization.Serializable

/// A book plus when it was saved.
@Serializable
data class SavedBook(val book: Book, val addedAt: Long = System.currentTimeMillis())
