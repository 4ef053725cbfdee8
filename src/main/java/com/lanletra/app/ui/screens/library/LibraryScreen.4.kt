package com.lanletra.app.ui.screens.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanletra.app.ui.common.Fmt
import com.lanletra.app.util.dblOr
import com.lanletra.app.util.obj
import com.lanletra.app.util.str
import com.lanletra.app.util.strOrNull
import com.lanletra.app.util.lanletraJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

@Composable
internal fun FileCard(row: JsonObject, onClick: () -> Unit) {
    // Clickable comes after padding, so the outer margin is not tappable.
    Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp).clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(
                row.str("fileNameWithoutExtension"),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank fields are dropped so no empty separators appear; container "mkv" and codec
            // "hevc" give "MKV  -  hevc".
            val meta = buildList {
                row.str("container").takeIf { it.isNotBlank() }?.let { add(it.uppercase()) }
                row.str("video_codec_name").takeIf { it.isNotBlank() }?.let { add(it) }
                row.str("video_resolution").takeIf { it.isNotBlank() }?.let { add(it) }
                // Only positive sizes are shown.
                row.dblOr("file_size").takeIf { it > 0 }?.let { add(Fmt.gb(it)) }
            }.joinToString("  -  ")
            Text(
                meta,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // "none" is treated like a blank value, so no third line is drawn.
            row.str("lastPluginDetails").takeIf { it.isNotBlank() && it != "none" }?.let { detail ->
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// ffProbeRead may be stored either as a JSON object or as a JSON-encoded string.
private fun streamsOf(row: JsonObject): List<JsonObject> {
    val sr = row.obj("scannerReads") ?: return emptyList()
    // The object form is tried first; a string that fails to parse, or parses to a non-object,
    // yields null and so an empty list.
    val fp = sr.obj("ffProbeRead")
        ?: sr.strOrNull("ffProbeRead")
            ?.runCatching { lanletraJson.parseToJsonElement(this) as? JsonObject }
            ?.getOrNull()
    // A missing or non-array "streams" gives an empty list, and non-object entries are skipped.
    return (fp?.get("streams") as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
}
