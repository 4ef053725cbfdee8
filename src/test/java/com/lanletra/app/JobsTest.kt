package com.lanletra.app

import org.junit.Test

/** Jobs: running workers, staged files and history. */
class JobsTest : AppTest() {
    @Test fun runningListsBusyWorkersAndStopCancelsOne() {
        launch(profile())
        waitText("The Expanse - S01E02 - The Big Empty.mkv")
        waitText("88%", substring = true)
        // Nodes come sorted by id, so the first card is Basement's worker on Metropolis.
        click("Stop")
        waitServer { (nodes["b2VxR9tZe"]!!["workers"] as Map<*, *>)["lazy-lynx"].let { (it as Map<*, *>)["idle"] == true } }
        waitText("Stopped Metropolis (1927).avi")
    }

    @Test fun acceptingAStagedFileRemovesIt() {
        launch(profile())
        click("Staged")
        waitText("Blade Runner 2049 (2017).mp4")
        click("Accept")
        waitServer { staged.none { it["_id"].toString().contains("Blade Runner") } }
        waitGone("Blade Runner 2049 (2017).mp4")
    }

    @Test fun historyListsFinishedJobs() {
        launch(profile())
        click("History")
        waitText("Arrival (2016).mkv")
        waitText("transcode - Transcode success - Alpha")
        waitText("45:00  -6.30 GB")
    }
}
