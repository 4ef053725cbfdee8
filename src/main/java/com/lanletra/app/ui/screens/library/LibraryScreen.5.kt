package com.lanletra.app.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanletra.app.data.repo.LanletraRepo
import com.lanletra.app.ui.common.Fmt
import com.lanletra.app.util.dblOr
import com.lanletra.app.util.intOr
import com.lanletra.app.util.obj
import com.lanletra.app.util.str
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
fun FileDetailSheet(repo: LanletraRepo, row: JsonObject, onActionDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    val streams = streamsOf(row)

    Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(row.str("fileNameWithoutExtension"), style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(row.str("file"), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline, fontFamily = FontFamily.Monospace,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(10.dp))

        val facts = buildList {
            add("Container: ${row.str("container", "-")}")
            // Size and duration lines appear only for positive values, so zero or absent fields
            // add nothing.
            val size = row.dblOr("file_size"); if (size > 0) add("Size: ${Fmt.gb(size)}")
            row.str("video_codec_name").takeIf { it.isNotBlank() }?.let { add("Video: $it") }
            row.str("video_resolution").takeIf { it.isNotBlank() }?.let { add("Resolution: $it") }
            val dur = row.intOr("duration"); if (dur > 0) add("Duration: ${Fmt.duration(dur)}")
            val seen = row.str("lastHealthCheckDate").toLongOrNull()
            // A missing or non-numeric check date falls back to 0L instead of being skipped, so
            // this line is always shown.
            add("Last checked: ${Fmt.timeAgo(seen ?: 0L)}")
        }
        facts.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }

        row.str("lastPluginDetails").takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            Text("Plugin output", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            Text(it, style = MaterialTheme.typography.bodySmall)
        }

        if (streams.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("Streams (${streams.size})", style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary)
            streams.forEach { s ->
                val type = s.str("codec_type"); val codec = s.str("codec_name")
                // Language is read from the stream's nested tags object.
                val lang = s.obj("tags").str("language")
                // Width and height are joined as "1920x1080". If only one is present it appears
                // alone, and if both are blank the result is empty and omitted below.
                val res = listOf(s.str("width"), s.str("height")).filter { !it.isNullOrBlank() }.joinToString("x")
                val ch = s.str("channels")
                val label = buildString {
                    // A stream without a codec_type still gets a row, labelled "?".
                    append(type.ifBlank { "?" })
                    if (!codec.isNullOrBlank()) append(": $codec")
                    if (res.isNotBlank()) append("  $res")
                    if (!ch.isNullOrBlank()) append("  ${ch}ch")
                    if (!lang.isNullOrBlank()) append("  [$lang]")
                }
                Text(label, style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Busy is set before launching so a second tap cannot start a duplicate action. Only
            // runFileAction's setter callback re-enables the button.
            Button(
                enabled = !busy,
                onClick = {
                    busy = true
                    scope.launch { runFileAction(repo, row, onActionDone) { busy = it } }
                },
            ) { Text("Mark as fixed") }
            // Close reports an empty string through the same callback that action results use.
            TextButton(onClick = { onActionDone("") }) { Text("Close") }
        }
        Spacer(Modifier.height(28.dp))
    }
}
