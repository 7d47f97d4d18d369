/*
 * Holds one catalog item as a serializable value, built from an ApiBook through the companion's
 * from, and derives display values on every read: a joined title, a parsed sales date with its
 * upcoming and today flags, price text, an open link and a cover URL. Getters store nothing and
 * recompute each time.
 */
package gartario.app.kobo.data

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Book(
    val itemNumber: String,
    val title: String = "",
    val subTitle: String = "",
    val seriesName: String = "",
    val author: String = "",
    val publisher: String = "",
    val caption: String = "",
    val salesDate: String = "",
    val price: Int = 0,
    val itemUrl: String = "",
    val affiliateUrl: String = "",
    val imageUrl: String = "",
) {
    /**
     * Example: title "A" with subTitle "B" gives "A B"; with an empty subTitle it gives just "A".
     */
    val displayTitle: String
        get() = if (subTitle.isEmpty()) title else "$title $subTitle"

    /**
     * Nullable; isUpcoming and isReleasedToday pass this value, null included, to SalesDate.
     */
    val salesDateValue: Instant?
        get() = SalesDate.parseCached(salesDate)

    val isUpcoming: Boolean
        get() = SalesDate.isUpcoming(salesDateValue)

    val isReleasedToday: Boolean
        get() = SalesDate.isToday(salesDateValue)

    val priceText: String
        get() = formatPrice(price)

    // Prefers the affiliate link, falls back to the plain item link; null when both are empty.
    val openUrl: String?
        get() = affiliateUrl.ifEmpty { itemUrl }.ifEmpty { null }

    val coverUrl: String?
        get() = CoverUrl.make(imageUrl)

    companion object {
        // Renames publisherName, itemCaption, itemPrice and largeImageUrl; every other field is
        // copied under the same name.
        fun from(api: ApiBook): Book = Book(
            itemNumber = api.itemNumber,
            title = api.title,
            subTitle = api.subTitle,
            seriesName = api.seriesName,
            author = api.author,
            publisher = api.publisherName,
            caption = api.itemCaption,
            salesDate = api.salesDate,
            price = api.itemPrice,
            itemUrl = api.itemUrl,
            affiliateUrl = api.affiliateUrl,
            imageUrl = api.largeImageUrl,
        )
    }
}
