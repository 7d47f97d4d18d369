/*
 * Posts the app's two kinds of notice, each on its own channel: books newly found by a check, and
 * release-day reminders. Reminders are one-time WorkManager jobs tagged "release", one per upcoming
 * watched book, due at 08:00 Tokyo time on its release day; every scheduleReleaseReminders call
 * cancels the tagged jobs and enqueues them again from Repo.state, so books no longer tracked or no
 * longer upcoming lose theirs. Tapping any notice opens MainActivity with the book's itemNumber.
 */
package gartario.app.kobo.notify

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import gartario.app.kobo.MainActivity
import gartario.app.kobo.R
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.BookRecord
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.SalesDate
import gartario.app.kobo.data.Settings

object Notifier {
    private const val CHANNEL_NEW = "new_books"
    private const val CHANNEL_RELEASE = "release_day"
    private const val TAG_RELEASE = "release"

    /** 「発見の通知」と「発売日の通知」のチャンネルを作る（何度呼んでもよい）。 */
    fun createChannels(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannelsCompat(listOf(
            NotificationChannelCompat.Builder(CHANNEL_NEW, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("発見の通知").setDescription("登録した作家の本が新しく見つかったとき").build(),
            NotificationChannelCompat.Builder(CHANNEL_RELEASE, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("発売日の通知").setDescription("配信予定の本が出る日の朝8時").build(),
        ))
    }

    /** Whether this app's notices would show: enabled, and POST_NOTIFICATIONS granted from API 33. */
    fun canPost(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED)

    /** 新しく見つかった本を一冊ずつ知らせる。設定がオフ、空、または通知できないときは何もしない。 */
    fun announce(context: Context, found: List<BookRecord>) {
        if (found.isEmpty() || !Settings.notifyNew || !canPost(context)) return
        found.forEach { post(context, CHANNEL_NEW, it.book, "新刊が見つかりました・${it.book.author}") }
    }

    /** 追跡中の配信予定の本ごとに、配信日の朝8時（東京）の通知を予約し直す。 */
    fun scheduleReleaseReminders(context: Context) {
        val wm = WorkManager.getInstance(context)
        // Cancel and enqueue run in order on WorkManager's serial executor.
        wm.cancelAllWorkByTag(TAG_RELEASE)
        if (!Settings.notifyRelease) return
        val now = System.currentTimeMillis()
        Repo.state.value.watches.flatMap { it.books }.map { it.book }
            .filter { it.isUpcoming }.distinctBy { it.itemNumber }
            .forEach { book ->
                val at = SalesDate.morningOf(book.salesDateValue ?: return@forEach).toEpochMilli()
                val request = OneTimeWorkRequestBuilder<ReleaseWorker>()
                    .setInitialDelay(at - now, TimeUnit.MILLISECONDS)
                    .setInputData(workDataOf("itemNumber" to book.itemNumber))
                    .addTag(TAG_RELEASE)
                    .build()
                wm.enqueue(request)
            }
    }

    /** Posts the 発売日 notice of a tracked book; nothing once it is no longer tracked. */
    internal fun remindRelease(context: Context, itemNumber: String) {
        if (!Settings.notifyRelease || !canPost(context)) return
        val book = Repo.state.value.findBook(itemNumber) ?: return
        post(context, CHANNEL_RELEASE, book, "本日配信・${book.author}")
    }

    private fun post(context: Context, channel: String, book: Book, text: String) {
        val open = Intent(context, MainActivity::class.java)
            .putExtra("itemNumber", book.itemNumber)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val id = (channel + book.itemNumber).hashCode()
        val notice = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(book.displayTitle)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(
                context, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ))
            .build()
        // canPost was checked by the caller.
        NotificationManagerCompat.from(context).notify(id, notice)
    }
}

/** Fires a release-day reminder at the time Notifier gave it. */
class ReleaseWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // The process may have been started by WorkManager alone; KoboApp has then run Repo.init.
        Notifier.remindRelease(applicationContext, inputData.getString("itemNumber") ?: return Result.success())
        return Result.success()
    }
}
