package com.lanletra.app.ui.screens.nodes

import androidx.compose.runtime.MutableState
import com.lanletra.app.data.model.NodeInfo
import com.lanletra.app.data.repo.LanletraRepo

internal suspend fun decreaseWorkerLimitAction(
    repo: LanletraRepo,
    node: NodeInfo,
    type: String,
    onError: (String) -> Unit,
    busyState: MutableState<Boolean>
) {
    // Passes false to lower the limit; any failure becomes a message for onError.
    runCatching { repo.alterWorkerLimit(node.id, false, type) }.onFailure { onError(LanletraRepo.describeError(it)) }
    busyState.value = false
}
