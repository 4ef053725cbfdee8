/*
 * Shows the server's "search" table as a searchable list of files that can be filtered by library
 * and sorted, with per-library controls for folder watching and scans and a bottom sheet for one
 * file's details. LibraryScreen owns all the state. pollLoop fetches the first page on the refresh
 * interval and writes rows, total and error. Library controls report back through callbacks that
 * either set the banner error or reload the library list through refreshLibs. Scan buttons open a
 * confirmation dialog before launchScan runs. The detail sheet's "Mark as fixed" goes through
 * runFileAction, whose message replaces the banner and closes the sheet.
 */
package com.lanletra.app.ui.screens.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanletra.app.data.model.LibInfo
import com.lanletra.app.data.repo.LanletraRepo
import com.lanletra.app.ui.LocalRepo
import com.lanletra.app.ui.LocalServerCtx
import com.lanletra.app.ui.common.EmptyBox
import com.lanletra.app.ui.common.ErrorBanner
import com.lanletra.app.ui.common.Fmt
import com.lanletra.app.ui.common.ReconnectChip
import com.lanletra.app.ui.common.pollLoop
import com.lanletra.app.ui.common.rememberPollState
import com.lanletra.app.util.dblOr
import com.lanletra.app.util.intOr
import com.lanletra.app.util.lanletraJson
import com.lanletra.app.util.obj
import com.lanletra.app.util.str
import com.lanletra.app.util.strOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Sort entries as (label, (field, descending)). */
private val SortOptions = listOf(
    "Name (A-Z)" to ("file" to false),
    "Size (largest)" to ("fileSize" to true),
    "Size (smallest)" to ("fileSize" to false),
)

