package com.lanletra.app.util

/**
 * Normalises a user-entered server address to `scheme://host:port` plus any sub-path, dropping
 * query, fragment and a trailing `/api` or `/api/v2`; a missing or non-numeric port falls back
 * to [defaultPort].
 */
object UrlUtil {
    fun normalizeBase(raw: String, defaultPort: Int = 8265): String? {
        var s = raw.trim()
        if (s.isEmpty()) return null
        var scheme = "http"
        if (s.startsWith("https://", ignoreCase = true)) {
            scheme = "https"
            s = s.substring("https://".length)
        } else if (s.startsWith("http://", ignoreCase = true)) {
            s = s.substring("http://".length)
        }
        // Query and fragment go first, then trailing slashes, so "host/api/?x=1" still loses
        // "/api".
        s = s.substringBefore('#').substringBefore('?').trimEnd('/')
        if (s.isEmpty()) return null
        s = s.removeSuffix("/api/v2").removeSuffix("/api")
        // A sub-path, as behind a reverse proxy, goes after the port.
        val path = s.substring(s.indexOf('/').takeIf { it >= 0 } ?: s.length)
        s = s.removeSuffix(path)

        val lastColon = s.lastIndexOf(':')
        val lastSlash = s.lastIndexOf('/')
        var host: String
        var port: String? = null
        // A colon after the last slash marks a port; an empty or non-numeric port is dropped for
        // defaultPort.
        if (lastColon > lastSlash) {
            host = s.substring(0, lastColon)
            val p = s.substring(lastColon + 1)
            if (p.isNotEmpty() && p.all { it.isDigit() }) port = p
        } else {
            host = s
        }
        // Input like ":8080" leaves no host and returns null.
        if (host.isEmpty()) return null

        val portSuffix = port ?: defaultPort.toString()
        return "$scheme://$host:$portSuffix$path"
    }
}
