/*
 * Immutable value holding a plugin's identity, description, input media and output-plugin flag.
 */
package com.lanletra.app.data.model

data class FlowPluginInfo(
    val id: String,
    val name: String,
    val description: String,
    val inputMedia: String,
    val isOutputPlugin: Boolean,
)
