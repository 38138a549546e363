/*
 * Turns media file and folder names into structured data: season numbers, series titles with year
 * and provider ids, episode numbers with optional range, title and air date, and subtitle language
 * and flavour tags, plus junk filters and extension lookup. Episode parsing first normalises the
 * name with clean, then tries patterns in a fixed order and returns at the first hit, so strict
 * forms like S01E02, 1x02 and dates win over looser ones such as a dash or trailing number. The
 * only shared state is immutable regexes and tables, so the methods can be called in any order.
 */
package com.jalnonia.local

/** Parses media file and folder names. */
object NameParser {

    /**
     * Entries are lowercase, the same form that extension returns.
     */
    val VIDEO_EXT = setOf("mkv", "mp4", "avi", "m4v", "mov", "webm", "ts")
    val SUBTITLE_EXT = setOf("srt", "ass", "ssa", "vtt")

    /**
     * Keys are lowercase because both stripTrailingTags and subtitleTags lowercase each token
     * before lookup; every spelling maps to a two-letter code.
     */
    private val LANG_CODES = mapOf(
        "ja" to "ja", "jp" to "ja", "jpn" to "ja", "japanese" to "ja", "jap" to "ja", "日本語" to "ja",
        "english" to "en", "en" to "en", "eng" to "en", "英語" to "en",
        "french" to "fr", "fr" to "fr", "fre" to "fr", "fra" to "fr",
        "german" to "de", "de" to "de", "ger" to "de", "deu" to "de",
        "spanish" to "es", "es" to "es", "spa" to "es", "chinese" to "zh",
        "zh" to "zh", "chi" to "zh", "zho" to "zh", "korean" to "ko",
        "ko" to "ko",
    )
    private val FLAVOURS = setOf(
        "furigana", "forced", "sdh", "cc", "default", "hi", "full", "signs"
    )

    /**
     * Used twice: clean deletes these tokens, and titleAfter cuts an episode title at the first
     * one.
     */
    private val QUALITY = Regex("""\b(?:\d{3,4}p|[xh]26[45]|hevc|avc|xvid|bluray|blu-ray|bdrip|brrip|web-?dl|webrip|hdtv|dvdrip|remux|aac|ac3|flac|dts|10bit|8bit|hdr)\b""", RegexOption.IGNORE_CASE)
    /**
     * Parentheses holding only a 19xx or 20xx year survive, so "Show (2019)" keeps its year while
     * "[GRP]" and "{x}" are removed.
     */
    private val BRACKETS = Regex("""\[[^\]]*]|\{[^}]*}|\((?!\s*(?:19|20)\d\d\s*\))[^)]*\)""")
    /**
     * The third group catches a range such as "S01E02E03", "S01E02-E03" or "S01E02-03".
     */
    private val SXXEYY = Regex("""\bS(\d{1,3})\s?E(\d{1,4})(?:(?:-?E|-)(\d{1,4}))?\b""", RegexOption.IGNORE_CASE)
    private val NXNN = Regex("""\b(\d{1,2})x(\d{2,3})(?:-(?:\d{1,2}x)?(\d{2,3}))?\b""", RegexOption.IGNORE_CASE)
    private val DATED = Regex("""\b((?:19|20)\d\d)[- ](\d\d)[- ](\d\d)\b""")
    // a release-group tag glued to a quality token
    // ("...x264-120" → "...x264"); digits only count when p-suffixed
    private val SCENE_GROUP = Regex(
        """(?i)(x26[45]|h26[45]|xvid|hevc|hdtv|web-?dl|webrip|bluray|bdrip|\d{3,4}p)-[A-Za-z0-9]{2,}$"""
    )
    /**
     * Captures the id name and its value from tags such as "[tmdbid-1234]" or "{imdb=tt1}".
     */
    private val PROVIDER_ID = Regex("""[\[{]\s*(tmdbid|tvdbid|imdbid|tmdb|tvdb|imdb)\s*[-=: ]\s*([^\]}]+)[\]}]""", RegexOption.IGNORE_CASE)
    private val EPNN = Regex("""(?:\bEpisode|\bEp?|#)\s*(\d{1,4})\b""", RegexOption.IGNORE_CASE)
    private val DASH_NN = Regex("""\s-\s+(\d{1,4})(?:v\d)?\b""")
    private val WA = Regex("""第\s*(\d{1,4})\s*[話回]""")
    private val TRAILING_NN = Regex("""\s(\d{1,4})(?:v\d)?$""")
    private val GLUED_NN = Regex("""[^\d\s](\d{2,3})$""")

    private val SEASON_TOKEN = Regex(
        """\b(?:S|SEASON|SAISON|STAFFEL|TEMPORADA|SERIES)\s*(\d{1,3})\b""", RegexOption.IGNORE_CASE
    )
    private val YEAR = Regex("""(?:19|20)\d\d""")

