package com.lanletra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lanletra.app.di.LanletraApp
import com.lanletra.app.ui.AppRoot
import com.lanletra.app.ui.theme.LanletraTheme

/** The launcher activity: the app's theme around AppRoot, with the application's container. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as LanletraApp).container
        setContent { LanletraTheme { AppRoot(container) } }
    }
}
