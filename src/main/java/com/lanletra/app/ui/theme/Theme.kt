package com.lanletra.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// Brand seed colour.
private val GreenSeed = Color(0xFF2E7D32)

private val LightScheme = lightColorScheme(primary = GreenSeed)
/**
 * The dark fallback uses a lighter green than the seed, not the seed itself.
 */
private val DarkScheme = darkColorScheme(primary = Color(0xFF81C784))

/**
 * Material 3 theme. Uses Material You dynamic colours on API 31+ (the brand green is only
 * the fallback), and always honours the system light/dark setting.
 */
@Composable
fun LanletraTheme(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val scheme: ColorScheme =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Dynamic colour schemes exist only from API 31, so they are built from the current
            // context there; older devices get the fixed brand schemes.
            if (isSystemInDarkTheme()) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        } else {
            if (isSystemInDarkTheme()) DarkScheme else LightScheme
        }
    MaterialTheme(colorScheme = scheme, content = content)
}
