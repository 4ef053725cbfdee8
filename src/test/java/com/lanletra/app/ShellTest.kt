package com.lanletra.app

import org.junit.Test

/** The shell: bottom tabs, the More entries and the refresh interval. */
class ShellTest : AppTest() {
    @Test fun bottomTabsAndMoreOpenTheirScreens() {
        launch(profile())
        waitText("The Expanse - S01E02 - The Big Empty.mkv")
        click("Library")
        waitText("Showing 8 of 8 files")
        click("Nodes")
        waitText("Basement")
        click("Stats")
        waitText("Transcode status")
        click("More")
        for ((entry, content) in listOf("Logs" to "Server started", "Flows" to "Input File", "Settings" to "Servers")) {
            click(entry)
            waitText(content, substring = true)
            back()
        }
    }

    @Test fun newRefreshIntervalReachesTheScreens() {
        launch(profile())
        click("Nodes")
        waitText("Basement")
        clickIcon("Refresh interval")
        click("5 seconds")
        // The loop reloads at once on a new interval; after that, only the interval brings news.
        compose.mainClock.advanceTimeBy(1_000)
        Thread.sleep(500)
        compose.waitForIdle()
        synchronized(server.lock) { server.nodes["b2VxR9tZe"]!!["nodeName"] = "Cellar" }
        advanceUntil("Cellar", seconds = 5)
    }
}
