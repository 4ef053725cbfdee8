/*
 * Shows one server profile as a row with its label, its URL and auth mode, and action buttons.
 * Each button either launches a store removal on the given scope or writes the profile into the
 * shared editing or confirmDelete state, which the caller reacts to.
 */
package com.lanletra.app.ui.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.data.store.ServerBook
import com.lanletra.app.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card content for one server profile: label, URL with auth mode, and its actions. */
internal class ProfileCardContent(
    private val profile: ServerProfile,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val book: State<ServerBook>,
    private val editing: MutableState<ServerProfile?>,
    private val confirmDelete: MutableState<ServerProfile?>,
) {
    /**
     * As an operator extension on ColumnScope, it is called from inside a column-scoped block such
     * as a card's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column all the width the buttons leave, which keeps the
            // buttons at the end of the row.
            Column(Modifier.weight(1f)) {
                Text(profile.label, fontWeight = FontWeight.SemiBold)
                Text(
                    "${profile.baseUrl}   -   ${profile.authMode.name}",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Reading book.value here makes the card recompose whenever activeId changes, and the
            // active profile shows a label instead of the remove button.
            if (profile.id == book.value.activeId) {
                Text("Active", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            } else {
                // Removes the profile at once, without going through confirmDelete.
                TextButton(onClick = { scope.launch { deleteServerAction(container, profile) } }) { Text("Remove unused server") }
            }
            TextButton(onClick = { editing.value = profile }) { Text("Edit") }
            // Only records the profile; nothing is removed here.
            TextButton(onClick = { confirmDelete.value = profile }) { Text("Delete") }
        }
    }
}
