/*
 * Detects free-trial books by a zero price or a trial phrase in the NFKC-normalized title, and
 * strips them from fetched lists or saved watch data.
 */
package gartario.app.kobo.data

import java.text.Normalizer
import kotlin.text.Regex

/**
 * 無料試し読みの判定。対象：
 *  - 価格が0円
 *  - またはタイトル（NFKC 正規化後）に試し読みを表す語を含むもの
 */
object FreeTrial {
    /**
     * Phrases match anywhere in the title, so a subtitle containing one of them also counts.
     */
    private val re = Regex(
        "無料お試し|無料試し読み|試し読み増量|試し読み版|無料版|お試し版|立ち読み版"
    )

    fun isFreeTrial(title: String, price: Int): Boolean {
        if (price == 0) return true
        // NFKC folds fullwidth and halfwidth forms, so variant spellings still hit the phrases.
        val t = Normalizer.normalize(title, Normalizer.Form.NFKC)
        return re.containsMatchIn(t)
    }

    /** タイトルだけで判定。 */
    fun isFreeTrialTitle(title: String): Boolean {
        val t = Normalizer.normalize(title, Normalizer.Form.NFKC)
        return re.containsMatchIn(t)
    }

    fun isFreeTrial(b: ApiBook): Boolean = isFreeTrial(b.title, b.itemPrice)

    fun isFreeTrial(b: Book): Boolean = isFreeTrial(b.title, b.price)

    /** 作品リストから試し読みを除外。 */
    fun filter(list: List<ApiBook>, included: Boolean): List<ApiBook> =
        if (included) list else list.filter { !isFreeTrial(it) }

    /** 保存済みデータから試し読みを除外。 */
    fun removeFrom(data: AppData): AppData {
        // Only each watch's books are filtered; a watch left with no books stays in the list.
        val watches = data.watches.map { w ->
            w.copy(books = w.books.filter { !isFreeTrial(it.book) })
        }
        return data.copy(watches = watches)
    }
}
