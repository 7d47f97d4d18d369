/*
 * Holds one book's fields as strings plus an integer price, each defaulting to empty or zero so
 * any field may be omitted.
 */
package gartario.app.kobo.data

data class ApiBook(
    val title: String = "",
    val subTitle: String = "",
    val seriesName: String = "",
    val author: String = "",
    val publisherName: String = "",
    val itemNumber: String = "",
    val itemCaption: String = "",
    val salesDate: String = "",
    val itemPrice: Int = 0,
    val itemUrl: String = "",
    val affiliateUrl: String = "",
    val largeImageUrl: String = "",
)
