package com.lanletra.app.ui.screens.nodes

import androidx.compose.runtime.MutableState
import com.lanletra.app.data.model.NodeInfo
import com.lanletra.app.data.repo.LanletraRepo

internal suspend fun increaseWorkerLimitAction(
    repo: LanletraRepo,
    node: NodeInfo,
    type: String,
    onError: (String) -> Unit,
    busyState: MutableState<Boolean>
) {
    // Same as the decrease action but passes true; busy is cleared either way afterwards.
    runCatching { repo.alterWorkerLimit(node.id, true, type) }.onFailure { onError(LanletraRepo.describeError(it)) }
    busyState.value = false
}
