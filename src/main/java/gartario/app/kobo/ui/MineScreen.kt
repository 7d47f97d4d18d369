/*
 * Builds the "マイ" screen as one vertically scrolling column of rounded cards. The cards hold the
 * saved-for-later list with swipe-to-remove rows and a price total, notification and check
 * settings, a promo link, a restore row for hidden series, login-page controls, and app info.
 * MineScreen reads the saved list and series progress from the passed AppData on every
 * recomposition. It hands actions to its callbacks or to suspend functions launched in one
 * remembered coroutine scope. Local state holds switch values seeded from Settings, the
 * notification permission and the flags that drive the login-reset dialog.
 */
package gartario.app.kobo.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch
import gartario.app.kobo.Analytics
import gartario.app.kobo.BuildConfig
import gartario.app.kobo.browser.BrowserActivity
import gartario.app.kobo.data.AppData
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.formatPrice
import gartario.app.kobo.data.Settings
import gartario.app.kobo.notify.Notifier

/** マイ：あとで追加した本 / 新刊のお知らせ / 設定 / アプリ情報 */
@Composable
fun MineScreen(
    data: AppData,
    checking: Boolean,
    lastCheck: Long?,
    onCheck: () -> Unit,
    onOpen: (Book) -> Unit,
    onRequestNotify: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // ctx is used for the permission check, starting the promo activity and clearing login data;
    // scope is tied to this composable, so jobs launched from swipes or the restore row are
    // cancelled when the screen leaves composition.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each value is read from Settings only when this composable first enters composition;
    // remember without keys keeps it across recompositions.
    val notifyNew = remember { mutableStateOf(Settings.notifyNew) }
    val notifyRelease = remember { mutableStateOf(Settings.notifyRelease) }
    // canPost starts from the current permission state and is refreshed by the resume effect
    // below.
    val canPost = remember { mutableStateOf(Notifier.canPost(ctx)) }
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState
    val includeFreeTrial = remember { mutableStateOf(Settings.includeFreeTrial) }
    // cleared becomes true only through the reset callback in the dialog and is passed down to
    // ImportAndLoginSection.
    val cleared = remember { mutableStateOf(false) }

    // 画面に戻ったら通知の許可状態を読み直す
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Permission can change outside the app, for example in system settings, so it is re-read
        // each time the screen resumes rather than once.
        canPost.value = Notifier.canPost(ctx)
    }

    // Newest first: addedAt values 300, 100, 200 are shown in the order 300, 200, 100; the sort
    // runs again on every recomposition.
    val saved = data.saved.sortedByDescending { it.addedAt }
    // Sum of book.price over all saved entries, 0 when the list is empty; it is displayed only
    // when the list is non-empty.
    val total = saved.sumOf { it.book.price }

    Column(
        Modifier
            .fillMaxSize()
            .background(K.bg)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(bottom = 30.dp),
    ) {
        Column(Modifier.padding(horizontal = 20.dp).padding(top = 8.dp)) {
            ScreenTitle("マイ")
            Text("あとで買う・${saved.size}冊",
                color = K.sub, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 14.dp, bottom = 8.dp))
        }

        Group {
            // The hint shows only for an empty list; the loop and total below then draw nothing.
            if (saved.isEmpty()) {
                Text("気になる本のしおりを押すと、ここに入ります。", color = K.sub, fontSize = 14.sp,
                    modifier = Modifier.padding(16.dp))
            }
            saved.forEachIndexed { i, bm ->
                val book = bm.book
                key(bm.book.itemNumber) {
                    // The state is remembered by this row's book (the key above), so it does not
                    // pass to the book that moves into a removed row's place. Any swipe that targets
                    // a value other than Settled launches removeSavedBook for this row's book, and
                    // returning true always lets the box move to that value.
                    val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = {
                        if (it != SwipeToDismissBoxValue.Settled) scope.launch { removeSavedBook(book) }
                        true
                    })
                    // Only end-to-start swipes are enabled, so the dismiss path above runs only for
                    // a leftward swipe.
                    SwipeToDismissBox(
                        state = dismissState,
                        backgroundContent = { SwipeBackdrop() },
                        enableDismissFromStartToEnd = false,
                        content = { BookRowContent(onOpen, book) },
                    )
                    // Dividers go only between rows: three books give two dividers here, and the
                    // divider before the total row adds a third.
                    if (i < saved.size - 1) Divider()
                }
            }
            // The total row and its divider appear only when at least one book is saved.
            if (saved.isNotEmpty()) {
                Divider()
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("合計（${saved.size}冊）", color = K.sub, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    Text(formatPrice(total), style = K.displayStyle(24.sp, K.amber))
                }
            }
        }
        if (saved.isNotEmpty()) {
            Footer("左にすべらせると、あとで買うから外せます。")
        }

        Header("通知")
        Group {
            NotifyToggles(
                onRequestNotify, ctx, notifyNew, notifyRelease, canPost,
            )
        }

        Header("確認")
        Group {
            CheckStatusSection(scope, ctx, lastCheck, data, checking, onCheck, includeFreeTrial)
        }

        Footer("アプリを閉じているあいだも、3時間おきくらいに確認します（いつ動くかは Android が決めます）。アプリを開いたときにも確認します。")

        Header("ほかのアプリ")
        Group {
            // Remembered per ctx so the click lambda keeps its identity across recompositions; the
            // analytics call runs before the view intent is started.
            val onPromo = remember(ctx) {
                {
                    Analytics.promoClick()
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/promo/")))
                }
            }
            RowLabel("価格比較 プライスチェッカー",
                "買い物アプリから共有するだけで、ほかの店の値段をまとめて比べられます",
                K.amber, modifier = Modifier.clickable { onPromo() })
        }

        // 消したシリーズがあるときだけ、まとめて戻す行を出す
        val hiddenSeries = data.progress.count { it.hidden }
        if (hiddenSeries > 0) {
            Header("シリーズ")
            Group {
                val onRestore = remember(scope) {
                    {
                        scope.launch { unhideAllSeriesCoroutine() }
                        // Ending with Unit makes the lambda () -> Unit instead of returning the
                        // Job from launch, which is the type clickable's onClick takes.
                        Unit
                    }
                }
                RowLabel(
                    "消したシリーズを戻す（${hiddenSeries}件）",
                    "シリーズの一覧から消したものを、すべて元に戻します",
                    K.amber,
                    modifier = Modifier.clickable(onClick = onRestore),
                )
            }
        }

        Header("楽天Kobo のページ")
        Group {
            // The section only raises confirmClear; the dialog below does the clearing.
            ImportAndLoginSection(ctx, cleared, confirmClearState)
        }
        Footer("「楽天Koboで見る」は、このアプリの中のブラウザで開きます。ログインの情報はこのアプリの中だけに残り、Chrome などとは分かれています。パスワードはアプリでは保存しません。")

        Header("このアプリについて")
        Group {
            // Rebuilt only when onOpenUrl changes.
            val onRakuten = remember(onOpenUrl) { { onOpenUrl("https://developers.rakuten.com/") } }
            RowLabel("Supported by Rakuten Developers",
                "本の情報は楽天ブックスの API から取得しています",
                K.text,
                modifier = Modifier.clickable(onClick = onRakuten))
            Divider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.Top) {
                Text("バージョン", color = K.text, fontSize = 15.sp)
                Spacer(Modifier.weight(1f))
                Text(BuildConfig.VERSION_NAME, color = K.sub, fontSize = 15.sp)
            }
        }
        Footer("このアプリは楽天グループ株式会社の公式アプリではありません。")
    }

    // The dialog is composed outside the scrolling column, only while confirmClear is true, so it
    // does not depend on scroll position.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                val onConfirm = remember(ctx) {
                    {
                        // The dialog closes before clearing starts; cleared is set only when
                        // clearLoginData invokes its callback.
                        confirmClear = false
                        BrowserActivity.clearLoginData(ctx) { cleared.value = true }
                    }
                }
                TextButton(onClick = onConfirm) { Text("ログインをリセット", color = K.amber) }
            },
            dismissButton = {
                val onDismiss = remember { { confirmClear = false } }
                TextButton(onClick = onDismiss) { Text("やめる") }
            },
            title = { Text("楽天Koboのログインをリセットしますか？") },
            text = { Text("Koboにログインし直した情報を消します。次に開くと、もう一度ログインが必要です。") },
            containerColor = K.surface2,
        )
    }
}

