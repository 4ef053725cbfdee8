/*
 * Sets a node's paused flag through the repository and reports any failure to onError.
 */
package com.lanletra.app.ui.screens.nodes

import androidx.compose.runtime.MutableState
import com.lanletra.app.data.model.NodeInfo
import com.lanletra.app.data.repo.LanletraRepo

internal suspend fun pauseNodeAction(
    repo: LanletraRepo,
    node: NodeInfo,
    paused: Boolean,
    onError: (String) -> Unit,
    busyState: MutableState<Boolean>
) {
    runCatching { repo.pauseNode(node.id, paused) }.onFailure { onError(LanletraRepo.describeError(it)) }
    // Reached on success and failure alike, because runCatching catches the error.
    busyState.value = false
}
