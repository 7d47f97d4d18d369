/*
 * Pairs a reveal target with the tick that triggers it.
 */
package gartario.app.kobo.ui

data class RevealRequest(val target: String?, val navTick: Any)
