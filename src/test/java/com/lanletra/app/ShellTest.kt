/*
 * Drives the app shell: every bottom tab and More entry, the refresh interval menu, and the
 * closing of HTTP connections when the activity leaves the foreground.
 */
package com.lanletra.app

import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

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

    @Test fun leavingTheForegroundClosesTheConnections() {
        // A keep-alive server that answers {} to every request on one connection, and notes its close.
        val socket = ServerSocket(0)
        val closed = CountDownLatch(1)
        thread {
            socket.accept().use { s ->
                val input = s.getInputStream().bufferedReader()
                // Serves one keep-alive connection. For each request it reads the request line,
                // the headers up to the blank line and then the body, and answers. readLine gives
                // null once the app closes the connection.
                while (input.readLine() != null) {
                    var length = 0
                    while (true) {
                        val header = input.readLine()
                        if (header.isNullOrEmpty()) break
                        if (header.startsWith("Content-Length:", true)) length = header.substringAfter(':').trim().toInt()
                    }
                    // The body is read one character at a time, so the next readLine starts at the
                    // next request line.
                    repeat(length) { input.read() }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".toByteArray())
                }
            }
            closed.countDown()
        }
        launch(profile().copy(baseUrl = "http://127.0.0.1:${socket.localPort}"))
        waitText("No running jobs")
        // CREATED stops the activity, as leaving the foreground does.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        // The latch drops only once the connection is closed, which must happen within 5 s.
        assertTrue(closed.await(5, TimeUnit.SECONDS))
        socket.close()
    }
}
