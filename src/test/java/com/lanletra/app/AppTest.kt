package com.lanletra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanletra.app.data.model.AuthMode
import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.di.AppContainer
import com.lanletra.app.di.LanletraApp
import com.lanletra.app.data.store.lanletraDataStore
import androidx.datastore.preferences.core.edit
import com.lanletra.stubs.TdarrStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Base of the tests that drive MainActivity against the stand-in Tdarr server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val server = TdarrStandIn().start()
    var scenario: ActivityScenario<MainActivity>? = null
    val container get() = ApplicationProvider.getApplicationContext<LanletraApp>().container

    // The DataStore is one per process, so each test starts from an empty one.
    @Before fun clearStore() = runBlocking { container.clearStore() }

    @After fun tearDown() {
        scenario?.close()
        server.stop()
    }

    fun profile(label: String = "Home", mode: AuthMode = AuthMode.NONE, apiKey: String = "") =
        ServerProfile(id = label.lowercase(), label = label, baseUrl = server.baseUrl, authMode = mode, apiKey = apiKey)

    /** Saves [profiles] (the first is active) and starts the app, closing any earlier start. */
    fun launch(vararg profiles: ServerProfile) {
        runBlocking { profiles.forEach { container.serverStore.upsert(it) } }
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Moves the test clock on a second at a time until [text] shows: polls and retries wait on it. */
    fun advanceUntil(text: String, substring: Boolean = false, seconds: Int = 20) =
        advanceUntil(seconds) { has(text, substring) }

    fun advanceUntil(seconds: Int, cond: () -> Boolean) {
        repeat(seconds) {
            if (cond()) return
            compose.mainClock.advanceTimeBy(1_000)
            Thread.sleep(50)
        }
        compose.waitUntil(10_000, cond)
    }

    fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Types [text] into the text field labelled [label], replacing what it held. */
    fun type(label: String, text: String) {
        val field = compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()
        field.performTextClearance()
        field.performTextInput(text)
    }

    /** Prints the screen's texts and writes it to target/screen-[n].png. */
    fun show(n: Int) {
        compose.waitForIdle()
        println("---- screen $n ----\n" + texts().joinToString("\n"))
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen-$n.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) = try {
        compose.waitUntil(timeoutMs) { has(text, substring) }
    } catch (e: Throwable) {
        throw AssertionError("\"$text\" not shown; the screen holds: " + texts().joinToString(" | "), e)
    }

    fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    fun waitGone(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { !has(text, substring) }

    fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        compose.onAllNodesWithText(text, substring).onFirst().performClick()
    }

    fun clickIcon(description: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    }

    /** Waits until [cond] holds on the stand-in's state. */
    fun waitServer(cond: TdarrStandIn.() -> Boolean) =
        compose.waitUntil(20_000) { synchronized(server.lock) { server.cond() } }
}

/** Empties the app's DataStore. */
suspend fun AppContainer.clearStore() {
    ApplicationProvider.getApplicationContext<LanletraApp>().lanletraDataStore.edit { it.clear() }
}
