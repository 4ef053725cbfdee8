package com.lanletra.app.ui.screens.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanletra.app.R
import com.lanletra.app.data.model.LibInfo
import com.lanletra.app.data.repo.LanletraRepo
import com.lanletra.app.ui.AppViewModel
import com.lanletra.app.ui.components.FilterField
import com.lanletra.app.ui.components.Ico
import com.lanletra.app.ui.components.Screen
import com.lanletra.app.ui.icons.Ic
import com.lanletra.app.ui.theme.TF
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal const val PageSize = 40

@Composable
fun LibraryScreen() {
    val vm: AppViewModel = viewModel()
    val repo = vm.repo
    val scope = rememberCoroutineScope()
    val sortOptions = listOf("updatedAt" to "Recently updated", "titleSort" to "Title",
        "yearSort" to "Year", "lastPlayedAt" to "Recently played", "duration" to "Length")

    var query by remember { mutableStateOf("") }
    // An empty id means all libraries. The "All libraries" menu item resets it to "".
    var libId by remember { mutableStateOf("") }
    var sortIdx by remember { mutableStateOf(1) } // 1 = title
    var libs by remember { mutableStateOf<List<LibInfo>>(emptyList()) }
    var rows by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var total by remember { mutableStateOf(0) }
    // Also carries status text: a queued scan reports success here, shown in the same danger style
    // as failures.
    var error by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<JsonObject?>(null) }
    var libMenu by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }

    // Pending scan: the library plus which scan to run.
    var pendingScan by remember { mutableStateOf<Pair<LibInfo, String>?>(null) }

    fun launchScan(lib: LibInfo, mode: String) {
        scope.launch {
            runCatching { repo.scanLibrary(lib.id, lib.folder, mode) }
                .onSuccess {
                    // Only "scanFresh" is reported as a full scan. Any other mode is described as
                    // a new-files scan.
                    error = if (mode == "scanFresh") "Full scan queued: ${lib.name}"
                    else "Scan (new files) queued: ${lib.name}"
                }
                .onFailure { error = LanletraRepo.describeError(it) }
        }
    }

    // On failure the previous list is kept.
    fun refreshLibs() {
        scope.launch { runCatching { repo.libraries() }.onSuccess { libs = it } }
    }

    LaunchedEffect(Unit) {
        if (libs.isEmpty()) scope.launch { libs = repo.libraries() }
    }
    // Reruns whenever the query, library or sort changes. Selection, rows and total are cleared
    // first so results from the previous filter never show while the new page loads. Only the
    // first page (offset 0, PageSize rows) is fetched.
    LaunchedEffect(query, libId, sortIdx) {
        selected = null
        rows = emptyList(); total = 0
        scope.launch {
            // sortIdx indexes sortOptions, whose first value is the server sort key and second the
            // label. The default 1 sends "titleSort".
            val sort = sortOptions[sortIdx].first
            // The query is trimmed before sending, but the effect is keyed on the raw text, so
            // adding a trailing space still refetches.
            runCatching { repo.items(query.trim(), libId, 0, PageSize, sort) }
                .onSuccess { rows = it.items; total = it.total; error = "" }
                .onFailure { error = LanletraRepo.describeError(it) }
        }
    }

    Screen("Library") {
        // Search + library filter
        FilterField(query, { query = it }, "Search library")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // Falls back to "All libraries" when libId is empty or not in the loaded list.
                val current = libs.firstOrNull { it.id == libId }?.name ?: "All libraries"
                TF.GhostButton(current, { libMenu = true }, Modifier.fillMaxWidth(), leading = Ic.Funnel)
                DropdownMenu(expanded = libMenu, onDismissRequest = { libMenu = false }) {
                    DropdownMenuItem(text = { Text("All libraries") }, onClick = { libId = ""; libMenu = false })
                    libs.forEach { l ->
                        DropdownMenuItem(text = { Text(l.name) }, onClick = { libId = l.id; libMenu = false })
                    }
                }
            }
            Spacer(Modifier.width(6.dp))
            Box {
                IconButton(onClick = { sortMenu = true }) { Ico(Ic.Sort, stringResource(R.string.common_sort)) }
                DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                    sortOptions.forEachIndexed { i, pair ->
                        DropdownMenuItem(text = { Text(pair.second) },
                            onClick = { sortIdx = i; sortMenu = false })
                    }
                }
            }
        }
        if (error.isNotEmpty()) Text(error, color = TF.Danger, style = MaterialTheme.typography.bodySmall)
    }
}
