/*
 * Exposes app settings as properties that read and write Repo.prefs on every access, so nothing is
 * cached and Repo.prefs must be ready before first use. Writes go through apply(), so they are
 * saved asynchronously.
 */
package gartario.app.kobo.data

/**
 * シンプルな設定値の永続化（SharedPreferences）。
 *
 * 通知は「発見の通知」「発売日の通知」のオンオフを持つ。
 */
object Settings {
    private const val NOTIFY_NEW = "notifyNew"
    private const val NOTIFY_RELEASE = "notifyRelease"
    /**
     * Both notification switches default to on until a value is written.
     */
    var notifyNew: Boolean
        get() = Repo.prefs.getBoolean(NOTIFY_NEW, true)
        set(v) = Repo.prefs.edit().putBoolean(NOTIFY_NEW, v).apply()
    var notifyRelease: Boolean
        get() = Repo.prefs.getBoolean(NOTIFY_RELEASE, true)
        set(v) = Repo.prefs.edit().putBoolean(NOTIFY_RELEASE, v).apply()

    /** 要対応のものを上に並べるか（既定はオフ）。 */
    var watchSortAttention: Boolean
        get() = Repo.prefs.getBoolean("watchSortAttention", false)
        set(v) = Repo.prefs.edit().putBoolean("watchSortAttention", v).apply()

    /** 無料試し読みも含めるか（既定はオフ）。 */
    var includeFreeTrial: Boolean
        get() = Repo.prefs.getBoolean(INCLUDE_TRIAL, false)
        set(v) = Repo.prefs.edit().putBoolean(INCLUDE_TRIAL, v).apply()

    /** 最終「まとめて新着チェック」の時刻（未保存なら null）。null を入れるとキーを消す。 */
    var lastCheckAll: Long?
        get() {
            // Zero also stands for a missing key, so a stored 0 reads back as null.
            val v = Repo.prefs.getLong(LAST_CHECK, 0L)
            return if (v > 0) v else null
        }
        set(v) {
            if (v == null) Repo.prefs.edit().remove(LAST_CHECK).apply()
            else Repo.prefs.edit().putLong(LAST_CHECK, v).apply()
        }

    /**
     * These constants are compile-time values, so declaring them after the properties that use
     * them is fine.
     */
    private const val INCLUDE_TRIAL = "includeFreeTrial"

    private const val LAST_CHECK = "lastCheckAll"

    /** 旧データから移行済みかのフラグのキー。 */
    const val MIGRATED = "migratedFromV1"
}
