/*
 * Names the four top-level tabs; their ordinal follows declaration order.
 */
package gartario.app.kobo

enum class AppTab { HOME, SERIES, WATCHES, MINE }
