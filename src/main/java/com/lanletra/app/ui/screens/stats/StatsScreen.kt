/*
 * Shows a scrolling stats page for the current server, built from three repository reads (status,
 * pies and resource stats) taken together on each poll. A LaunchedEffect keyed on the server id
 * clears all state and fills it from a stored snapshot. pollLoop then overwrites that state with
 * live values and saves a new snapshot on each success. The state variables are shared by both
 * coroutines and the layout, which draws each section only while its value is non-null.
 */
package com.lanletra.app.ui.screens.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanletra.app.data.model.PieStats
import com.lanletra.app.data.model.ResStats
import com.lanletra.app.data.model.ServerStatus
import com.lanletra.app.data.model.StatsSnapshot
import com.lanletra.app.di.AppContainer
import com.lanletra.app.ui.LocalRepo
import com.lanletra.app.ui.LocalServerCtx
import com.lanletra.app.ui.common.DonutChart
import com.lanletra.app.ui.common.ErrorBanner
import com.lanletra.app.ui.common.Fmt
import com.lanletra.app.ui.common.LegendRow
import com.lanletra.app.ui.common.ReconnectChip
import com.lanletra.app.ui.common.SectionCard
import com.lanletra.app.ui.common.StatCard
import com.lanletra.app.ui.common.chartPalette
import com.lanletra.app.ui.common.pollLoop
import com.lanletra.app.ui.common.rememberPollState

/*
 * Polls server status, pie stats and resource gauges with merge-on-failure: a transient
 * error keeps the last successful values on screen instead of blanking the page.
 */
