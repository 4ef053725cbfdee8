package com.lanletra.app

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test

/** Library: the file list, its search, filter and sort, the file sheet, watching and scans. */
class LibraryTest : AppTest() {
    /**
     * Top edge, in root coordinates, of the one node with this text. A smaller value sits higher,
     * so comparing two values gives their order in the list.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun searchFilterAndSortChangeTheList() {
        launch(profile())
        click("Library")
        waitText("Showing 8 of 8 files")
        type("Search files…", "expanse")
        waitText("Showing 2 of 2 files")
        type("Search files…", "")
        click("All libraries")
        compose.onAllNodesWithText("Movies").onLast().performClick()
        waitText("Showing 4 of 4 files")
        click("Name (A-Z)")
        click("Size (largest)")
        // Polled for up to 10 s because the rows do not reorder at the moment of the click.
        compose.waitUntil(10_000) { top("Blade Runner 2049 (2017)") < top("Arrival (2016)") }
        click("Size (largest)")
        click("Name (A-Z)")
        compose.waitUntil(10_000) { top("Arrival (2016)") < top("Blade Runner 2049 (2017)") }
    }

    @Test fun fileSheetShowsFactsAndStreamsAndMarksFixed() {
        launch(profile())
        click("Library")
        click("Metropolis (1927)")
        waitText("Container: avi")
        waitText("Streams", substring = true)
        waitText("video: mpeg4", substring = true)
        click("Mark as fixed")
        waitServer { files.first { it["_id"] == "/media/movies/Metropolis (1927)/Metropolis (1927).avi" }["HealthCheck"] == "Queued" }
        waitText("Re-check queued: Metropolis (1927)")
    }

    @Test fun watchSwitchAndFullScanReachTheServer() {
        launch(profile())
        click("Library")
        waitText("TV Shows")
        // Rows are sorted by name: Movies (watching), then TV Shows (not watching).
        compose.onAllNodes(isToggleable())[1].performClick()
        waitServer { libraries.first { it["_id"] == "lib-tv" }["folderWatching"] == true }
        compose.waitUntil(10_000) { runCatching { compose.onAllNodes(isToggleable())[1].assertIsOn() }.isSuccess }

        click("Full")
        waitText("Full scan warning")
        assertTrue(synchronized(server.lock) { server.scans.isEmpty() })
        click("Continue")
        waitServer { scans.any { it["mode"] == "scanFresh" } }
        waitText("Full scan queued: Movies")
    }
}
