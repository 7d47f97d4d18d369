/*
 * Builds the screen for creating or editing a watch on an author and an optional title, with a
 * live search preview. Typing in either field changes the combined query. That restarts a
 * debounced effect, which calls RakutenClient.search and writes the books, a searching flag and
 * any error into state that Preview reads. Field keeps its own cursor state while mirroring the
 * caller's string. The bottom bar checks data.watches for another watch with the same condition
 * key and changes its warning and button label to match; the button saves through saveWatch, which
 * hands the saved watch's id, and whether another watch matched, to onSaved.
 */
package gartario.app.kobo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import gartario.app.kobo.data.ApiBook
import gartario.app.kobo.data.AppData
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.Conditions
import gartario.app.kobo.data.RakutenClient
import gartario.app.kobo.data.Watch
import java.util.concurrent.CancellationException

/**
 * 勝手にリアルタイムで検索・プレビューしてくれる「追加」画面。
 */
@Composable
fun AddWatchScreen(
    data: AppData,
    watch: Watch?, // null = 新規、non-null = 編集
    defaultAuthor: String = "",
    onClose: () -> Unit,
    onSaved: (String, Boolean) -> Unit,
    onRequestNotify: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Initial values come from the edited watch, or from defaultAuthor and an empty title for a
    // new one; remember keeps them across recomposition, so later changes to watch or
    // defaultAuthor don't reset the fields.
    val authorState = remember { mutableStateOf(watch?.author ?: defaultAuthor) }
    var author by authorState
    val titleState = remember { mutableStateOf(watch?.title ?: "") }
    var title by titleState
    var results by remember { mutableStateOf<List<Book>>(emptyList()) }
    val fetchedState = remember { mutableStateOf<Pair<String, List<ApiBook>>?>(null) }
    var fetched by fetchedState
    var searching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState

    // isBlank means whitespace-only input also counts as empty, which clears the preview, skips
    // the search and disables the button.
    val isEmpty = author.isBlank() && title.isBlank()
    // The separator keeps different inputs apart: without it, author "ab" with title "c" and
    // author "a" with title "bc" would both give "abc". This string is also the key that restarts
    // the search effect, and saveWatch uses it to tell whether the fetched books are current.
    val query = "$author\u0001$title" // search key (separator to avoid collision)

    // Finds another watch whose condition key matches the current inputs; the id check skips the
    // watch being edited, so it never matches itself. It is recomputed only when data, author or
    // title change.
    val existing = remember(data, author, title) {
        val key = Conditions.key(author, title)
        data.watches.find { it.conditionKey == key && it.id != watch?.id }
    }

    val authorFocus = remember { FocusRequester() }

    BackHandler(onBack = onClose)

    // 新規のときは作者名欄にフォーカスする。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once on first composition and never requests focus again on
        // recomposition.
        if (watch == null) {
            authorFocus.requestFocus()
        }
    }

    // 入力が止まったらプレビューを取りにいく。
    LaunchedEffect(query) {
        // Clearing error first means an old message is never shown while the next search is
        // waiting.
        error = null
        // Empty input clears the preview at once, without waiting for the delay.
        if (isEmpty) { results = emptyList(); fetched = null; return@LaunchedEffect }
        // Every keystroke changes query, which cancels this coroutine and starts a new one, so
        // only input left unchanged for 600 ms reaches the network.
        delay(600) // 抑制
        searching = true
        try {
            val books = RakutenClient.search(author, title)
            fetched = query to books
            results = books.map { Book.from(it) }
            // An empty result is reported through the error slot, but the save button stays
            // enabled.
            if (books.isEmpty()) error = "この条件では、まだ本が見つかりません（登録はできます）"
        } catch (ce: CancellationException) {
            // Cancellation from a newer query or from leaving the screen must pass through; caught
            // by the branch below, it would clear results and show up as an error.
            throw ce
        } catch (e: Exception) {
            results = emptyList()
            // An exception with no message still shows as an error, by its own text.
            error = e.message ?: e.toString()
        } finally {
            // This also runs on cancellation, so the spinner is cleared; a restarted effect sets
            // it again after its own delay.
            searching = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(K.bg)
            .statusBarsPadding()
            .imePadding()
    ) {
        // Top bar
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).defaultMinSize(minHeight = 52.dp)) {
            Text(
                "キャンセル",
                color = K.sub,
                fontSize = 16.sp,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = onClose)
                    .padding(horizontal = 10.dp, vertical = 12.dp)
            )
            Text(
                text = if (watch == null) "新しく見張る" else "条件を直す",
                color = K.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // weight(1f) lets the form scroll in the space that is left while the bottom bar stays
        // pinned; imePadding on the outer column lifts both above the keyboard.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Next on the author field moves focus down to the title field; Done on the title
            // field clears focus.
            Field(
                icon = Icons.Outlined.Person,
                label = "作者名",
                placeholder = "例：七瀬 灯",
                value = author,
                onValueChange = { author = it },
                imeAction = ImeAction.Next,
                modifier = Modifier.focusRequester(authorFocus)
            ) { focusManager.moveFocus(FocusDirection.Down) }
            Field(
                icon = Icons.Outlined.MenuBook,
                label = "タイトル（作品名の一部・なくても可）",
                placeholder = "例：星を縫う",
                value = title,
                onValueChange = { title = it },
                imeAction = ImeAction.Done
            ) { focusManager.clearFocus() }

            Text(
                "同じ名前の別の作者が混ざるときは、タイトルも入れると絞り込めます。シリーズを追うなら、タイトルに作品名を入れてください。",
                color = K.sub,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 4.dp)
            )

            // The preview card is hidden entirely when both fields are blank.
            if (!isEmpty) {
                Preview(searching = searching, error = error, results = results)
            }
        }

        // Bottom
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(K.bg.copy(alpha = 0.95f))
                .navigationBarsPadding()
                .padding(start = 18.dp, end = 18.dp, top = 10.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (existing != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.ErrorOutline, contentDescription = null, modifier = Modifier.size(15.dp), tint = K.amber)
                    Text(
                        text = if (watch == null) "「${existing.displayName}」はもう見張っています"
                        else "「${existing.displayName}」と同じ条件です。直すと1つにまとめます",
                        color = K.amber,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 5.dp)
                    )
                }
            } else {
                Text("新しい本が見つかったら、通知でお知らせします", color = K.sub, fontSize = 11.5.sp)
            }
            // Example: editing a watch whose new inputs match another watch gives "まとめて直す", and a
            // new watch matching an existing one gives "登録済みの本を見る"; in every case the button still
            // goes through saveWatch.
            val label = when {
                existing != null && watch != null -> "まとめて直す"
                existing != null -> "登録済みの本を見る"
                watch != null -> "この条件に直す"
                else -> "この条件で見張る"
            }
            val enabled = !isEmpty && !saving
            AmberButton(
                label,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                enabled = enabled
            ) {
                // saveWatch clears saving once the watch is saved, so the button stays disabled
                // while the save runs.
                saving = true
                scope.launch {
                    saveWatch(watch, existing, fetchedState, query, authorState, titleState, savingState, onRequestNotify, onSaved, ctx)
                }
            }
        }
    }
}

