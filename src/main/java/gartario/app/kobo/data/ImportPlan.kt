/*
 * Import plan result: author candidates, series progress marks, and read and skipped counts.
 */
package gartario.app.kobo.data

/** 取り込み計画。 */
data class ImportPlan(
    val authors: List<Candidate>,
    val marks: List<SeriesProgress>,
    val read: Int,
    val skipped: Int,
) {
    data class Candidate(val name: String, val count: Int, val registered: Boolean)
}
