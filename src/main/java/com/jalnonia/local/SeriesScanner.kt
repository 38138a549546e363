package com.jalnonia.local

/** Groups recognised series folders into [Series], parsing episode markers out of
 *  file names and attaching subtitles. */
object SeriesScanner {

    data class Series(
        val folder: String,
        val title: String,
        val year: Int?,
        val episodes: List<Episode>,
        val unparsed: List<String>,                 // videos with no recognisable marker
        val orphanSubtitles: List<String>,          // subs no episode claimed
    )

    data class Episode(
        val path: String,
        val season: Int,
        val episode: Int,
        val title: String?,
        val subtitles: List<Subtitle>,
        val episodeEnd: Int? = null,                // last episode of a multi-episode file
        val airDate: String? = null,
    )

    data class Subtitle(
        val path: String,
        val language: String?,
        val flavours: Set<String>,
        /** True when matched to the episode by basename (`<video>.lang.ext`);
         *  false when matched by shared episode/season marker. */
        val byName: Boolean,
    )

    /** A file path plus whether it is a directory. */
    data class Entry(val path: String, val isDirectory: Boolean)

    fun scan(entries: List<Entry>): List<Series> {
        val byTop = entries.groupBy { it.path.substringBefore('/') }
        val out = ArrayList<Series>()
        for ((top, items) in byTop) {
            if (NameParser.isJunkFolder(top)) continue
            // A series is a top-level folder: either an explicit directory entry
            // or a prefix that some path nests under.
            val looksSeries = items.any { it.isDirectory && it.path == top } ||
                items.any { it.path.contains('/') }
            if (!looksSeries) continue
            // Drops the series folder's own directory entry.
            val inner = items.filter { it.path != top }
            scanSeries(top, inner)?.let { out.add(it) }
        }
        /**
         * Lowercasing makes the title order case-insensitive.
         */
        return out.sortedBy { it.title.lowercase() }
    }

    private fun scanSeries(folder: String, items: List<Entry>): Series? {
        val named = NameParser.seriesFromFolder(folder)
        val title = named.title
        val year = named.year

        // video path paired with the season hinted by its season folder
        val videos = ArrayList<Pair<String, Int?>>()
        val subs = ArrayList<String>()

        for (e in items) {
            if (e.isDirectory) continue
            // Strip the unit folder; anything nested deeper must still be junk-free.
            val rel = e.path.removePrefix("$folder/")
            val segs = rel.split('/')
            // Only files directly in the series folder or one folder below are considered.
            if (segs.size > 2) continue   // too deep
            val inSeasonFolder = segs.size == 2
            val seasonFolder = if (inSeasonFolder) segs[0] else null
            // seasonFolder is non-null whenever inSeasonFolder holds.
            if (inSeasonFolder && NameParser.isJunkFolder(seasonFolder!!)) continue
            val base = segs.last()
            if (NameParser.isJunkFile(base)) continue
            val ext = NameParser.extension(base)
            when {
                ext in NameParser.VIDEO_EXT ->
                    videos.add(e.path to seasonFolder?.let { NameParser.seasonFromFolder(it) })
                ext in NameParser.SUBTITLE_EXT -> subs.add(e.path)
            }
        }
        if (videos.isEmpty()) return null

        data class Parsed(
            val path: String,
            val season: Int,
            val episode: Int,
            val title: String?,
            val episodeEnd: Int? = null,
            val airDate: String? = null,
        )
        val parsed = ArrayList<Parsed>()
        val unparsed = ArrayList<String>()
        for ((path, hint) in videos) {
            val ep = NameParser.parseEpisode(path.substringAfterLast('/'), hint)
            if (ep == null) {
                unparsed.add(path)
                continue
            }
            /**
             * Season falls back from the name, to the season folder's hint, to 1.
             */
            parsed.add(
                Parsed(
                    path,
                    ep.season ?: hint ?: 1,
                    ep.episode,
                    ep.title,
                    ep.episodeEnd,
                    ep.airDate,
                )
            )
        }
        // No video carried a marker: number them in name order as season 1.
        if (parsed.isEmpty() && unparsed.isNotEmpty()) {
            // Sorting is by plain string order, so "10.mkv" comes before "2.mkv" and becomes
            // episode 1.
            unparsed.sorted().forEachIndexed { i, p ->
                parsed.add(Parsed(p, 1, i + 1, null))
            }
            unparsed.clear()
        }

        val remaining = subs.toMutableList()
        val attached = HashMap<String, MutableList<Subtitle>>()
        // First pass: subtitles beside the video whose name starts with its basename.
        for (p in parsed) {
            val base = p.path.substringAfterLast('/').substringBeforeLast('.')
            val dir = p.path.substringBeforeLast('/', "")
            // Only the last extension is dropped, so base "Show.S01E01" matches
            // "Show.S01E01.en.srt" in the same folder; a longer name sharing that prefix matches
            // too, unless a digit follows it ("Show 1" does not take "Show 10.srt").
            val matched = remaining.filter {
                it.substringBeforeLast('/', "") == dir &&
                    it.substringAfterLast('/').substringBeforeLast('.').let { n ->
                        n.startsWith(base) && n.getOrNull(base.length)?.isDigit() != true
                    }
            }
            for (s in matched) {
                val tags = NameParser.subtitleTags(s.substringAfterLast('/'), base)
                attached.getOrPut(p.path) { ArrayList() }
                    .add(Subtitle(s, tags.language, tags.flavours, true))
            }
            // Claimed subtitles leave the pool, so each attaches to at most one episode: the first
            // in discovery order that matches.
            remaining.removeAll(matched)
        }
        // Second pass: leftover subtitles beside the video carrying the same episode marker.
        for (p in parsed) {
            val dir = p.path.substringBeforeLast('/', "")
            val matched = remaining.filter { s ->
                s.substringBeforeLast('/', "") == dir &&
                    NameParser.parseEpisode(s.substringAfterLast('/'))?.let {
                        // A subtitle with no season in its marker matches that episode number in
                        // any season.
                        it.episode == p.episode && (it.season == null || it.season == p.season)
                    } == true
            }
            for (s in matched) {
                // No basename is passed here because these subtitles were not matched by name.
                val tags = NameParser.subtitleTags(s.substringAfterLast('/'), null)
                attached.getOrPut(p.path) { ArrayList() }
                    .add(Subtitle(s, tags.language, tags.flavours, false))
            }
            remaining.removeAll(matched)
        }

        return Series(
            folder = folder,
            title = title,
            year = year,
            episodes = parsed
                .sortedWith(compareBy({ it.season }, { it.episode }, { it.path }))
                .map {
                    Episode(it.path, it.season, it.episode, it.title,
                        subtitles = attached[it.path] ?: emptyList(),
                        episodeEnd = it.episodeEnd, airDate = it.airDate)
                },
            unparsed = unparsed,
            orphanSubtitles = remaining,
        )
    }
}