    /**
     * "Specials" maps to season 0; otherwise the first token like "Season 2" or "S03" gives its
     * number, and null means no season was found.
     */
    fun seasonFromFolder(name: String): Int? {
        if (name.trim().equals("specials", ignoreCase = true)) return 0
        return SEASON_TOKEN.find(name)?.groupValues?.get(1)?.toIntOrNull()
    }

    /** Title, year and embedded provider ids parsed from a show or
     *  movie folder name. */
    data class SeriesName(
        val title: String,
        val year: Int?,
        val providerIds: Map<String, String>
    )

    /**
     * Example: "Show.Name (2019) [tmdbid-1234]" yields ids {tmdb=1234}, title "Show Name" and year
     * 2019. Keys drop a trailing "id", and a repeated key keeps the last value. Without a year,
     * the whole normalised name is the title.
     */
    fun seriesFromFolder(name: String): SeriesName {
        val ids = HashMap<String, String>()
        var n = name.trim()
        PROVIDER_ID.findAll(n).forEach { m ->
            ids[m.groupValues[1].lowercase().removeSuffix("id")] =
                m.groupValues[2].trim()
        }
        n = PROVIDER_ID.replace(n, " ")
        n = Regex("""[\s._]+""").replace(n, " ").trim()
        val ym = Regex("""^(.+?)\s*[(\[]((?:19|20)\d\d)[)\]]""").find(n)
        return if (ym != null) SeriesName(
            ym.groupValues[1].trim(),
            ym.groupValues[2].toInt(), ids
        ) else SeriesName(n, null, ids)
    }

    /** Strip the extension, brackets, separators and quality tags
     *  from a filename, leaving a spaced title. */
    fun clean(fileName: String): String {
        // The extension goes first so the end-anchored SCENE_GROUP sees the stem's end, and it
        // runs before dots become spaces because it needs the dash-glued tag. Example:
        // "Show.S01E02.720p.x264-GRP.mkv" gives "Show S01E02".
        var n = fileName.substringBeforeLast('.')
        n = SCENE_GROUP.replace(n) { it.groupValues[1] }
        n = n.replace(BRACKETS, " ")
        n = n.replace('.', ' ').replace('_', ' ')
        n = QUALITY.replace(n, " ")
        return Regex("""\s+""").replace(n, " ").trim()
    }

    data class Episode(
        val season: Int?,
        val episode: Int,
        val title: String? = null,
        val episodeEnd: Int? = null,
        val airDate: String? = null
    )

    /** Parse an episode out of a media filename. [seasonHint] is an
     *  optional season number used by the looser patterns. */
    fun parseEpisode(fileName: String, seasonHint: Int? = null): Episode? {
        val n = clean(fileName)

        /**
         * A range end is kept only if it is larger than the start, so "S01E05-03" has no
         * episodeEnd.
         */
        SXXEYY.find(n)?.let { m ->
            val endEp = m.groupValues[3].toIntOrNull()?.takeIf { it > m.groupValues[2].toInt() }
            return Episode(
                m.groupValues[1].toInt(), m.groupValues[2].toInt(),
                title = titleAfter(n, m.range.last), episodeEnd = endEp
            )
        }
        /**
         * Unlike SxxEyy, a given seasonHint overrides the season written in the name.
         */
        NXNN.find(n)?.let { m ->
            val endEp = m.groupValues[3].toIntOrNull()?.takeIf { it > m.groupValues[2].toInt() }
            return Episode(
                seasonHint ?: m.groupValues[1].toInt(), m.groupValues[2].toInt(),
                title = titleAfter(n, m.range.last), episodeEnd = endEp
            )
        }
        /**
         * The year becomes the season and month*100+day the episode, e.g. "2021 03 14" gives
         * season 2021, episode 314, airDate "2021-03-14".
         */
        DATED.find(n)?.let { m ->
            return Episode(
                m.groupValues[1].toInt(),
                m.groupValues[2].toInt() * 100 + m.groupValues[3].toInt(),
                title = titleAfter(n, m.range.last),
                airDate = "${m.groupValues[1]}-${m.groupValues[2]}-${m.groupValues[3]}"
            )
        }
        /**
         * This form has no title. The season comes from the hint, else from a season token in the
         * cleaned name.
         */
        WA.find(n)?.let { m ->
            val s = seasonHint ?: SEASON_TOKEN.find(n)?.groupValues?.get(1)?.toIntOrNull()
            return Episode(s, m.groupValues[1].toInt())
        }
        EPNN.find(n)?.let { m ->
            val s = seasonHint ?: SEASON_TOKEN.find(n)?.groupValues?.get(1)?.toIntOrNull()
            return Episode(s, m.groupValues[1].toInt(), title = titleAfter(n, m.range.last))
        }
        /**
         * A four-digit year after the dash does not return, so parsing falls through to the
         * trailing patterns, e.g. "Show - 2019".
         */
        DASH_NN.find(n)?.let { m ->
            val num = m.groupValues[1].toInt()
            if (!looksLikeYear(m.groupValues[1])) {
                return Episode(seasonHint, num, title = titleAfter(n, m.range.last))
            }
        }
        // strip trailing language/flavour tags before looking for a
        // bare trailing or glued number
        val stripped = stripTrailingTags(n)
        /**
         * Example: "Show 05 eng forced" is stripped to "Show 05", giving episode 5.
         */
        TRAILING_NN.find(stripped)?.let { m ->
            if (!looksLikeYear(m.groupValues[1]))
                return Episode(seasonHint, m.groupValues[1].toInt())
        }
        /**
         * Only reached when no spaced trailing number matched, e.g. "Show07" gives episode 7. If
         * it also fails, the result is null.
         */
        GLUED_NN.find(stripped)?.let { m ->
            return Episode(seasonHint, m.groupValues[1].toInt())
        }
        return null
    }

