package com.lanletra.app.ui.screens.flows

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanletra.app.data.model.FlowPluginInfo
import com.lanletra.app.data.repo.LanletraRepo
import com.lanletra.app.ui.LocalRepo
import com.lanletra.app.ui.common.EmptyBox
import com.lanletra.app.ui.common.ErrorBanner

/**
 * Tab label paired with the type string sent to flowPlugins. List order sets the tab index.
 */
private val flowTypes = listOf(
    "inputs" to "input",
    "filters" to "filter",
    "actions" to "action",
    "variables" to "variables",
    "outputs" to "output",
)

/**
 * List-only screen: one tab per flow plugin type, each showing the plugins returned by
 * `flowPlugins(flowType)`. Building a flow itself is done in the Tdarr web UI.
 */
@Composable
fun FlowsScreen() {
    val repo = LocalRepo.current ?: return
    var tab by remember { mutableStateOf(0) }
    var plugins by remember { mutableStateOf<List<FlowPluginInfo>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on the tab and the repo, so switching tabs or servers cancels the running fetch and
    // starts one for the new type. Clearing the list first keeps the previous tab's plugins from
    // showing under the new tab while it loads.
    LaunchedEffect(tab, repo) {
        plugins = null
        runCatching { repo.flowPlugins(flowTypes[tab].second) }
            .onSuccess { plugins = it; error = null }
            .onFailure { error = LanletraRepo.describeError(it) }
    }

    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            flowTypes.forEachIndexed { i, (label, _) ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
            }
        }
        // The error is cleared only by a later success, so an old message can stay visible while
        // another tab loads.
        error?.let { ErrorBanner(it) }
        Text(
            "Flow building is done in the Tdarr web UI - Lanletra lists plugins for reference.",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A null list means loading or failed, so only the banner and hint are shown.
        if (plugins == null) return@Column
        val list = plugins!!
        if (list.isEmpty()) {
            EmptyBox("No plugins returned for this type")
            return@Column
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Plugin ids must be unique within one type, because LazyColumn rejects duplicate
            // keys.
            items(list, key = { it.id }) { p ->
                Column(Modifier.padding(16.dp, 8.dp)) {
                    Text(p.name, style = MaterialTheme.typography.titleSmall)
                    p.description?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
