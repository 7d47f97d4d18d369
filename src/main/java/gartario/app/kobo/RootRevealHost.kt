/*
 * Chooses which root screen to draw from router.tab and, for series and watches, whether an item
 * is open. It wires each screen's callbacks to writes on router, such as opening a series or watch
 * or starting an add flow. While drawing, it reads app data, checking status and last-check time
 * from the State holders. Opening a series or watch also records its key in router.opened under
 * the list scope. That key, looked up by scope, is what RevealHost receives.
 */
package gartario.app.kobo

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import gartario.app.kobo.browser.BrowserActivity
import gartario.app.kobo.data.AppData
import gartario.app.kobo.data.Book
import gartario.app.kobo.ui.HomeScreen
import gartario.app.kobo.ui.MineScreen
import gartario.app.kobo.ui.RevealHost
import gartario.app.kobo.ui.SeriesDetailScreen
import gartario.app.kobo.ui.SeriesListScreen
import gartario.app.kobo.ui.WatchDetailScreen
import gartario.app.kobo.ui.WatchListScreen

// Shows the screen of the current tab inside a RevealHost keyed by the item
// last opened in the given scope.
@Composable
fun RootRevealHost(
    router: Router,
    scope: String,
    runCheck: () -> Unit,
    open: (Book) -> Unit,
    browse: (Book) -> Unit,
    requestNotify: () -> Unit,
    context: Context,
    dataState: State<AppData>,
    checkingState: State<Boolean>,
    lastCheckState: State<Long?>,
) {
    // router.opened[scope] is null if nothing was opened in this scope. navTick is a list whose
    // equality changes with any visible navigation field.
    RevealHost(router.opened[scope], router.navTick) {
        when (router.tab) {
        AppTab.HOME -> HomeScreen(
            dataState.value, checkingState.value, lastCheckState.value,
            runCheck,
            open,
            { router.adding = null to "" },
            browse,
        )

        AppTab.SERIES -> if (router.openSeriesKey != null) {
            // The `!!` relies on the null check just above, which reads the same value.
            SeriesDetailScreen(router.openSeriesKey!!, dataState.value,
                { router.openSeriesKey = null }, open)
        } else {
            SeriesListScreen(
                dataState.value,
                {
                    // The key stored here uses the same "series:" form as Router.scope gives for
                    // an open series. From the series list, whose scope is "series", RevealHost is
                    // then keyed by the series last opened.
                    router.opened["series"] = "series:$it"
                    router.openSeriesKey = it
                },
            )
        }

        AppTab.WATCHES -> {
            // If openWatchId is null or matches no watch in the current data, the watch list is
            // shown instead.
            val w = dataState.value.watches.find { it.id == router.openWatchId }
            if (w != null) {
                WatchDetailScreen(
                    w, dataState.value,
                    { router.openWatchId = null },
                    { router.adding = w to "" },
                    open,
                )
            } else {
                WatchListScreen(
                    dataState.value,
                    {
                        // Same scheme as series: "watches" maps to "watch:<id>" of the watch last
                        // opened from the list.
                        router.opened["watches"] = "watch:$it"
                        router.openWatchId = it
                    },
                    { router.adding = null to "" },
                )
            }
        }

        // MineScreen's URL callback opens the address through BrowserActivity, using the context
        // passed in here.
        AppTab.MINE -> MineScreen(
            dataState.value, checkingState.value, lastCheckState.value,
            runCheck,
            open,
            requestNotify,
            { url -> BrowserActivity.open(context, url) },
        )
    }
    }
}
