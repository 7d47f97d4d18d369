/*
 * Test support: the Rakuten stand-in from stubs/ on a loopback port (once per sandbox), the app
 * pointed at it, and a clean model, settings and WorkManager for each test. Put it outside the
 * Compose rule (RuleChain) so that it runs before MainActivity starts.
 */
package gartario.app.kobo

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import gartario.app.kobo.data.Repo
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.RakutenStub

object StandIn {
    private val original: Path = Path.of("stubs/catalog.tsv")
    val catalog: Path = Files.createTempFile("catalog", ".tsv")
    val stub: RakutenStub by lazy {
        Files.copy(original, catalog, StandardCopyOption.REPLACE_EXISTING)
        RakutenStub.start(0, catalog).also {
            System.setProperty("kobo.rakuten.endpoint", it.baseUrl() + RakutenStub.SEARCH_PATH)
            System.setProperty("kobo.analytics.endpoint", it.baseUrl() + "/mp/collect")
        }
    }

    fun reset() {
        Files.copy(original, catalog, StandardCopyOption.REPLACE_EXISTING)
    }

    /** Adds a catalog line: days from today, itemNumber, author, title, subTitle, series, publisher, price, caption. */
    fun add(vararg cells: String) {
        Files.writeString(catalog, cells.joinToString("\t") + "\n", StandardOpenOption.APPEND)
    }
}

class AppRule : ExternalResource() {
    override fun before() {
        StandIn.stub
        StandIn.reset()
        val app = ApplicationProvider.getApplicationContext<KoboApp>()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // Repo is a process-wide singleton that outlives each test's application.
        Repo.init(app)
        Repo.prefs.edit().clear().commit()
        runBlocking { Repo.resetAll() }
    }
}
