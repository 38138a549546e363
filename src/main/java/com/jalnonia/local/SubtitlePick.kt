/*
 * Ranks subtitle files plainest first, then by extra name tokens, path length and path text.
 */
package com.jalnonia.local

object SubtitlePick {

    val plainFirst: Comparator<LocalMedia.SubtitleFile> = compareBy(
        { it.flavours.size },
        { extraTokens(it.path) },
        { it.path.length },
        { it.path },
    )

    fun extraTokens(path: String): Int {
        val name = path.substringAfterLast('/').substringBeforeLast('.')
        // For example, "x/Movie.en.forced.srt" counts 2.
        return name.split('.').drop(1).count { it.isNotBlank() }
    }
}
