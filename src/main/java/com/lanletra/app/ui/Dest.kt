package com.lanletra.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Top-level private, so only code in this file can use it.
 */
private data class Dest(val route: String, val label: String, val icon: ImageVector)