/**
 * Draws nothing when LocalRepo provides null. Every piece of screen state lives in remembered
 * values, so query, filter, sort and selection are lost when the screen leaves the composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(nav: NavController) {
    // With no repo, the function returns before any effect or poll loop is set up.
    val repo = LocalRepo.current ?: return
    val ctx = LocalServerCtx.current
    val scope = rememberCoroutineScope()
    var libs by remember { mutableStateOf<List<LibInfo>>(emptyList()) }
    // Null means no response yet, which is different from an empty result. It also feeds hasData,
    // so a failure after a successful load keeps the old rows on screen.
    var rows by remember { mutableStateOf<List<JsonObject>?>(null) }
    // total is the server's count for the whole filtered set, while rows holds at most pageSize
    // entries, so the header can read "Showing 30 of 412 files".
    var total by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    // Null means no library filter; otherwise it is a LibInfo id sent as the "DB" filter value.
    var libId by remember { mutableStateOf<String?>(null) }
    // Index into SortOptions; 0 is name ascending.
    var sortIndex by remember { mutableStateOf(0) }
    val poll = rememberPollState(); var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<JsonObject?>(null) }
    // Holds the library and the action string ("scanFindNew" or "scanFresh") that wait for
    // confirmation; a non-null value shows the dialog.
    var pendingScan by remember { mutableStateOf<Pair<LibInfo, String>?>(null) }
    var libMenu by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    // Every fetch asks for start = 0, so a larger result set only ever shows its first 30 rows.
    val pageSize = 30

    // Libraries load once per repo. On failure libs stays empty, which hides the control rows and
    // leaves only "All libraries" in the filter menu.
    LaunchedEffect(repo) { runCatching { repo.libraries() }.onSuccess { libs = it } }

    // The poll loop is keyed on the table, the trimmed query, the library filter and the sort.
    val qKey = query.trim()
    // Each run of the block fetches the first page again and replaces the list; it never appends
    // pages.
    pollLoop(
        intervalMs = ctx.refreshMs,
        keys = listOf("search", qKey, libId, sortIndex),
        poll = poll,
    ) {
        // Filters are (field, value) pairs. The query "  movie " with libId "L1" gives [("file",
        // "movie"), ("DB", "L1")], and an empty query with no library gives an empty, unfiltered
        // list.
        val f = buildList {
            if (qKey.isNotBlank()) add("file" to qKey)
            libId?.let { add("DB" to it) }
        }
        // Takes the (field, descending) pair; index 1 gives ("fileSize", true).
        val sort = SortOptions[sortIndex].second
        // On failure, error is overwritten only when poll.failure returns a message; a null return
        // leaves the previous banner text in place.
        runCatching {
            repo.table("search", start = 0, pageSize = pageSize, filters = f, sorts = listOf(sort))
        }.onSuccess { t ->
            rows = t.array
            total = t.totalCount
            error = null
            poll.success()
        }.onFailure { poll.failure(it, hasData = rows != null)?.let { msg -> error = msg } }
    }

    Column(Modifier.fillMaxSize()) {
        // The control panel is capped at 150dp and scrolls on its own, so many libraries cannot
        // push the search field off screen.
        if (libs.isNotEmpty()) Column(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
                .heightIn(max = 150.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 2.dp)
        ) {
            // A non-null result from a row goes to the banner. Null means the toggle succeeded and
            // triggers a reload, which is the only way the watch switch changes.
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
                // Falls back to "All libraries" when libId is null or matches no loaded library.
                Text(libs.firstOrNull { it.id == libId }?.name ?: "All libraries")
            }
            DropdownMenu(expanded = libMenu, onDismissRequest = { libMenu = false }) {
                // Changing libId changes a poll key, so the list is fetched again with the new
                // filter.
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
                // Stores the index, not the label, because the poll key and the fetch both read
                // SortOptions by index.
                SortOptions.forEachIndexed { i, (label, _) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = { sortIndex = i; sortMenu = false })
                }
            }
        }
        error?.let { ErrorBanner(it) }
        if (poll.reconnecting) ReconnectChip()
        // Copied to a local so the when branches can smart-cast it from nullable.
        val loaded = rows
        when {
            // Before the first response nothing is drawn below the banner, so "No files found"
            // appears only for a real empty result.
            loaded == null -> {}
            loaded.isEmpty() -> EmptyBox("No files found")
            else -> {
                Text(
                    "Showing ${loaded.size} of $total files",
                    Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
                LazyColumn(Modifier.fillMaxSize()) {
                    // LazyColumn keys must be unique within the list, so each row's _id is
                    // expected to be distinct in a page.
                    items(loaded, key = { it.str("_id") }) { row ->
                        FileCard(row) { selected = row }
                    }
                }
            }
        }
    }

    // Detail sheet for the selected file.
    selected?.let { row ->
        ModalBottomSheet(onDismissRequest = { selected = null }) {
            // The sheet closes on every callback, and the callback's value replaces the banner
            // error; Close's empty string clears it.
            FileDetailSheet(repo, row) { err -> error = err.ifEmpty { null }; selected = null }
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
                    // The full-scan warning also offers the quick scan. pendingScan is cleared
                    // first so the dialog closes at once while the scan runs.
                    if (action == "scanFresh") TextButton({
                        pendingScan = null
                        launchScan(scope, repo, { error = it }, lib, "scanFindNew")
                    }) { Text("Scan for new files") }
                    TextButton({
                        pendingScan = null
                        // Continue launches whichever action was requested, quick or full.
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

// Control row for one library: its name, a watch switch and two scan buttons.
@Composable
private fun LibControlRow(
    lib: LibInfo,
    repo: LanletraRepo,
    onScan: (LibInfo, String) -> Unit,
    onResult: (String?) -> Unit,
) {
    // This scope belongs to the row, so a toggle still in flight is cancelled if the row leaves
    // the composition, for example when the library list is reloaded without this library.
    val scope = rememberCoroutineScope()
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name takes the remaining width and is ellipsized, which keeps the switch and buttons
        // at a fixed place on the right.
        Text(
            lib.name,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(end = 6.dp),
        )
        Text("Watch", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Switch(
            checked = lib.folderWatching,
            onCheckedChange = { on ->
                scope.launch {
                    // The switch shows lib.folderWatching and is not changed here, so it moves
                    // only when a new LibInfo with the updated flag arrives: success reports null,
                    // which reloads the library list. A failure leaves it unchanged and reports
                    // the error message.
                    runCatching { repo.toggleFolderWatch(lib.id, lib.folder, on) }
                        .onSuccess { onResult(null) }
                        .onFailure { onResult("Could not update: ${it.message}") }
                }
            },
            modifier = Modifier.scale(0.7f),
        )
        // Both buttons only ask the screen for confirmation through onScan; no scan starts here.
        TextButton(onClick = { onScan(lib, "scanFindNew") }) { Text("Quick") }
        TextButton(onClick = { onScan(lib, "scanFresh") }) { Text("Full") }
    }
}

/**
 * One clickable card per search row, showing the name, a line of metadata and the last plugin
 * detail.
 */
