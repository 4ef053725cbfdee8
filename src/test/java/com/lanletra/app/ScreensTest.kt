package com.lanletra.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test

/** Nodes, Stats, Logs and Flows against the stand-in, and how a screen shows a lost server. */
class ScreensTest : AppTest() {
    private fun node(id: String) = server.nodes[id]!!
    private fun limit(id: String, type: String) = (node(id)["workerLimits"] as Map<*, *>)[type]

    @Test fun nodesPauseChangeLimitsAndKillWorkers() {
        launch(profile())
        click("Nodes")
        waitText("Alpha")
        // Cards come sorted by id: Basement first, then Alpha.
        compose.onAllNodes(isToggleable())[1].performClick()
        waitServer { node("n7Kp3LmQa")["nodePaused"] == true }
        // The first Increase belongs to Basement's healthcheckcpu, which goes up by one to 3.
        compose.onAllNodesWithContentDescription("Increase")[0].performClick()
        waitServer { limit("b2VxR9tZe", "healthcheckcpu") == 3L }
        // The third Decrease is clicked only once it is enabled; after the click, Basement's
        // transcodecpu is 1.
        compose.waitUntil(10_000) { runCatching { compose.onAllNodesWithContentDescription("Decrease")[2].assertIsEnabled() }.isSuccess }
        compose.onAllNodesWithContentDescription("Decrease")[2].performClick()
        waitServer { limit("b2VxR9tZe", "transcodecpu") == 1L }
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        waitServer { "lazy-lynx" !in (node("b2VxR9tZe")["workers"] as Map<*, *>) }
    }

    @Test fun statsShowsTheServerAndThenItsCachedSnapshot() {
        launch(profile())
        click("Stats")
        waitText("Tdarr 2.45.01", substring = true)
        waitText("CPU")
        waitText("Memory")
        waitText("Files")
        waitText("8")
        waitText("Transcode success")
        waitText("hevc")
        server.stop()
        launch()
        click("Stats")
        waitText("Cached - updated", substring = true)
        waitText("Tdarr 2.45.01", substring = true)
    }

    @Test fun logsShowNewestFirstAndFilter() {
        launch(profile())
        click("More")
        click("Logs")
        waitText("Server started", substring = true)
        val newest = compose.onNodeWithText("scanFindNew found 1 new file", substring = true).fetchSemanticsNode().boundsInRoot.top
        val oldest = compose.onNodeWithText("Server started", substring = true).fetchSemanticsNode().boundsInRoot.top
        // A smaller top means higher on screen, so the newest line sits above the oldest.
        assertTrue(newest < oldest)
        type("Filter", "basement")
        // The filter ignores case: lowercase basement keeps the line with Basement and hides
        // Server started.
        waitGone("Server started", substring = true)
        waitText("Node Basement paused by user", substring = true)
    }

    @Test fun flowsListEachTabsPlugins() {
        launch(profile())
        click("More")
        click("Flows")
        for ((tab, plugin) in listOf("inputs" to "Input File", "filters" to "Check Video Codec", "actions" to "Run Health Check",
            "variables" to "Set Flow Variable", "outputs" to "Replace Original File")) {
            click(tab)
            waitText(plugin)
        }
    }

    @Test fun unreachableServerShowsTheErrorBanner() {
        val unreachable = profile()
        server.stop()
        launch(unreachable)
        click("Nodes")
        // Three attempts, 2 s and 5 s apart.
        advanceUntil("Server unreachable or timed out", substring = true)
    }

    @Test fun droppedConnectionWithDataShowsTheReconnectChip() {
        launch(profile())
        // A 5 s interval brings the next poll, and so the lost connection, soon.
        clickIcon("Refresh interval")
        click("5 seconds")
        click("Nodes")
        waitText("Alpha")
        server.stop()
        advanceUntil("Reconnecting…")
        // The nodes already loaded stay on screen beside the chip.
        waitText("Alpha")
    }
}
