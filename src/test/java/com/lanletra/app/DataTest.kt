package com.lanletra.app

import androidx.test.core.app.ApplicationProvider
import com.lanletra.app.data.api.LanletraApiException
import com.lanletra.app.data.api.TdarrClient
import com.lanletra.app.data.model.AuthMode
import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.data.model.StatsSnapshot
import com.lanletra.app.data.repo.LanletraRepo
import com.lanletra.app.data.store.ServerStore
import com.lanletra.app.di.LanletraApp
import com.lanletra.app.util.str
import com.lanletra.stubs.TdarrStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** LanletraRepo through TdarrClient against the stand-in, its error kinds, and ServerStore. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val server = TdarrStandIn().start()
    private fun repo(base: String = server.baseUrl, mode: AuthMode = AuthMode.NONE, key: String = "", user: String = "", password: String = "") =
        LanletraRepo(TdarrClient(ServerProfile("s", "S", base, mode, apiKey = key, username = user, password = password)))
    /**
     * Returns the kind of the exception the block throws. If the block completes, exceptionOrNull
     * is null and the cast throws; an exception of another type fails the cast too. Either way the
     * test errors instead of passing.
     */
    private fun kind(block: suspend () -> Unit) =
        runCatching { runBlocking { block() } }.exceptionOrNull().let { (it as LanletraApiException).kind }

    @After fun stop() = server.stop()

    @Test fun readsWhatTheStandInHolds() = runBlocking {
        val repo = repo()
        assertEquals("2.45.01", repo.status().version)
        val nodes = repo.nodes()
        assertEquals(listOf("Basement", "Alpha"), nodes.map { it.name })
        assertTrue(nodes[0].isPaused)
        assertTrue(nodes[1].workers.first { !it.idle }.jobId.isNotBlank())
        // Filters to lib-movies, sorts by file_size with true as descending (the order below runs
        // largest first), and asks for the rows from 0 to 2. The totalCount of 4 counts every
        // filtered row, not only the 3 on the page.
        val page = repo.table("search", 0, 3, listOf("DB" to "lib-movies"), listOf("file_size" to true))
        assertEquals(4, page.totalCount)
        assertEquals(listOf("Blade Runner 2049 (2017)", "Arrival (2016)", "Paddington 2 (2017)"),
            page.array.map { it.str("fileNameWithoutExtension") })
        assertEquals(8, repo.pies().totalFiles)
        val tv = repo.pies("lib-tv")
        assertEquals(4, tv.totalFiles)
        assertEquals(listOf("Queued" to 2, "Transcode success" to 1, "Not required" to 1).toSet(),
            tv.transcodeStatus.map { it.name to it.value }.toSet())
        assertTrue(repo.resStats().memTotalGB > 0)
        assertTrue(repo.globalSettings().prioritiseHealthChecks)
        assertEquals(listOf("Movies", "TV Shows"), repo.libraries().map { it.name })
        assertTrue(repo.serverLogLines(1, 500).first().contains("Server started"))
        assertTrue(repo.nodeLog("n7Kp3LmQa").isNotEmpty())
        assertEquals(listOf("replaceOriginalFile", "moveToDirectory"), repo.flowPlugins("output").map { it.id })
    }

    @Test fun actionsChangeTheStandInsState() = runBlocking {
        val repo = repo()
        repo.pauseNode("n7Kp3LmQa", true)
        repo.alterWorkerLimit("n7Kp3LmQa", false, "transcodecpu")
        repo.killWorker("n7Kp3LmQa", "brisk-bison")
        repo.cancelWorkerItem("n7Kp3LmQa", "mellow-marten")
        repo.toggleFolderWatch("lib-tv", "/media/tv", true)
        repo.scanLibrary("lib-tv", "/media/tv", "scanFindNew")
        // Rejects the first staged row, which removes it without adding a job; the staged total
        // read back at the end is then 1.
        repo.stagedVerdict(repo.table("staged", 0, 10).array.first(), "reject")
        repo.setGlobalSetting("ignoreSchedules", true)
        val alpha = repo.nodes()[1]
        assertTrue(alpha.isPaused)
        assertEquals(0, alpha.workerLimits["transcodecpu"])
        assertEquals(listOf("mellow-marten", "quiet-quail"), alpha.workers.map { it.id }.sorted())
        assertTrue(alpha.workers.all { it.idle })
        assertTrue(repo.libraries()[1].folderWatching)
        assertEquals(1, server.scans.size)
        assertEquals(1, repo.table("staged", 0, 10).totalCount)
        assertTrue(repo.globalSettings().ignoreSchedules)
        assertTrue(repo.serverLogLines(1, 500).last().contains("ignoreSchedules"))
    }

    @Test fun failuresBecomeTheirKinds() {
        val keyed = TdarrStandIn(apiKey = "k").start()
        val secured = TdarrStandIn(user = "u", password = "p").start()
        try {
            assertEquals(LanletraApiException.Kind.AUTH, kind { repo(keyed.baseUrl, AuthMode.API_KEY, key = "bad").nodes() })
            assertEquals(2, runBlocking { repo(keyed.baseUrl, AuthMode.API_KEY, key = "k").nodes() }.size)
            assertEquals(LanletraApiException.Kind.AUTH, kind { repo(secured.baseUrl, AuthMode.USER_PASS, user = "u", password = "x").login() })
            assertTrue(runBlocking { repo(secured.baseUrl, AuthMode.USER_PASS, user = "u", password = "p").login() } in secured.tokens)
        } finally {
            keyed.stop(); secured.stop()
        }
        assertEquals(LanletraApiException.Kind.SERVER, kind { repo().scanLibrary("nope", "/", "scanFresh") })
        assertEquals(LanletraApiException.Kind.LEGACY, kind { TdarrClient(ServerProfile("s", "S", server.baseUrl)).getJson("nope") })
    }

    @Test fun networkFailuresAreTriedThreeTimes() = runTest {
        // Something that accepts and at once drops each connection: every attempt is a NETWORK failure.
        val socket = ServerSocket(0)
        val accepted = AtomicInteger()
        // Accepts on a background thread until socket.close below makes accept throw; runCatching
        // swallows that, and the thread ends.
        thread { runCatching { while (true) socket.accept().also { accepted.incrementAndGet() }.close() } }
        val e = runCatching { repo("http://127.0.0.1:${socket.localPort}").nodes() }.exceptionOrNull() as LanletraApiException
        socket.close()
        assertEquals(LanletraApiException.Kind.NETWORK, e.kind)
        // Exactly three accepted connections: the first try plus two retries, and no more.
        assertEquals(3, accepted.get())
        // Nothing listens on a port just closed.
        val port = ServerSocket(0).use { it.localPort }
        val refused = runCatching { repo("http://127.0.0.1:$port").status() }.exceptionOrNull() as LanletraApiException
        assertEquals(LanletraApiException.Kind.NETWORK, refused.kind)
        assertEquals("Server unreachable or timed out: http://127.0.0.1:$port", refused.message)
    }

    @Test fun serverStoreKeepsProfilesTheActiveOneAndSnapshots() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<LanletraApp>()
        app.container.clearStore()
        val store = ServerStore(app)
        val a = ServerProfile("a", "A", "http://a:8265")
        val b = ServerProfile("b", "B", "http://b:8265")
        store.upsert(a); store.upsert(b)
        // The first profile added becomes the active one, and adding a second does not change
        // that.
        assertEquals("a", store.book.first().active!!.id)
        store.upsert(a.copy(label = "A2"))
        // Upserting an existing id replaces the profile and moves it to the end, so A, B becomes
        // B, A2.
        assertEquals(listOf("B", "A2"), store.book.first().profiles.map { it.label })
        store.setActive("b")
        store.saveStatsSnapshot("b", StatsSnapshot(42))
        assertEquals(42L, store.loadStatsSnapshot("b")!!.savedAtMs)
        store.remove("b")
        // Removing the active profile makes the remaining one active and drops the removed
        // profile's saved stats snapshot.
        assertEquals("a", store.book.first().active!!.id)
        assertNull(store.loadStatsSnapshot("b"))
        store.remove("a")
        assertNull(store.book.first().active)
    }
}
