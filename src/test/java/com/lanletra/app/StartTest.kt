package com.lanletra.app

import com.lanletra.app.data.model.AuthMode
import com.lanletra.stubs.TdarrStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: a fresh app opens on onboarding, takes the stand-in's address and opens the
 * main screen. Each screen's text is printed and drawn to target/screen-N.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test fun freshAppOnboardsOntoTheStandIn() {
        launch()
        waitText("Welcome to Lanletra")
        show(1)
        // Saving with no address shows the address error and stores no profile.
        click("Save")
        waitText("Enter the server address", substring = true)
        assertTrue(runBlocking { container.serverStore.book.first() }.profiles.isEmpty())
        type("Name", "Home")
        type("Server address", server.baseUrl)
        click("Save")
        waitText("The Expanse - S01E02 - The Big Empty.mkv")
        show(2)
        val saved = runBlocking { container.serverStore.book.first() }.active!!
        assertEquals(server.baseUrl, saved.baseUrl)
    }

    @Test fun userPassServerLogsInAndItsCallsCarryTheToken() {
        val secured = TdarrStandIn(user = "admin", password = "secret").start()
        try {
            launch()
            type("Server address", secured.baseUrl)
            click("Username and password")
            type("Username", "admin")
            type("Password", "wrong")
            click("Save")
            // A wrong password fails the login as AUTH and shows its message, and nothing is
            // stored.
            waitText("Auth failed - check API key or login")
            assertTrue(runBlocking { container.serverStore.book.first() }.profiles.isEmpty())
            type("Password", "secret")
            click("Save")
            waitText("The Expanse - S01E02 - The Big Empty.mkv")
            val saved = runBlocking { container.serverStore.book.first() }.active!!
            assertEquals(AuthMode.USER_PASS, saved.authMode)
            assertTrue(saved.token in secured.tokens)
        } finally {
            secured.stop()
        }
    }
}
