/*
 * Ranks watches by stored order or by attention, counting each watch's unbought books through
 * SeriesGroups.
 */
package gartario.app.kobo.data

/**
 * Ordenaciones de las listas: manual (por [Watch.order]) y por atención.
 */
object WatchOrder {

    /** Número de libros sin comprar de la lista, sumando todos sus grupos de series. */
    fun unbought(w: Watch, progress: List<SeriesProgress>): Int =
        SeriesGroups.groups(w.books.map { it.book }, progress).sumOf { it.unbought.size }

    /** Orden manual: ascendente por [Watch.order]. */
    fun manual(watches: List<Watch>): List<Watch> = watches.sortedBy { it.order }

    /** Orden según atención: nuevos DESC y luego libros sin comprar DESC;
     *  los empates conservan el orden manual. */
    fun attention(watches: List<Watch>, progress: List<SeriesProgress>): List<Watch> {
        // Unbought counts are computed once per id, not on every comparison.
        val pend = watches.associate { it.id to unbought(it, progress) }
        // sortedWith is stable, so equal newCount and unbought keep the manual order; with 0 new
        // each, 3 unbought ranks before 1.
        return manual(watches).sortedWith(
            compareByDescending<Watch> { it.newCount }
                .thenByDescending { pend[it.id] ?: 0 }
        )
    }
}
