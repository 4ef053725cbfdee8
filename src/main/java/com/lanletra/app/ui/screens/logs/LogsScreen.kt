/*
 * Shows the server log as a polled list that can be filtered. A poll loop fetches lines from the
 * repository, stores them reversed and clears any error. While follow is on, it polls at the
 * server context's refresh interval. Failures go through the poll state, which may return a
 * message to show. On each recomposition the stored lines are filtered by the text field and drawn
 * in a monospaced lazy list, with an error banner and reconnect chip above it.
 */
package com.lanletra.app.ui.screens.logs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.lanletra.app.ui.LocalRepo
import com.lanletra.app.ui.LocalServerCtx
import com.lanletra.app.ui.common.EmptyBox
import com.lanletra.app.ui.common.ErrorBanner
import com.lanletra.app.ui.common.ReconnectChip
import com.lanletra.app.ui.common.pollLoop
import com.lanletra.app.ui.common.rememberPollState

/** Server log viewer. Lines are displayed reversed so the newest line is on top. */
@Composable
fun LogsScreen() {
    // With no repository, the screen draws nothing.
    val repo = LocalRepo.current ?: return
    val ctx = LocalServerCtx.current
    var lines by remember { mutableStateOf<List<String>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf("") }
    var follow by remember { mutableStateOf(true) }
    val listState = rememberLazyListState()

    val pollState = rememberPollState()
    // Turning follow off passes an interval of 0L, and follow is one of the loop's keys, so a
    // toggle changes both.
    pollLoop(intervalMs = if (follow) ctx.refreshMs else 0L, keys = listOf("logs", follow), poll = pollState) {
        // hasData tells the poll state whether earlier lines exist, and error changes only when
        // failure returns a message, so a null result keeps the previous error.
        runCatching { repo.serverLogLines(1, 500) }
            .onSuccess {
                lines = it.reversed()
                error = null
                pollState.success()
            }
            .onFailure { e -> pollState.failure(e, hasData = lines != null)?.let { error = it } }
    }

    // This local copy lets the null check smart-cast the delegated state.
    val shown = lines
    // A blank filter such as "  " keeps every line; otherwise "err" matches "Error: x" because
    // case is ignored.
    val filtered = if (shown == null) null else if (filter.isBlank()) shown
    else shown.filter { it.contains(filter, ignoreCase = true) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = filter, onValueChange = { filter = it },
                singleLine = true, label = { Text("Filter") }, modifier = Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Follow", style = MaterialTheme.typography.labelSmall)
                Switch(checked = follow, onCheckedChange = { follow = it })
            }
        }
        error?.let { ErrorBanner(it) }
        if (pollState.reconnecting) ReconnectChip()
        when {
            // With no lines yet and an error set, only the banner shows.
            filtered == null && error == null -> EmptyBox("Waiting for server log...")
            filtered != null -> LazyColumn(Modifier.fillMaxSize(), state = listState) {
                itemsIndexed(filtered) { _, line ->
                    Text(line, style = MaterialTheme.typography.labelSmall,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 1.dp))
                }
            }
        }
    }
}
