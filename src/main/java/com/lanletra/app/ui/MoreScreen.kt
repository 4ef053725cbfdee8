package com.lanletra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

/** Entries that open the routes outside the bottom bar. */
@Composable
fun MoreScreen(nav: NavController) {
    Column(Modifier.fillMaxSize()) {
        listOf(
            Triple("logs", "Logs", Icons.AutoMirrored.Filled.List),
            Triple("flows", "Flows", Icons.Default.AccountTree),
            Triple("settings", "Settings", Icons.Default.Settings),
        ).forEach { (route, label, icon) ->
            ListItem(
                headlineContent = { Text(label) },
                leadingContent = { Icon(icon, null) },
                modifier = Modifier.clickable { nav.navigate(route) },
            )
            HorizontalDivider()
        }
    }
}
