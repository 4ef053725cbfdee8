package com.lanletra.app.ui.screens.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanletra.app.ui.LocalRepo
import com.lanletra.app.ui.LocalServerCtx
import com.lanletra.app.ui.common.EmptyBox
import com.lanletra.app.ui.common.ErrorBanner
import com.lanletra.app.ui.common.ReconnectChip
import com.lanletra.app.ui.common.pollLoop
import com.lanletra.app.ui.common.rememberPollState
import com.lanletra.app.util.str
import kotlinx.serialization.json.JsonObject

/** Sort entries as (label, (field, descending)). */
private val SortOptions = listOf(
    "Name (A-Z)" to ("file" to false),
    "Size (largest)" to ("fileSize" to true),
    "Size (smallest)" to ("fileSize" to false),
)

@Composable
fun LibraryScreen(nav: NavController) {
    // Without a repository the screen renders nothing, and none of the state below is created.
    val repo = LocalRepo.current ?: return
    val ctx = LocalServerCtx.current
    val scope = rememberCoroutineScope()
    var libs by remember { mutableStateOf<List<com.lanletra.app.data.model.LibInfo>>(emptyList()) }
    // Null means no response yet, which is different from an empty result. It also feeds hadData,
    // so a failure after a successful load keeps the old rows on screen.
    var rows by remember { mutableStateOf<List<JsonObject>?>(null) }
    var total by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    var libId by remember { mutableStateOf<String?>(null) }
    var sortIndex by remember { mutableStateOf(0) }
    val poll = rememberPollState(); var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<JsonObject?>(null) }
    var pendingScan by remember { mutableStateOf<Pair<com.lanletra.app.data.model.LibInfo, String>?>(null) }
    var libMenu by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    val pageSize = 30

    // Libraries load once. On failure libs stays empty, which hides the control rows and leaves
    // only "All libraries" in the filter menu.
    LaunchedEffect(Unit) { runCatching { repo.libraries() }.onSuccess { libs = it } }

    // The poll loop is keyed on the table, the trimmed query, the library filter and the sort.
    val qKey = query.trim()
    // Any change in the keys restarts the loop. Because the query is trimmed, adding or removing
    // only outer spaces does not trigger a new request.
    pollLoop(
        intervalMs = ctx.refreshMs,
        keys = listOf("search", qKey, libId, sortIndex),
        poll = poll,
    ) {
        // A blank query adds no "file" filter, and a null libId adds no "DB" filter, so both empty
        // means an unfiltered search.
        val f = buildList {
            if (qKey.isNotBlank()) add("file" to qKey)
            libId?.let { add("DB" to it) }
        }
        // The pair is (field, descending). For example, index 1 gives ("fileSize", true).
        val sort = SortOptions[sortIndex].second
        runCatching {
            // Only the first pageSize rows are ever fetched, so total can exceed rows.size, as in
            // "Showing 30 of 412 files".
            repo.table("search", start = 0, count = pageSize, filters = f, sorts = listOf(sort))
        }.onSuccess { t ->
            rows = t.array
            total = t.totalCount
            error = null
            poll.success()
        }.onFailure { poll.failure(it, hadData = rows != null)?.let { msg -> error = msg } }
    }

    Column(Modifier.fillMaxSize()) {
        // The panel is capped at 150dp and scrolls, so a long library list cannot push the search
        // field off screen.
        if (libs.isNotEmpty()) Column(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
                .heightIn(max = 150.dp)
                .verticalScroll(androidx.compose.foundation.rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 2.dp)
        ) {
            // A non-null error from a row is shown in the banner. A null result reloads the
            // library list instead.
            libs.forEach { lib ->
                LibControlRow(lib, repo, { l, m -> pendingScan = l to m }) { err ->
                    if (err != null) error = err else refreshLibs(scope, repo) { libs = it }
                }
            }
        }
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.weight(1f), label = { Text("Search files…") },
                singleLine = true,
            )
        }
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Library filter.
            TextButton(onClick = { libMenu = true }) {
                // This falls back to "All libraries" when libId is null or matches no loaded
                // library.
                Text(libs.firstOrNull { it.id == libId }?.name ?: "All libraries")
            }
            DropdownMenu(expanded = libMenu, onDismissRequest = { libMenu = false }) {
                DropdownMenuItem(text = { Text("All libraries") }, onClick = { libId = null; libMenu = false })
                libs.forEach { lib ->
                    DropdownMenuItem(
                        text = { Text(lib.name) },
                        onClick = { libId = lib.id; libMenu = false })
                }
            }
            // Sort menu.
            TextButton(onClick = { sortMenu = true }) { Text(SortOptions[sortIndex].first) }
            DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                SortOptions.forEachIndexed { i, (label, _) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = { sortIndex = i; sortMenu = false })
                }
            }
        }
        error?.let { ErrorBanner(it) }
        if (poll.reconnecting) ReconnectChip()
        // The local copy lets the when branches smart-cast the delegated state.
        val loaded = rows
        when {
            // Nothing is drawn until the first response arrives.
            loaded == null -> {}
            loaded.isEmpty() -> EmptyBox("No files found")
            else -> {
                Text(
                    "Showing ${loaded.size} of $total files",
                    Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
                LazyColumn(Modifier.fillMaxSize()) {
                    // Compose requires unique item keys, so each row's "_id" must be distinct.
                    items(loaded, key = { it.str("_id") }) { row ->
                        LibraryItem(row) { selected = row }
                    }
                }
            }
        }
    }

    // Detail sheet for the selected file.
    selected?.let { row ->
        ModalBottomSheet(onDismissRequest = { selected = null }) {
            // The sheet closes on every callback, and the callback's value, null included,
            // replaces the banner error.
            FileDetailSheet(repo, row) { err -> error = err; selected = null }
        }
    }

    // Scan confirmation dialog.
    pendingScan?.let { (lib, action) ->
        AlertDialog(
            onDismissRequest = { pendingScan = null },
            title = { Text(if (action == "scanFresh") "Full scan warning" else "Scan for new files?") },
            text = {
                Text(
                    if (action == "scanFresh")
                        "A full scan of \"${lib.name}\" will wipe the database and rescan the entire library, then re-queue everything for health checks and transcoding. In most circumstances, scanning for new files is recommended. Are you sure?"
                    else "Scanning \"${lib.name}\" for new files may take some time. Are you sure?"
                )
            },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A full scan also offers the lighter "scanFindNew" instead. Each button
                    // clears pendingScan first, which closes the dialog.
                    if (action == "scanFresh") TextButton({
                        pendingScan = null
                        launchScan(scope, repo, { error = it }, lib, "scanFindNew")
                    }) { Text("Scan for new files") }
                    TextButton({
                        pendingScan = null
                        launchScan(scope, repo, { error = it }, lib, action)
                    }) {
                        Text("Continue")
                    }
                }
            },
            dismissButton = { TextButton({ pendingScan = null }) { Text("Cancel") } },
        )
    }
}