/**
 * Draws one labelled single-line input with an icon and a placeholder. It keeps a local
 * TextFieldValue so that cursor and selection survive recomposition, and it reports only text
 * changes to the caller. Its border thickens and turns amber while the inner text field has focus.
 */
@Composable
private fun Field(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    imeAction: ImeAction,
    modifier: Modifier = Modifier,
    onAction: () -> Unit
) {
    // Set from the text field's focus callback; it only drives the border width and color.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 62.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(K.surface)
            .border(if (focused) 1.5.dp else 1.dp, if (focused) K.amber else K.line, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.width(20.dp), tint = K.sub)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = K.sub, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Box {
                // The placeholder sits under the text field in the same Box and is drawn only
                // while value is empty, so it disappears with the first character.
                if (value.isEmpty()) {
                    Text(placeholder, color = K.dim, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                // カーソル位置を保ったまま、外から値が変わったときだけ差し替える
                var fieldValue by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
                // Example: if the caller resets value to "" while the field holds "abc",
                // fieldValue becomes empty with the cursor at 0; while the texts match, the user's
                // cursor and selection are left alone.
                if (fieldValue.text != value) {
                    fieldValue = TextFieldValue(value, TextRange(value.length))
                }
                // Cursor-only or selection-only changes update fieldValue without calling
                // onValueChange, so the parent state and its search effect are untouched. Both
                // keyboard handlers call onAction, and the keyboard offers only the one that
                // matches imeAction.
                BasicTextField(
                    value = fieldValue,
                    onValueChange = {
                        fieldValue = it
                        if (it.text != value) onValueChange(it.text)
                    },
                    modifier = modifier
                        .fillMaxWidth()
                        .onFocusChanged { focused = it.isFocused }
                        .semantics { contentDescription = label },
                    textStyle = TextStyle(color = K.text, fontSize = 18.sp, fontWeight = FontWeight.Bold),
                    keyboardOptions = KeyboardOptions(imeAction = imeAction),
                    keyboardActions = KeyboardActions(
                        onDone = { onAction() },
                        onNext = { onAction() }
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(K.amber)
                )
            }
        }
    }
}

/**
 * Shows the search state in one card, in priority order: a spinner while searching, otherwise the
 * error text, otherwise the result count with the upcoming count. Below that comes a strip of up
 * to 12 books, plus a note when more than one author appears.
 */
@Composable
private fun Preview(searching: Boolean, error: String?, results: List<Book>) {
    Column(
        modifier = Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(K.surface.copy(alpha = 0.6f))
            .border(1.dp, K.line, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            if (searching) {
                androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(18.dp).align(Alignment.CenterVertically), color = K.amber, strokeWidth = 2.dp)
                Text("楽天Koboを探しています…", color = K.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
            } else if (error != null) {
                Text(error, color = K.amber2, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            } else {
                Text("${results.size}", lineHeight = 34.sp, style = K.displayStyle(34.sp, K.amber))
                // At 30 or more results, the label reads as a lower bound.
                Text(
                    if (results.size >= 30) "冊以上 見つかります" else "冊が見つかります",
                    color = K.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 4.dp, bottom = 3.dp)
                )
                // The spacer pushes the upcoming count to the right edge of the row.
                Spacer(Modifier.weight(1f))
                val upcoming = results.count { it.isUpcoming }
                if (upcoming > 0) {
                    Text("うち配信予定 ${upcoming}冊", color = K.sub, fontSize = 12.sp, modifier = Modifier.padding(bottom = 3.dp))
                }
            }
        }
        // Results from the previous query stay in state during a search; this check keeps them out
        // of view until the new search finishes.
        if (results.isNotEmpty() && !searching) {
            androidx.compose.foundation.lazy.LazyRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)
            ) {
                // Compose requires keys to be unique within a lazy list, so itemNumber must not
                // repeat among the first 12 results.
                itemsIndexed(results.take(12), key = { _, b -> b.itemNumber }) { i, _ ->
                    IndexedBookItem(results.take(12), this@Column)(this, i)
                }
            }
            // Example: authors "A", "", "B", "A" give the set {A, B}, of size 2, so the note lists
            // "A、B"; at most four names are shown, in sorted order.
            val authors = results.map { it.author }.filter { it.isNotEmpty() }.toSet()
            if (authors.size > 1) {
                Text(
                    text = "作者名が違う本も見つかりました：" + authors.sorted().take(4).joinToString("、") + "。タイトルも入れると絞り込めます。",
                    color = K.sub,
                    fontSize = 12.sp
                )
            }
        }
    }
}
