/*
 * Collapses watches that share a conditionKey into one: mergeDuplicates sorts them by manual
 * order, keeps the first per key and folds each later one into it through merge, which joins their
 * books by itemNumber.
 */
package gartario.app.kobo.data

/**
 * Fusiona listas duplicadas, es decir, las que tienen el mismo [Watch.conditionKey].
 * Los libros se alinean por itemNumber.
 */
object WatchMerger {

    /** Funde [dup] en [keep]: los libros comunes toman firstSeen.min e isUnseen (OR), los nuevos se añaden;
     *  order.min, lastChecked.max y needsBaseline se propaga (OR). El resto de campos es el de [keep]. */
    fun merge(dup: Watch, keep: Watch): Watch {
        // A watch merged with itself comes back unchanged, so its books are never counted twice.
        if (dup.id == keep.id) return keep
        val books = keep.books.toMutableList()
        val idx = HashMap<String, Int>().apply {
            // putIfAbsent keeps the first index when keep lists an itemNumber twice; only that
            // copy takes dup's values.
            books.forEachIndexed { i, b -> putIfAbsent(b.itemNumber, i) }
        }
        for (b in dup.books) {
            val i = idx[b.itemNumber]
            if (i != null) {
                val k = books[i]
                books[i] = k.copy(
                    firstSeen = minOf(k.firstSeen, b.firstSeen),
                    isUnseen = k.isUnseen || b.isUnseen,
                )
            } else {
                // Indexing the appended book makes a repeated itemNumber inside dup fold into it
                // instead of being added again.
                idx[b.itemNumber] = books.size
                books.add(b)
            }
        }
        return keep.copy(
            order = minOf(keep.order, dup.order),
            lastChecked = listOfNotNull(keep.lastChecked, dup.lastChecked).maxOrNull(),
            books = books,
            needsBaseline = keep.needsBaseline || dup.needsBaseline,
        )
    }

    /** Agrupa por conditionKey: sobrevive el primero en manual order, el resto se funden.
     *  Devuelve (listas, número de fusiones realizadas). */
    fun mergeDuplicates(watches: List<Watch>): Pair<List<Watch>, Int> {
        val map = LinkedHashMap<String, Watch>()
        var merges = 0
        // Sorting first makes the survivor the lowest order, ties going to the earliest createdAt;
        // orders 2,1,1 keep the older order-1 watch.
        for (w in watches.sortedWith(compareBy({ it.order }, { it.createdAt }))) {
            val key = w.conditionKey
            val survivor = map[key]
            if (survivor != null) {
                map[key] = merge(dup = w, keep = survivor)
                // Three watches sharing one key give 2 merges.
                merges++
            } else {
                map[key] = w
            }
        }
        return map.values.sortedWith(compareBy({ it.order }, { it.createdAt })) to merges
    }
}
