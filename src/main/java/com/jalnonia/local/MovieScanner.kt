package com.jalnonia.local

import java.io.IOException

/**
 * Turns film files into one-episode Series objects. The parts of one film
 * collapse into a single entry, and subtitles beside the film (or in a
 * subtitle directory under the folder it owns) are attached to it.
 */
object MovieScanner {

    private const val MAX_DEPTH = 3

    private val PART = Regex("""(?i)[\s._-](?:cd|part|pt|disc|disk)[\s._-]?(\d{1,2})(?=\.[^.]+$|[\s._-]|$)""")

    /** Names of subtitle directories whose files belong to the film that
     *  owns the parent folder. */
    private val SUB_FOLDERS = setOf("subs", "subtitles", "sub")

    @Throws(IOException::class)
    fun scan(entries: List<SeriesScanner.Entry>): List<SeriesScanner.Series> {
        // Videos sit at most MAX_DEPTH path parts deep; subtitles may sit one
        // level deeper (a subtitle directory). Junk files and files under
        // junk folders are skipped.
        val videos = mutableListOf<String>()
        val subs = mutableListOf<String>()
        entries.forEach { e ->
            if (e.isDirectory) return@forEach
            val parts = e.path.split('/')
            if (parts.size > MAX_DEPTH + 1) return@forEach
            if (parts.dropLast(1).any { NameParser.isJunkFolder(it) }) return@forEach
            val name = parts.last()
            if (NameParser.isJunkFile(name)) return@forEach
            val ext = NameParser.extension(name)
            when {
                ext in NameParser.VIDEO_EXT -> if (parts.size <= MAX_DEPTH) videos += e.path
                ext in NameParser.SUBTITLE_EXT -> subs += e.path
            }
        }

        val out = mutableListOf<SeriesScanner.Series>()
        // Group by directory, then by file name with the part marker removed:
        // "movie.cd1" and "movie.cd2" in the same folder are one film.
        videos.groupBy { it.substringBeforeLast('/', "") }.forEach { (dir, inDir) ->
            val byBase = inDir.groupBy { PART.replace(it.substringAfterLast('/'), "") }
            // Of the parts of one film, the lowest part (then the smallest
            // path) stands for it.
            var films = byBase.values.map { rows -> rows.minWith(compareBy({ partOf(it) }, { it })) }
            // Twin rule: one title plus a re-encode that shares its
            // name-before-quality ("Alien [1979]" and "Alien (1979)
            // 1080p"). When they sit in the same directory and one is named
            // after the folder, the others are extra takes. A folder that
            // bundles *different* films keeps them all.
            if (dir.isNotEmpty() && films.size > 1) {
                val folder = dir.substringAfterLast('/')
                val folderKey = fromFile(folder).first.norm()
                val main = films.firstOrNull { baseOf(it).norm() == folder.norm() }
                    ?: films.filter { fromFile(baseOf(it)).first.norm() == folderKey }
                        .minByOrNull { baseOf(it).length }
                if (
                    main != null &&
                    films.all { it == main || fromFile(baseOf(it)).first.norm().startsWith(folderKey) }
                ) films = listOf(main)
            }
            val ownsFolder = dir.isNotEmpty() && films.size == 1
            films.sorted().forEach { main ->
                val base = baseOf(main)
                val (title, year) = if (ownsFolder) fromFolder(dir.substringAfterLast('/'), base)
                    else fromFile(base)
                // Subtitles in the video's directory that start with its base
                // name are its own; a film that owns its folder also takes
                // every subtitle in that folder or in a subtitle directory
                // directly under it.
                val mySubs = subs.filter {
                    val sDir = it.substringBeforeLast('/', "")
                    val sBase = baseOf(it)
                    when {
                        sDir == dir && sBase.startsWith(PART.replace(base, "")) -> true
                        ownsFolder ->
                            sDir == dir ||
                                (sDir.substringBeforeLast('/', "") == dir &&
                                    sDir.substringAfterLast('/').lowercase() in SUB_FOLDERS)
                        else -> false
                    }
                }
                val mainDiscBase = PART.replace(base, "")
                out += SeriesScanner.Series(
                    folder = if (ownsFolder) dir else main,
                    title = title,
                    year = year,
                    episodes = listOf(
                        SeriesScanner.Episode(
                            path = main,
                            season = 1,
                            episode = 1,
                            title = title,
                            subtitles = mySubs.map {
                                val fileName = it.substringAfterLast('/')
                                val byName = fileName.startsWith(mainDiscBase)
                                val tags = NameParser.subtitleTags(
                                    fileName,
                                    if (byName) mainDiscBase else null,
                                )
                                SeriesScanner.Subtitle(it, tags.language, tags.flavours, byName)
                            },
                        ),
                    ),
                    unparsed = emptyList(),
                    orphanSubtitles = emptyList(),
                )
            }
        }

        return out.sortedWith(compareBy({ it.title.lowercase() }, { it.year ?: 0 }))
    }

    private fun baseOf(path: String) = path.substringAfterLast('/').substringBeforeLast('.')

    private fun String.norm() = lowercase().filter(Char::isLetterOrDigit)

    internal fun partOf(path: String): Int =
        PART.find(path.substringAfterLast('/'))?.groupValues?.get(1)?.toIntOrNull() ?: 0

    private fun fromFolder(folder: String, fileBase: String): Pair<String, Int?> {
        val s = NameParser.seriesFromFolder(folder)
        if (s.year != null) return s.title to s.year
        // "Avatar The Way Of Water/" has no year, but its file does.
        val (title, year) = fromFile(folder)
        return title to (year ?: fromFile(fileBase).second)
    }

    /** Title (+year) from one file name. */
    fun fromFile(base: String): Pair<String, Int?> {
        val folder = NameParser.seriesFromFolder(base)
        if (folder.year != null) return NameParser.clean(folder.title) to folder.year
        // "Title (YEAR) [tags]" / "Title [YEAR] [tags]": everything before
        // the bracket is the title.
        Regex("""^(.*?)[\s.]*[(\[].*\b(19\d\d|20\d\d)\b""").find(base)?.let {
            val title = NameParser.clean(it.groupValues[1])
            if (title.isNotEmpty()) return title to it.groupValues[2].toInt()
        }
        // "Title.YEAR.1080p.BluRay": the last year-shaped token after the
        // first word separates the title; without one, the cleaned name is
        // the title.
        val cleaned = NameParser.clean(base.replace(PART, ""))
        val words = cleaned.split(' ')
        val y = words.indices.lastOrNull { it > 0 && Regex("""(19\d\d|20\d\d)""").matches(words[it]) }
        return if (y == null) cleaned to null
        else words.subList(0, y).joinToString(" ") to words[y].toInt()
    }
}
