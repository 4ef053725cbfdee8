package com.lanletra.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Choices as (label, ms); 0 makes pollLoop load once. */
private val intervals = listOf(
    "Manual" to 0L,
    "5 seconds" to 5_000L,
    "15 seconds" to 15_000L,
    "30 seconds" to 30_000L,
    "1 minute" to 60_000L,
)

/** Top-bar menu that sets the refresh interval of every polling screen. */
@Composable
fun RefreshIntervalMenu(refreshMs: Long, onChange: (Long) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Default.Timer, "Refresh interval") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            intervals.forEach { (label, ms) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { open = false; onChange(ms) },
                    trailingIcon = { if (ms == refreshMs) Icon(Icons.Default.Check, "Selected") },
                )
            }
        }
    }
}