@Composable
fun StatsScreen(container: AppContainer) {
    // With no repository provided, the composable returns before creating any state, so nothing is
    // drawn or polled.
    val repo = LocalRepo.current ?: return
    val ctx = LocalServerCtx.current

    var status by remember { mutableStateOf<ServerStatus?>(null) }
    var pies by remember { mutableStateOf<PieStats?>(null) }
    var res by remember { mutableStateOf<ResStats?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Zero means no timestamp; the cached label below needs it to be positive.
    var updatedAt by remember { mutableStateOf(0L) }
    var live by remember { mutableStateOf(false) }  // false => serving a persisted snapshot
    val poll = rememberPollState()

    // Load the last persisted snapshot as placeholder data as soon as the server is known,
    // then replace it with live data on the first successful poll, and persist each success via
    // saveStatsSnapshot/loadStatsSnapshot. Resubscribe on server id.
    val serverId = ctx.serverId
    LaunchedEffect(serverId) {
        // Resets every value so the previous server's numbers never show under the new id; if no
        // snapshot is stored, the screen stays empty until the first poll succeeds.
        status = null; pies = null; res = null; error = null; live = false; updatedAt = 0L
        val snap = container.serverStore.loadStatsSnapshot(ctx.serverId) ?: return@LaunchedEffect
        // Show the persisted snapshot ONLY if no live data has arrived yet (avoid clobbering live).
        if (status == null && pies == null && res == null) {
            status = snap.status
            pies = snap.pies
            res = snap.res
            updatedAt = snap.savedAtMs
            // Do NOT flip `live` here - we are showing cached data until the first live
            // poll succeeds below.
        }
    }

    // The poll body runs at ctx.refreshMs, and its keys include the server id next to this
    // screen's tag.
    pollLoop(ctx.refreshMs, keys = listOf("stats", ctx.serverId), poll = poll) {
        runCatching {
            // The three calls run one after another inside a single runCatching. If any of them
            // throws, none of the three states is touched, so one poll's status is never shown
            // beside another poll's pies.
            Triple(repo.status(), repo.pies(), repo.resStats())
        }.onSuccess { (s, p, r) ->
            status = s; pies = p; res = r; error = null
            // We have real data now: flip out of cached mode and persist this success.
            // Persist is best-effort and never fails the loop.
            live = true
            poll.success()
            updatedAt = System.currentTimeMillis()
            val snap = StatsSnapshot(updatedAt, s, r, p)
            // Without this inner runCatching, a storage exception would escape the success branch
            // after the screen state was already updated.
            runCatching { container.serverStore.saveStatsSnapshot(ctx.serverId, snap) }
        }.onFailure { e ->
            poll.failure(e, hasData = status != null)?.let { error = it }   // merge-on-failure
        }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        error?.let { ErrorBanner(it) }
        if (poll.reconnecting) ReconnectChip()

        // Shows only while the data came from the snapshot. Once a live poll succeeds, live stays
        // true until the server id changes and the effect resets it.
        if (!live && updatedAt > 0L && status != null) {
            Text(
                "Cached - updated ${Fmt.timeAgo(updatedAt)}",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
            )
        }

        status?.let { s ->
            SectionCard("Server") {
                Text("Tdarr ${s.version}  (${s.serverEngine})", fontWeight = FontWeight.SemiBold)
                Text("Build ${s.buildDate}  -  ${s.os}", style = MaterialTheme.typography.bodySmall)
                // uptimeSeconds is multiplied by 1000 because Fmt.duration is given milliseconds;
                // for example, 3600 s becomes 3,600,000.
                Text("Uptime ${Fmt.duration(s.uptimeSeconds * 1000)}", style = MaterialTheme.typography.bodySmall)
            }
        }

        res?.let { r ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(0.dp), verticalAlignment = Alignment.Top) {
                // Rounds to a whole percent, so 37.6 shows as "38%"; String.format uses the
                // default locale for the number.
                StatCard("CPU", "%.0f%%".format(r.cpuPerc), modifier = Modifier.weight(1f))
                // For example, 5.26 used of 16.0 shows as "5.3 / 16 GB": one decimal for used,
                // none for total.
                StatCard("Memory", "%.1f / %.0f GB".format(r.memUsedGB, r.memTotalGB), modifier = Modifier.weight(1f))
            }
        }

        pies?.let { p ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(0.dp), verticalAlignment = Alignment.Top) {
                StatCard("Files", p.totalFiles.toString(), modifier = Modifier.weight(1f))
                StatCard("Space saved", "%.1f GB".format(p.sizeDiffGB), modifier = Modifier.weight(1f))
            }

            SectionCard("Transcode status") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Donut on the left, per-status legend on the right.
                    DonutChart(
                        items = p.transcodeStatus.map { it.name to it.value },
                        colors = chartPalette,
                        centerTop = p.transcodeStatus.sumOf { it.value }.toString(),
                        modifier = Modifier.size(150.dp),
                    )
                    Column(modifier = Modifier.weight(1f).padding(start = 16.dp)) {
                        // Taking the index modulo the palette size repeats colours once there are
                        // more buckets than palette entries; with a six-colour palette, the
                        // seventh bucket reuses the first colour.
                        p.transcodeStatus.forEachIndexed { i, b -> LegendRow(b.name, b.value, chartPalette[i % chartPalette.size]) }
                    }
                }
            }

            SectionCard("Health-check status") {
                // Uses the same index-modulo colouring but has no donut, and unlike the codec
                // section it is drawn even when the list is empty.
                p.healthCheckStatus.forEachIndexed { i, b -> LegendRow(b.name, b.value, chartPalette[i % chartPalette.size]) }
            }

            if (p.videoCodecs.isNotEmpty()) {
                SectionCard("Video codecs") {
                    // Sorting runs before take(8), so only the eight largest codecs appear.
                    // Colours follow that rank rather than the server's order.
                    p.videoCodecs.sortedByDescending { it.value }.take(8).forEachIndexed { i, b -> LegendRow(b.name, b.value, chartPalette[i % chartPalette.size]) }
                }
            }
        }
        // Adds space after the last card, so the end of the scrolled content doesn't sit against
        // the bottom edge.
        Spacer(Modifier.height(24.dp))
    }
}
