/*
 * Stateless formatters for sizes, durations, ages and path names; Locale.US keeps the decimal
 * point a dot.
 */
package com.lanletra.app.ui.common

import java.util.Locale

object Fmt {
    fun gb(bytes: Double): String = "%.2f GB".format(Locale.US, bytes / 1_000_000_000.0)
    /**
     * Takes gigabytes already, unlike gb; 1.5 gives "+1.50 GB", and zero gets no sign.
     */
    fun gbSigned(v: Double): String = (if (v > 0) "+" else "") + "%.2f GB".format(Locale.US, v)

    fun duration(ms: Long): String {
        if (ms <= 0) return "-"
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // Hours appear only when nonzero: 3,725,000 ms gives 1:02:05, while 65,000 ms gives 1:05.
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec)
        else "%d:%02d".format(Locale.US, m, sec)
    }

    /** Relative age like "2h ago", from an epoch-millis timestamp (<= 0 yields "-"). */
    fun timeAgo(ms: Long): String {
        if (ms <= 0) return "-"
        val min = (System.currentTimeMillis() - ms) / 60000
        return when {
            min < 1 -> "just now"
            min < 60 -> "$min min ago"
            // Integer division truncates, so 150 minutes shows 2h ago.
            min < 1440 -> "${min / 60}h ago"
            else -> "${min / 1440}d ago"
        }
    }

    fun fileName(path: String): String = path.substringAfterLast('/')
}
