/*
 * Keeps fetched books whose item number is non-empty and unknown, dropping later duplicates within
 * the batch.
 */
package gartario.app.kobo.data

object NewBookDetector {
    fun newItems(fetched: List<ApiBook>, known: Set<String>): List<ApiBook> {
        val seen = HashSet<String>()            // fetched 内重複排除
        return fetched.filter { it.itemNumber.isNotEmpty() && it.itemNumber !in known && seen.add(it.itemNumber) }
    }
}
