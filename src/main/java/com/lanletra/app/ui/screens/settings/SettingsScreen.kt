/*
 * Renders the settings screen as one of two views: a server editor form, or a scrollable page with
 * processing toggles and the saved server profiles. Global settings are fetched from the
 * repository on each poll at the context's refresh interval. Each result is stored in local state,
 * and failures become an error message for the banner. The profile list follows the server store's
 * book flow. Editing, adding and delete confirmation are remembered flags, and some are handed to
 * helper composables as State holders so those helpers can change them directly.
 */
package com.lanletra.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanletra.app.data.model.GlobalSettings
import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.data.store.ServerBook
import com.lanletra.app.di.AppContainer
import com.lanletra.app.ui.LocalRepo
import com.lanletra.app.ui.LocalServerCtx
import com.lanletra.app.ui.common.ErrorBanner
import com.lanletra.app.ui.common.ReconnectChip
import com.lanletra.app.ui.common.SectionCard
import com.lanletra.app.ui.common.pollLoop
import com.lanletra.app.ui.common.rememberPollState

import kotlinx.coroutines.launch

/**
 * Settings screen:
 * - Server profiles (list + add/edit/delete form)
 * - Once loaded from the active server: the global processing toggles.
 */
@Composable
fun SettingsScreen(container: AppContainer) {
    // The repository can be null; the poll body then returns early, settings stay null, and the
    // Processing card is never shown.
    val repo = LocalRepo.current
    val ctx = LocalServerCtx.current
    val scope = rememberCoroutineScope()
    // Starts from an empty ServerBook, so the server list renders with no profiles until the
    // store's flow emits.
    val bookState = container.serverStore.book.collectAsState(initial = ServerBook())
    val book by bookState
    // The State holder is kept as well as the delegate because SectionToggles receives errorState
    // and writes its own errors into it.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var settings by remember { mutableStateOf<GlobalSettings?>(null) }
    // The holder is passed to each profile card, so a card can set a profile here; any non-null
    // value switches the whole screen to the editor branch.
    val editingState = remember { mutableStateOf<ServerProfile?>(null) }
    var editing by editingState
    var addingNew by remember { mutableStateOf(false) }
    // This holder is also shared with the profile cards; a non-null value opens the delete dialog
    // below.
    val confirmDeleteState = remember { mutableStateOf<ServerProfile?>(null) }
    var confirmDelete by confirmDeleteState

    // Polls the global settings while the screen is shown.
    val poll = rememberPollState()
    // poll.failure gets the error and whether settings were already loaded, and returns either a
    // message or null. Only a non-null result replaces error, so otherwise the previous message
    // stays as it is.
    pollLoop(ctx.refreshMs, listOf("settings"), poll) {
        if (repo == null) return@pollLoop
        runCatching { repo.globalSettings() }
            .onSuccess { settings = it; error = null; poll.success() }
            .onFailure { e -> poll.failure(e, settings != null)?.let { error = it } }
    }

    when {
        // Editor for a new or existing server, shown in place of the rest of the Settings body.
        editing != null || addingNew -> {
            // A null snapshot means a new server is being added: the title reads "Add server" and
            // the form receives no profile to prefill.
            val st = editing
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    if (st == null) "Add server" else "Edit server",
                    modifier = Modifier.padding(20.dp),
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Clearing both flags on save makes the when fall back to the default view on the
                // next recomposition.
                ServerEditorForm(container, st, onSaved = { editing = null; addingNew = false })
            }
        }

        else -> {
            // Default view: processing toggles (if any) + server profiles (list + add + delete).
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                error?.let { ErrorBanner(it) }
                if (poll.reconnecting) ReconnectChip()

                // Processing toggles, once the settings are loaded.
                settings?.let { s ->
                    SectionCard("Processing") {
                        // The toggles work from the loaded snapshot s, which the next successful
                        // poll replaces.
                        SectionToggles(
                            settings = s,
                            scope = scope,
                            repo = repo,
                            errorState = errorState,
                        )
                    }
                }

                SectionCard("Servers") {
                    for (p in book.profiles) {
                        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            // The value returned by ProfileCardContent is used as the receiver,
                            // and invoke() draws its content inside this Card.
                            with(ProfileCardContent(p, scope, container, bookState, editingState, confirmDeleteState)) { invoke() }
                        }
                    }
                    // This sets addingNew while editing stays null, so the editor opens in its
                    // "Add server" form.
                    OutlinedButton(onClick = { addingNew = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Add server")
                    }
                }
                Spacer(Modifier.height(30.dp))
            }

            // Delete confirmation dialog
            confirmDelete?.let { p ->
                AlertDialog(
                    onDismissRequest = { confirmDelete = null },
                    confirmButton = {
                        TextButton(onClick = {
                            scope.launch { deleteServerAction(container, p) }
                            confirmDelete = null
                        }) { Text("Delete") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmDelete = null }) { Text("Cancel") }
                    },
                    title = { Text("Remove server") },
                    text = { Text("Remove ${p.label} from Lanletra?") },
                )
            }
        }
    }
}

/** Labelled on/off switch row. */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Giving the label weight(1f) makes it take all the spare width, which pushes the Switch to
    // the row's end edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
