package com.jalnonia

/**
 * Removes personal data from crash text: URLs, library sources, device paths, e-mail
 * addresses, IP addresses, user names and secrets.
 *
 * The rules over-scrub rather than under-scrub: a frame may lose a path but keeps its shape.
 *
 * Kept in pure Kotlin with no android.*.
 */
object CrashScrub {

    // Applied in order, each to the result of the one before.
    private val rules: List<Pair<Regex, String>> = listOf(
        // URLs (which may carry credentials or signed query params) - replaced whole.
        Regex("""(?i)\b(?:https?|smb|content|file|rtsp|rtmp)://\S+""") to "<url>",

        // A library source (smb or folder, optionally local:), up to a chunk id, a season or
        // episode marker, a message separator or the end of the line.
        Regex("""(?m)(?:local:)?(?:smb|folder)\|(?:[^|\n]*\|)*[^|\n]*?(?=/l[0-9a-f]{12}|\s+s\d+e\d+|\s+e\d+\b|:\s|${'$'})""") to "<source>",

        // Device storage paths - a library path can carry names.
        Regex("""/(?:storage|sdcard|mnt|data/user|data/data)/\S+""") to "<path>",

        // E-mail addresses.
        Regex("""[\w.+-]+@[\w-]+\.[\w.-]+""") to "<email>",

        // IPv4, with an optional port.
        Regex("""\b(?:\d{1,3}\.){3}\d{1,3}(?::\d+)?\b""") to "<ip>",

        // IPv6 and MAC-like addresses: five to eight colon-separated hex groups.
        Regex("""\b(?:[0-9a-fA-F]{1,4}:){4,7}[0-9a-fA-F]{1,4}\b""") to "<ip>",

        // User names after a known label; the label itself is kept.
        Regex("""(?i)\b(attached as|signed in as|user(?:name)?[=:])\s*\S+""") to "$1 <user>",

        // Secrets after their flag names.
        Regex("""(?i)\b(pass(?:word)?|token|key)[=:]\s*\S+""") to "$1=<secret>",
    )

    /**
     * The rules run in list order. A URL is replaced whole first, so a token inside its query
     * never reaches the secret rule. Empty text comes back empty.
     */
    fun scrub(text: String): String =
        rules.fold(text) { acc, (pattern, replacement) -> pattern.replace(acc, replacement) }
}
