/*
 * Turns a per-item content-type function into an index-based one; an index outside items throws
 * from the list lookup.
 */
package gartario.app.kobo.browser

import gartario.app.kobo.data.ImportPlan

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<ImportPlan.Candidate>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
