/*
 * Shows the connected nodes, fetched from the repo on a repeating poll, with per-node controls for
 * pausing, worker limits and removing workers. NodesScreen keeps the node list and an error
 * message in state shared with every card. pollLoop calls refresh every ctx.refreshMs, and refresh
 * reports each outcome to the poll state. NodeCard draws one node and runs the pause, limit and
 * kill actions in its own coroutine scope. Failures from those actions come back through onError
 * into the same error the screen shows.
 */
package com.lanletra.app.ui.screens.nodes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanletra.app.data.model.NodeInfo
import com.lanletra.app.data.model.WorkerInfo
import com.lanletra.app.data.repo.LanletraRepo
import com.lanletra.app.ui.LocalRepo
import com.lanletra.app.ui.LocalServerCtx
import com.lanletra.app.ui.common.EmptyBox
import com.lanletra.app.ui.common.ErrorBanner
import com.lanletra.app.ui.common.Fmt
import com.lanletra.app.ui.common.ReconnectChip
import com.lanletra.app.ui.common.pollLoop
import com.lanletra.app.ui.common.rememberPollState
import kotlinx.coroutines.launch

@Composable
fun NodesScreen() {
    // With no repo provided, the screen draws nothing.
    val repo = LocalRepo.current ?: return
    val ctx = LocalServerCtx.current

    // Null means no fetch has succeeded yet, which is different from an empty list: an empty list
    // shows EmptyBox.
    val nodes = remember { mutableStateOf<List<NodeInfo>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val poll = rememberPollState()

    suspend fun refresh() {
        // A success clears the error and records success. A failure tells poll.failure whether
        // data is already on screen, and the error only changes when it returns a message, so a
        // null return leaves the old message in place.
        runCatching { repo.nodes() }
            .onSuccess { nodes.value = it; error.value = null; poll.success() }
            .onFailure { e -> poll.failure(e, nodes.value != null)?.let { error.value = it } }
    }

    // refresh is passed by reference, so each poll re-reads the latest state objects captured
    // here.
    pollLoop(ctx.refreshMs, listOf("nodes"), poll, ::refresh)

    val list = nodes.value
    when {
        // With an error and no data yet, only the banner shows; the !! holds because the same
        // condition checked it.
        list == null && error.value != null -> ErrorBanner(error.value!!)
        // Blank placeholder while the first fetch is still pending.
        list == null -> Column(Modifier.fillMaxSize()) {}
        list.isEmpty() -> EmptyBox("No nodes connected")
        // The banner and chip stand above the list: as an empty first item of the list they were
        // skipped as scrolled past and never came into view.
        else -> Column(Modifier.fillMaxSize()) {
            error.value?.let { ErrorBanner(it) }
            if (poll.reconnecting) ReconnectChip()
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying by node id keeps each card's remembered busy flag and scope with its node
                // when the list order changes between polls.
                items(list, key = { it.id }) { node ->
                    NodeCard(repo, node) { error.value = it }
                }
            }
        }
    }
}

@Composable
private fun NodeCard(repo: LanletraRepo, node: NodeInfo, onError: (String) -> Unit) {
    // Coroutines launched here are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }

    // busy is set before launching so the controls disable on the very next recomposition; the
    // action receives busy as well.
    fun setPaused(p: Boolean) {
        busy.value = true
        scope.launch { pauseNodeAction(repo, node, p, onError, busy) }
    }

    fun changeLimit(type: String, by: Int) {
        busy.value = true
        scope.launch {
            // by is a relative step (-1 or +1): its sign picks increase or decrease.
            if (by > 0) increaseWorkerLimitAction(repo, node, type, onError, busy)
            else decreaseWorkerLimitAction(repo, node, type, onError, busy)
        }
    }

    // This path leaves busy untouched, so delete buttons stay enabled while an action runs.
    fun removeWorker(w: WorkerInfo) {
        scope.launch { killWorkerAction(repo, node, w, onError) }
    }

    Card(Modifier.fillMaxWidth().padding(8.dp)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Falls back to the id when the name is blank.
                    Text(node.name.ifBlank { node.id }, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(node.remoteAddress, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "Paused",
                    color = if (node.isPaused) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The checked state comes from node.isPaused in the fetched data, not from a local
                // toggle.
                Switch(checked = node.isPaused, onCheckedChange = { setPaused(it) }, enabled = !busy.value)
            }
            Spacer(Modifier.height(8.dp))
            // For queue lengths {a=2, b=0} this reads "Queued: a: 2, b: 0"; an empty map leaves
            // just "Queued: ".
            Text(
                "Queued: " + node.queueLengths.entries.joinToString { "${it.key}: ${it.value}" },
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(4.dp))

            // Worker limit steppers
            for ((type, limit) in node.workerLimits) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(type, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = { changeLimit(type, -1) }, enabled = !busy.value) {
                        Icon(Icons.Default.Remove, "Decrease")
                    }
                    // The shown limit comes only from the fetched node; pressing a stepper does
                    // not change it locally.
                    Text("$limit", fontWeight = FontWeight.Bold)
                    IconButton(onClick = { changeLimit(type, 1) }, enabled = !busy.value) {
                        Icon(Icons.Default.Add, "Increase")
                    }
                }
            }

            // Idle workers are left out, and the header count includes active workers only.
            val active = node.workers.filter { !it.idle }
            if (active.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("Workers (${active.size})", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                for (w in active) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            Fmt.fileName(w.file.ifBlank { w.id }),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // A percentage of zero or below is not shown.
                        if (w.percentage > 0) {
                            Text("${w.percentage}%  ", style = MaterialTheme.typography.bodySmall)
                        }
                        IconButton(onClick = { removeWorker(w) }) {
                            Icon(Icons.Default.Delete, "Remove")
                        }
                    }
                }
            }
        }
    }
}
