/*
 * Builds a full-screen vertical layout with a padded block of welcome text above the shared server
 * editor form, which receives the container and the optional existing profile unchanged and
 * handles the editing and saving itself.
 */
package com.lanletra.app.ui.screens.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.di.AppContainer
import com.lanletra.app.ui.screens.settings.ServerEditorForm

/**
 * First-run onboarding: a welcome header above the server editor form.
 */
@Composable
fun OnboardingScreen(container: AppContainer, existing: ServerProfile?, onSaved: (() -> Unit)?) {
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(20.dp)) {
            // Together with the 20 dp padding, this places the heading 52 dp below the top of the
            // screen.
            Spacer(Modifier.height(32.dp))
            Text("Welcome to Lanletra", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "A companion app for your Tdarr server. Connect over your local network or VPN.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The nullable onSaved becomes a non-null lambda that does nothing when onSaved is null;
        // remember keyed on onSaved keeps that lambda across recompositions until a different
        // callback is passed.
        ServerEditorForm(
            container = container,
            existing = existing,
            onSaved = remember(onSaved) { { onSaved?.invoke() } },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }
}
