package com.lanletra.app.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanletra.app.data.model.LibInfo
import com.lanletra.app.data.repo.LanletraRepo
import kotlinx.coroutines.launch

// Control row for one library: its name, a watch switch and two scan buttons.
@Composable
private fun LibControlRow(
    lib: LibInfo,
    repo: LanletraRepo,
    onScan: (LibInfo, String) -> Unit,
    onResult: (String) -> Unit,
) {
    // This scope is cancelled when the row leaves composition, so a pending update may never call
    // onResult.
    val scope = rememberCoroutineScope()
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name the leftover width, so a long name is cut with an ellipsis
        // instead of pushing the switch and buttons off the row.
        Text(
            lib.name,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(end = 6.dp),
        )
        Text("Watch", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // scale shrinks only the drawing; the switch still takes its full layout size.
        Switch(
            checked = lib.folderWatching,
            onCheckedChange = { on ->
                scope.launch {
                    // The switch shows lib.folderWatching and is not changed here, so it moves
                    // only when a new LibInfo with the updated flag arrives. A failure leaves it
                    // unchanged and reports the error message.
                    repo.setFolderWatching(lib.id, on)
                        .onSuccess { onResult(if (on) "Folder watching on" else "Folder watching off") }
                        .onFailure { onResult("Could not update: ${it.message}") }
                }
            },
            modifier = Modifier.scale(0.7f),
        )
        TextButton(onClick = { onScan(lib, "scanFindNew") }) { Text("Quick") }
        TextButton(onClick = { onScan(lib, "scanFresh") }) { Text("Full") }
    }
}
