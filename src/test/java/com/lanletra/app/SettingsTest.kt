package com.lanletra.app

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.lanletra.stubs.TdarrStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Settings: the server list and the Processing toggles. */
class SettingsTest : AppTest() {
    /**
     * Reads the current server book once from the store's flow, so tests can check what was saved.
     */
    private fun book() = runBlocking { container.serverStore.book.first() }

    @Test fun addSwitchEditAndDeleteAServer() {
        val garage = TdarrStandIn().start()
        // Renamed under the lock before the app starts, so the Garage server's node list differs
        // from Home's Alpha.
        synchronized(garage.lock) { garage.nodes.getValue("n7Kp3LmQa")["nodeName"] = "Garage node" }
        try {
            addSwitchEditAndDelete(garage)
        } finally {
            garage.stop()
        }
    }

    private fun addSwitchEditAndDelete(garage: TdarrStandIn) {
        launch(profile("Home"))
        click("More")
        click("Settings")
        click("Add server")
        type("Name", "Garage")
        type("Server address", garage.baseUrl.removePrefix("http://") + "/api/v2")
        click("Save")
        waitText("Remove unused server")
        assertEquals(garage.baseUrl, book().profiles.last().baseUrl)

        // The open Nodes tab shows the new server's nodes at once after a switch.
        click("Nodes")
        waitText("Alpha")
        clickIcon("Switch server")
        waitText("Garage")
        compose.onAllNodesWithText("Garage").onLast().performClick()
        compose.waitUntil(10_000) { book().activeId == book().profiles.last().id }
        waitText("Garage node")
        // Alpha going away shows that the open Nodes tab dropped the old server's nodes.
        waitGone("Alpha")

        click("More")
        waitText("Edit")
        compose.onAllNodesWithText("Edit").onLast().performClick()
        type("Name", "Garage 2")
        click("Save")
        waitText("Garage 2")

        waitText("Delete")
        compose.onAllNodesWithText("Delete").onLast().performClick()
        waitText("Remove Garage 2 from Lanletra?")
        // The first Delete opens the confirmation, and the last Delete node is then the dialog's
        // button.
        compose.onAllNodesWithText("Delete").onLast().performClick()
        compose.waitUntil(10_000) { book().profiles.map { it.label } == listOf("Home") }
        assertEquals("home", book().active!!.id)
    }

    @Test fun processingToggleChangesTheServersSettings() {
        launch(profile())
        click("More")
        click("Settings")
        waitText("Pause all nodes")
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        waitServer { settings["pauseAllNodes"] == true }
        // The switch shows the server's value, which the next poll brings.
        advanceUntil(16) { runCatching { compose.onAllNodes(isToggleable()).onFirst().assertIsOn() }.isSuccess }
    }

    @Test fun removeUnusedServerDropsAnInactiveOne() {
        launch(profile("Home"), profile("Spare"))
        click("More")
        click("Settings")
        click("Remove unused server")
        compose.waitUntil(10_000) { book().profiles.map { it.id } == listOf("home") }
    }
}
