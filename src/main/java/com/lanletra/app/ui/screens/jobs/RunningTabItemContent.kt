package com.lanletra.app.ui.screens.jobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lanletra.app.data.model.NodeInfo
import com.lanletra.app.data.model.WorkerInfo
import com.lanletra.app.data.repo.LanletraRepo
import com.lanletra.app.ui.common.Fmt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows one running worker card; the Stop button reports its outcome by writing into state.
 */
@Composable
private fun ColumnScope.RunningTabItemContent(
    info: WorkerInfo,
    node: NodeInfo,
    scope: CoroutineScope,
    repo: LanletraRepo,
    state: MutableState<String>,
) {
    Column(Modifier.padding(12.dp)) {
        // A blank file name falls back to the worker id, so the title is never empty.
        Text(Fmt.fileName(info.file.ifBlank { info.id }),
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Text("${node.name} - ${info.workerType} - ${info.status}",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (info.lastPluginDetails.isNotBlank()) {
            Text(info.lastPluginDetails,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // A percentage of zero or less hides both the bar and the percent text below. The bar is
        // clamped, so 45 gives 0.45 and 150 gives a full bar.
        if (info.percentage > 0) {
            Spacer(Modifier.height(6.dp))
            LinearProgressIndicator(
                progress = { (info.percentage / 100f).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Blank parts are dropped, so fps "24" with percentage 40 and no ETA gives "24 fps
            // 40%", and all missing gives empty text.
            val bits = buildList {
                if (info.fps.isNotBlank()) add("${info.fps} fps")
                if (info.eta.isNotBlank()) add("ETA ${info.eta}")
                if (info.percentage > 0) add("${info.percentage}%")
            }
            Text(bits.joinToString("  "), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = {
                scope.launch {
                    try {
                        // Any exception is shown through state as its message, or "Error" when it
                        // has none. The success text uses info.file without the id fallback.
                        repo.runWorkerAction(node.id, info.id, info.workerType, "stop")
                        state.value = "Stopped ${Fmt.fileName(info.file)}"
                    } catch (e: Exception) { state.value = e.message ?: "Error" }
                }
            }) { Text("Stop") }
        }
    }
}
