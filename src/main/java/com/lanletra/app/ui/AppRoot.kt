/*
 * Draws the app's top-level UI: it waits for the stored server book, shows onboarding when there
 * are no profiles, and otherwise builds a repository for the active server. That repository and a
 * refresh context are published through composition locals, so screens read them instead of taking
 * them as parameters. MainScaffold hosts the navigation graph, the bottom bar, a refresh-interval
 * menu and a server switcher. The switcher only writes the chosen id to the server store; the
 * change comes back through the book flow into AppRoot, which builds a new repo when the
 * connection keys differ.
 */
package com.lanletra.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.eventFlow
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lanletra.app.data.api.TdarrClient
import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.data.repo.LanletraRepo
import com.lanletra.app.di.AppContainer
import com.lanletra.app.ui.screens.flows.FlowsScreen
import com.lanletra.app.ui.screens.jobs.JobsScreen
import com.lanletra.app.ui.screens.library.LibraryScreen
import com.lanletra.app.ui.screens.logs.LogsScreen
import com.lanletra.app.ui.screens.nodes.NodesScreen
import com.lanletra.app.ui.screens.onboarding.OnboardingScreen
import com.lanletra.app.ui.screens.settings.SettingsScreen
import com.lanletra.app.ui.screens.stats.StatsScreen
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/** Repository of the active server, provided by AppRoot. */
val LocalRepo = compositionLocalOf<LanletraRepo?> { null }

/** Refresh context of the active server, provided by AppRoot. */
val LocalServerCtx = compositionLocalOf { ServerCtx() }

/**
 * Pairs a navigation route with its bar label and icon; every route in bottomDests is registered
 * in the NavHost below, which navigate needs to find the destination.
 */
private data class Dest(val route: String, val label: String, val icon: ImageVector)

/** Destinations shown in the bottom navigation bar. */
private val bottomDests = listOf(
    Dest("jobs", "Jobs", Icons.Default.PlayCircle),
    Dest("library", "Library", Icons.Default.Search),
    Dest("nodes", "Nodes", Icons.Default.Dns),
    Dest("stats", "Stats", Icons.Default.Insights),
    Dest("more", "More", Icons.Default.MoreHoriz),
)

/**
 * App shell. The active server's [LanletraRepo] is held here and provided app-wide via
 * [LocalRepo], together with its refresh context via [LocalServerCtx].
 */
@Composable
fun AppRoot(container: AppContainer) {
    /**
     * The initial value of null stands for "not loaded yet", so it stays distinct from a loaded
     * book whose profile list is empty.
     */
    val serverBook by container.serverStore.book.collectAsState(initial = null)
    when (val snap = serverBook) {
        // Nothing is drawn until the store first emits, so onboarding is not shown before the
        // stored profiles are known.
        null -> { /* loading */ }
        else -> if (snap.profiles.isEmpty()) {
            // When a later emission brings a non-empty profile list, AppRoot recomposes into the
            // else branch and leaves onboarding.
            OnboardingScreen(container, null, null)
        } else {
            // If profiles exist but no active profile resolves, composition returns early and
            // draws nothing.
            val active = snap.active ?: return
            // Rebuild the repo whenever the active server's connection details change.
            // Changing only the label keeps the current repo, because the label is not a remember
            // key.
            val repo = remember(active.id, active.baseUrl, active.apiKey, active.token, active.authMode) {
                // For example, editing only the API key yields a new key tuple, so a fresh
                // TdarrClient and repo are built while the old repo is dropped.
                LanletraRepo(TdarrClient(active))
            }

            // Evict the HTTP connections when the app leaves the foreground.
            val lifecycleOwner = LocalLifecycleOwner.current
            // The effect is keyed on repo, so a repo change cancels the old collector and starts
            // one for the new repo; each ON_STOP event then evicts that repo's connections.
            LaunchedEffect(repo) {
                lifecycleOwner.lifecycle.eventFlow
                    .filter { it == Lifecycle.Event.ON_STOP }
                    .collect { repo.evictConnections() }
            }

            // Global live-refresh interval (ms), provided to screens via LocalServerCtx.
            var refreshMs by remember { mutableStateOf(15_000L) }
            // refreshMs is remembered without keys, so the chosen interval carries over when the
            // active server changes; a new ServerCtx carrying active.id is built on each
            // recomposition.
            CompositionLocalProvider(
                LocalRepo provides repo,
                LocalServerCtx provides ServerCtx(refreshMs, active.id),
            ) {
                // The callback writes refreshMs, which recomposes AppRoot and publishes the new
                // interval through LocalServerCtx.
                MainScaffold(container, snap.profiles, active, refreshMs) { refreshMs = it }
            }
        }
    }
}

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScaffold(
    container: AppContainer,
    profiles: List<ServerProfile>,
    active: ServerProfile,
    refreshMs: Long,
    onRefreshChange: (Long) -> Unit,
) {
    // MainScaffold stays in the composition when the active server changes, so this controller and
    // its back stack carry over to the new server.
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    // backRoute is null until a destination is current; on logs, settings or flows it matches no
    // bottom item, so no item is highlighted.
    val backRoute = backStack?.destination?.route
    // Controls whether the server dropdown is expanded; opening the menu and picking an item both
    // reset it.
    var showServers by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(active.label)
                },
                actions = {
                    RefreshIntervalMenu(refreshMs, onRefreshChange)
                    Box {
                        IconButton(onClick = { showServers = true }) {
                            Icon(Icons.Default.LibraryBooks, "Switch server")
                        }
                        DropdownMenu(expanded = showServers, onDismissRequest = { showServers = false }) {
                            profiles.forEach { profile ->
                                DropdownMenuItem(
                                    text = { Text(profile.label) },
                                    onClick = {
                                        showServers = false
                                        if (profile.id != active.id) {
                                            // Picking the current server only closes the menu; for
                                            // any other server, setActive runs in the
                                            // composition's coroutine scope.
                                            scope.launch { container.serverStore.setActive(profile.id) }
                                        }
                                    },
                                )
                            }
                        }
                    }
                    IconButton(onClick = { nav.navigate("more") { launchSingleTop = true } }) {
                        // Navigating with launchSingleTop means repeated taps while already on
                        // "more" do not stack copies of it.
                        Icon(Icons.Default.Tune, "More")
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                bottomDests.forEach { dest ->
                    NavigationBarItem(
                        selected = backRoute == dest.route,
                        onClick = {
                            nav.navigate(dest.route) {
                                // Popping to the start destination with saveState keeps one entry
                                // per tab; for example, jobs → library → jobs leaves a single jobs
                                // entry.
                                popUpTo(nav.graph.startDestinationId) { saveState = true }
                                launchSingleTop = true
                                // restoreState brings back the state that saveState stored for a
                                // tab when the user returns to it.
                                restoreState = true
                            }
                        },
                        icon = { Icon(dest.icon, contentDescription = dest.label) },
                        label = { Text(dest.label) },
                    )
                }
            }
        },
    ) { inner ->
        NavHost(nav, startDestination = "jobs", modifier = Modifier.padding(inner)) {
            // Only some screens receive nav; logs, settings and flows have no bottom-bar entry, so
            // they are reached through a navigate call from a screen that holds nav.
            composable("jobs") { JobsScreen(nav) }
            composable("library") { LibraryScreen(nav) }
            composable("nodes") { NodesScreen() }
            composable("stats") { StatsScreen(container) }
            composable("more") { MoreScreen(nav) }
            composable("logs") { LogsScreen() }
            composable("settings") { SettingsScreen(container) }
            composable("flows") { FlowsScreen() }
        }
    }
}
