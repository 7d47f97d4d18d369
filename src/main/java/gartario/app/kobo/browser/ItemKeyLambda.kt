/*
 * Turns a per-item key function into an index-based one by looking up the candidate at that index.
 */
package gartario.app.kobo.browser

import gartario.app.kobo.data.ImportPlan

private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<ImportPlan.Candidate>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