/**
 * Shown behind a saved row while it is swiped left; letting go removes the book from あとで買う.
 */
@Composable private fun SwipeBackdrop() = Box(
    Modifier.fillMaxSize().background(Color(0xFFE5484D)).padding(horizontal = 20.dp),
    contentAlignment = Alignment.CenterEnd) {
    Text("外す", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/**
 * The 36dp start inset equals the card's 20dp margin plus a row's 16dp padding, so headers line up
 * with the row text inside the cards.
 */
@Composable private fun Header(text: String) = Text(text, color = K.sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    modifier = Modifier.padding(start = 36.dp, top = 26.dp, bottom = 8.dp))

/**
 * Same 36dp inset as Header, so footers line up with the row text too.
 */
@Composable private fun Footer(text: String) = Text(text, color = K.sub, fontSize = 12.sp, lineHeight = 17.sp,
    modifier = Modifier.padding(horizontal = 36.dp).padding(top = 8.dp))

/**
 * Clip comes before background so the surface color is drawn only inside the 12dp rounded shape.
 */
@Composable private fun Group(content: @Composable () -> Unit) =
    Column(Modifier.padding(horizontal = 20.dp).fillMaxWidth()
        .clip(RoundedCornerShape(12.dp)).background(K.surface)) { content() }

/**
 * Starts 16dp in, matching row padding, so separators begin at the text column rather than the
 * card edge.
 */
@Composable fun Divider() = Box(
    Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(K.line))

/**
 * The caller's modifier is applied first, so a clickable it carries covers the padded area too.
 */
@Composable internal fun RowLabel(title: String, subtitle: String, color: Color, modifier: Modifier = Modifier) =
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp)) {
        Text(title, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = K.sub, fontSize = 11.5.sp, modifier = Modifier.padding(top = 2.dp))
    }

/**
 * Stateless: a tap anywhere in the row calls onCheckedChange with the inverse of checked, and the
 * Switch reports its own new value through the same callback. The shown value changes only when
 * the caller passes a new checked.
 */
@Composable fun ToggleRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth()
        .clickable { onCheckedChange(!checked) }
        .padding(start = 16.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = K.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = K.sub, fontSize = 11.5.sp, modifier = Modifier.padding(top = 2.dp))
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = K.onAmber, checkedTrackColor = K.amber,
                uncheckedTrackColor = K.surface2))
    }