@Composable
internal fun FileCard(row: JsonObject, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp).clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(
                row.str("fileNameWithoutExtension"),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Joins only the parts that are present. Container "mkv", codec "hevc" and resolution
            // "1080p" give "MKV  -  hevc  -  1080p", followed by the formatted size when file_size
            // is above 0. A row with none of these shows an empty line.
            val meta = buildList {
                row.str("container").takeIf { it.isNotBlank() }?.let { add(it.uppercase()) }
                row.str("video_codec_name").takeIf { it.isNotBlank() }?.let { add(it) }
                row.str("video_resolution").takeIf { it.isNotBlank() }?.let { add(it) }
                row.dblOr("file_size").takeIf { it > 0 }?.let { add(Fmt.gb(it)) }
            }.joinToString("  -  ")
            Text(
                meta,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The literal "none" is hidden on the card, though the detail sheet still shows it.
            row.str("lastPluginDetails").takeIf { it.isNotBlank() && it != "none" }?.let { detail ->
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// ffProbeRead may be stored either as a JSON object or as a JSON-encoded string.
private fun streamsOf(row: JsonObject): List<JsonObject> {
    // Returns an empty list when scannerReads is missing, ffProbeRead is absent or unparseable, or
    // streams is not an array; non-object elements are dropped.
    val sr = row.obj("scannerReads") ?: return emptyList()
    // The object form is tried first. Otherwise the string is parsed, and a parse error or a
    // non-object result becomes null through runCatching.
    val fp = sr.obj("ffProbeRead")
        ?: sr.strOrNull("ffProbeRead")
            ?.runCatching { lanletraJson.parseToJsonElement(this) as? JsonObject }
            ?.getOrNull()
    return (fp?.get("streams") as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
}

/**
 * Detail content for one row, with a re-check action. Every outcome, including Close, goes to
 * onActionDone, which the screen uses to close the sheet and set the banner.
 */
@Composable
fun FileDetailSheet(repo: LanletraRepo, row: JsonObject, onActionDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Disables "Mark as fixed" while the request runs; runFileAction clears it after either
    // outcome.
    var busy by remember { mutableStateOf(false) }
    // Streams are parsed again on each recomposition of the sheet.
    val streams = streamsOf(row)

    Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(row.str("fileNameWithoutExtension"), style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(row.str("file"), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline, fontFamily = FontFamily.Monospace,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(10.dp))

        val facts = buildList {
            // Container is always listed and shows "-" when the field is missing.
            add("Container: ${row.str("container", "-")}")
            val size = row.dblOr("file_size"); if (size > 0) add("Size: ${Fmt.gb(size)}")
            row.str("video_codec_name").takeIf { it.isNotBlank() }?.let { add("Video: $it") }
            row.str("video_resolution").takeIf { it.isNotBlank() }?.let { add("Resolution: $it") }
            val dur = row.intOr("duration"); if (dur > 0) add("Duration: ${Fmt.duration(dur.toLong())}")
            // The date is read as a string and parsed as a Long; a missing or non-numeric value
            // passes 0L to Fmt.timeAgo.
            val seen = row.str("lastHealthCheckDate").toLongOrNull()
            add("Last checked: ${Fmt.timeAgo(seen ?: 0L)}")
        }
        facts.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }

        // Unlike FileCard, this shows the value even when it is "none".
        row.str("lastPluginDetails").takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            Text("Plugin output", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            Text(it, style = MaterialTheme.typography.bodySmall)
        }

        if (streams.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("Streams (${streams.size})", style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary)
            streams.forEach { s ->
                val type = s.str("codec_type"); val codec = s.str("codec_name")
                val lang = s.obj("tags")?.str("language")
                // Width 1920 and height 1080 give "1920x1080"; when only one is present it appears
                // alone, and with neither the result is blank and left out of the label.
                val res = listOf(s.str("width"), s.str("height")).filter { !it.isNullOrBlank() }.joinToString("x")
                val ch = s.str("channels")
                // A video stream gives "video: hevc  1920x1080", and an audio stream gives "audio:
                // aac  6ch  [eng]". A blank codec_type shows as "?".
                val label = buildString {
                    append(type.ifBlank { "?" })
                    if (!codec.isNullOrBlank()) append(": $codec")
                    if (res.isNotBlank()) append("  $res")
                    if (!ch.isNullOrBlank()) append("  ${ch}ch")
                    if (!lang.isNullOrBlank()) append("  [$lang]")
                }
                Text(label, style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // busy is set before launching, so the button is disabled while this request is still
            // running.
            Button(
                enabled = !busy,
                onClick = {
                    busy = true
                    scope.launch { runFileAction(repo, row, onActionDone) { busy = it } }
                },
            ) { Text("Mark as fixed") }
            // Close passes an empty string, which the screen turns into clearing the banner.
            TextButton(onClick = { onActionDone("") }) { Text("Close") }
        }
        Spacer(Modifier.height(28.dp))
    }
}

/** Asks the server to scan [lib]; a queued scan is reported through [onError] too, so it shows in the same banner as failures. */
private fun launchScan(scope: CoroutineScope, repo: LanletraRepo, onError: (String) -> Unit, lib: LibInfo, mode: String) {
    // Launched in the screen's scope, so closing the dialog does not cancel the scan request.
    scope.launch {
        runCatching { repo.scanLibrary(lib.id, lib.folder, mode) }
            .onSuccess {
                // Any mode other than "scanFresh" is reported as a scan for new files.
                onError(if (mode == "scanFresh") "Full scan queued: ${lib.name}"
                else "Scan (new files) queued: ${lib.name}")
            }
            .onFailure { onError(LanletraRepo.describeError(it)) }
    }
}

/**
 * Failures are ignored here, so libs keeps its previous list and the switch stays where it was.
 */
private fun refreshLibs(scope: CoroutineScope, repo: LanletraRepo, onLoaded: (List<LibInfo>) -> Unit) {
    scope.launch { runCatching { repo.libraries() }.onSuccess { onLoaded(it) } }
}

/** "Mark as fixed": asks the server to re-check the file, reports the outcome and clears busy. */
private suspend fun runFileAction(repo: LanletraRepo, row: JsonObject, onActionDone: (String) -> Unit, setBusy: (Boolean) -> Unit) {
    // The file is identified by the row's _id together with its DB value. Either outcome becomes a
    // message for onActionDone.
    runCatching { repo.recheckFile(row.str("_id"), row.str("DB")) }
        .onSuccess { onActionDone("Re-check queued: ${row.str("fileNameWithoutExtension")}") }
        .onFailure { onActionDone(LanletraRepo.describeError(it)) }
    // Runs after both success and failure, because runCatching has already caught any error.
    setBusy(false)
}