    /** drop trailing space-separated language/flavour tokens */
    private fun stripTrailingTags(s: String): String {
        var out = s
        while (true) {
            // substringAfterLast returns "" when no space is left, which stops the loop, so the
            // first word is never stripped.
            val tok = out.substringAfterLast(' ', "").lowercase()
            if (tok.isEmpty() || (tok !in LANG_CODES && tok !in FLAVOURS)) break
            out = out.substringBeforeLast(' ').trim()
        }
        return out
    }

    /**
     * Any four-digit number from 1900 to 2099 counts as a year, so such episode numbers are
     * rejected by the dash and trailing patterns.
     */
    private fun looksLikeYear(n: String) =
        n.length == 4 && YEAR.matches(n)

    private fun titleAfter(n: String, idx: Int): String? {
        // idx is the match's last index, so text starts one past it; minOf keeps a match at the
        // very end from going out of range.
        var t = n.substring(minOf(idx + 1, n.length)).trim()
            .trimStart(' ', '-', '.', ':', '_').trim()
        val cut = QUALITY.find(t)
        if (cut != null) t = t.substring(0, cut.range.first)
        // Titles of two characters or fewer become null.
        return t.trim().trimEnd(' ', '-', '.', ':', '_').trim().takeIf { it.length > 2 }
    }

    data class SubtitleTags(val language: String?, val flavours: Set<String>)

    /**
     * Language and flavour tags from a subtitle file name. When
     * [videoBaseName] is given and the name starts with it, that
     * prefix is dropped before the remaining tokens are scanned from
     * the right.
     */
    fun subtitleTags(subFileName: String, videoBaseName: String?): SubtitleTags {
        /**
         * Example: "Movie.en.forced.srt" with videoBaseName "Movie" leaves ".en.forced". Scanning
         * from the right gives flavours {forced} and language "en".
         */
        val base = subFileName.substringBeforeLast('.')
        val suffix = videoBaseName
            ?.let { if (base.startsWith(it)) base.removePrefix(it) else base }
            ?: base
        var language: String? = null
        val flavours = HashSet<String>()
        for (token in suffix.split('.', '_', ' ', '-')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .asReversed()) {
            when {
                token in FLAVOURS -> flavours += token
                // Only the first language found from the right is kept; a second one ends the
                // scan.
                LANG_CODES.containsKey(token) && language == null ->
                    language = LANG_CODES[token]
                // an unknown token or a second language ends the scan
                else -> break
            }
        }
        return SubtitleTags(language, flavours)
    }

    /**
     * Exact names are compared after lowercasing, while the NAS and recycle markers match anywhere
     * in the name.
     */
    fun isJunkFolder(name: String): Boolean {
        val n = name.lowercase()
        return n.startsWith(".") ||
            n in setOf(
                "extras", "extra", "samples", "sample", "featurettes",
                "behind the scenes", "trailers", "lost+found"
            ) ||
            n.contains("splitframes") ||
            "@eadir" in n ||
            "\$recycle" in n ||
            n.startsWith("remove op-ed")
    }

    /**
     * "sample" matches anywhere in the lowercased name, not just as a whole word.
     */
    fun isJunkFile(name: String): Boolean {
        val n = name.lowercase()
        return n.startsWith(".") || n.contains("sample") ||
            n.startsWith("videoconfiguration_")
    }

    /**
     * Returns "" for names without a dot, and only the last part for "a.tar.gz".
     */
    fun extension(name: String): String =
        name.substringAfterLast('.', "").lowercase()
}
