package com.lanletra.app.ui.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lanletra.app.data.model.AuthMode
import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.data.repo.LanletraRepo
import com.lanletra.app.di.AppContainer
import com.lanletra.app.util.UrlUtil
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.UUID

private val authLabels = listOf(AuthMode.NONE to "None", AuthMode.API_KEY to "API key", AuthMode.USER_PASS to "Username and password")

/**
 * Adds a server, or edits [existing]. The address is normalised by UrlUtil; USER_PASS logs in
 * first and keeps the token. Nothing is saved when the address or the login fails.
 */
@Composable
fun ServerEditorForm(container: AppContainer, existing: ServerProfile?, onSaved: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    var label by remember { mutableStateOf(existing?.label ?: "") }
    var address by remember { mutableStateOf(existing?.baseUrl ?: "") }
    var mode by remember { mutableStateOf(existing?.authMode ?: AuthMode.NONE) }
    var apiKey by remember { mutableStateOf(existing?.apiKey ?: "") }
    var username by remember { mutableStateOf(existing?.username ?: "") }
    var password by remember { mutableStateOf(existing?.password ?: "") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    fun save() {
        val base = UrlUtil.normalizeBase(address)
        if (base?.toHttpUrlOrNull() == null) {
            message = "Enter the server address, e.g. 192.168.1.10:8265"
            return
        }
        busy = true
        scope.launch {
            var draft = ServerProfile(
                id = existing?.id ?: UUID.randomUUID().toString(),
                label = label.ifBlank { base },
                baseUrl = base,
                authMode = mode,
                apiKey = if (mode == AuthMode.API_KEY) apiKey.trim() else "",
                username = if (mode == AuthMode.USER_PASS) username.trim() else "",
                password = if (mode == AuthMode.USER_PASS) password else "",
            )
            try {
                if (mode == AuthMode.USER_PASS) draft = draft.copy(token = LanletraRepo(container.client(draft)).login())
                container.serverStore.upsert(draft)
                onSaved()
            } catch (e: Exception) {
                message = LanletraRepo.describeError(e)
            }
            busy = false
        }
    }

    Column(modifier.fillMaxWidth().padding(20.dp)) {
        OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Server address") }, singleLine = true)
        Text("Authentication", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp))
        authLabels.forEach { (m, text) ->
            Row(Modifier.fillMaxWidth().selectable(mode == m) { mode = m }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = mode == m, onClick = null)
                Text(text, Modifier.padding(start = 8.dp))
            }
        }
        when (mode) {
            AuthMode.API_KEY -> OutlinedTextField(apiKey, { apiKey = it }, Modifier.fillMaxWidth(), label = { Text("API key") }, singleLine = true)
            AuthMode.USER_PASS -> {
                OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
            AuthMode.NONE -> {}
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        Button(onClick = ::save, enabled = !busy, modifier = Modifier.padding(top = 12.dp)) { Text("Save") }
    }
}
