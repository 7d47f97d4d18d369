/*
 * These are the errors a search can raise, each with a Japanese message for the user. Http picks
 * its text from the status code and singles out 429.
 */
package gartario.app.kobo.data

sealed class RakutenError(msg: String) : Exception(msg) {
    object EmptyQuery : RakutenError("作者名かタイトルを入れてください")
    data class Http(val code: Int) : RakutenError(
        if (code == 429) "楽天の検索が混み合っています。少し待ってからもう一度お試しください"
        else "楽天の検索でエラーが起きました($code)"
    )
    object Decode : RakutenError("楽天の検索結果を読み取れませんでした")
    object Network : RakutenError("インターネットにつながっていないようです")
}
