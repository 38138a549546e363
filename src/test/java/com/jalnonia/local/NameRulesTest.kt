/*
 * Unit tests, without Robolectric, for the parsing every scan rests on: NameParser for episode
 * markers, subtitle tags and folder names, SeriesScanner and MovieScanner for grouping a flat list
 * of paths, and Xtream for portal names, URLs and JSON. Entries are plain path strings with a
 * folder flag, so only lookSuggestsTheKind reads the disk.
 */
package com.jalnonia.local

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import com.jalnonia.v2.AddContentState
import com.jalnonia.v2.ChooseFolderScan
import java.io.File

/** The naming rules every scan rests on: episodes, subtitles, titles and years, IPTV names. */
class NameRulesTest {
    @Test fun episodeMarkers() {
        // Returns season, first episode and end episode as one list, or null when no marker is
        // found.
        val p = { n: String -> NameParser.parseEpisode(n)?.let { listOf(it.season, it.episode, it.episodeEnd) } }
        assertEquals(listOf(1, 2, null), p("Show.S01E02.1080p.WEB-DL.mkv"))
        assertEquals(listOf(2, 3, 4), p("Show S02E03-E04.mkv"))
        assertEquals(listOf(1, 12, null), p("Show 1x12.mp4"))
        // A bare number after a dash counts as the episode, with no season.
        assertEquals(listOf(null, 5, null), p("[Group] Show - 05 [1080p].mkv"))
        assertEquals(listOf(null, 7, null), p("番組 第7話.mp4"))
        assertNull(p("Spirited Away (2001).mp4"))
        assertEquals("Pilot", NameParser.parseEpisode("Show S01E01 - Pilot.mkv")?.title)
    }

    @Test fun subtitleTagsAndFolders() {
        // jpn normalises to ja and forced is kept as a tag; the second argument is the name the
        // subtitle is matched against.
        assertEquals(NameParser.SubtitleTags("ja", setOf("forced")), NameParser.subtitleTags("Show S01E01.jpn.forced.srt", "Show S01E01"))
        assertEquals("en", NameParser.subtitleTags("Show S01E01.english.srt", null).language)
        assertEquals(NameParser.SeriesName("Inception", 2010, mapOf("tmdb" to "27205")),
            NameParser.seriesFromFolder("Inception (2010) {tmdb-27205}"))
        assertEquals(1, NameParser.seasonFromFolder("Season 1"))
        assertEquals(true, NameParser.isJunkFolder("@eaDir"))
    }

    @Test fun scannersGroupSeriesAndFilms() {
        // A path with no dot is treated as a folder.
        val e = { p: String -> SeriesScanner.Entry(p, !p.contains('.')) }
        val tree = listOf("Show", "Show/Season 1", "Show/Season 1/Show S01E01.mkv", "Show/Season 1/Show S01E01.ja.srt",
            "Show/Season 1/Show S01E02.mkv").map(e)
        val s = SeriesScanner.scan(tree).single()
        assertEquals(listOf(1, 2), s.episodes.map { it.episode })
        assertEquals("ja", s.episodes[0].subtitles.single().language)
        val films = MovieScanner.scan(listOf("Spirited Away (2001)", "Spirited Away (2001)/Spirited Away (2001).mp4").map(e))
        assertEquals("Spirited Away" to 2001, films.single().title to films.single().year)
    }

    @Test fun subtitlesGoToTheirOwnEpisodeAndFilm() {
        val e = { p: String -> SeriesScanner.Entry(p, false) }
        // The name Show - 1 is a prefix of Show - 10, so each subtitle must match its own number
        // exactly.
        val eps = SeriesScanner.scan(listOf("Show - 1.mkv", "Show - 10.mkv", "Show - 1.ja.srt", "Show - 10.ja.srt").map { e("Show/$it") })
            .single().episodes
        assertEquals(listOf(listOf("Show/Show - 1.ja.srt"), listOf("Show/Show - 10.ja.srt")), eps.map { ep -> ep.subtitles.map { it.path } })
        // A film in parts at the top, beside another film: its subtitle, named without the part, is its own.
        val alien = MovieScanner.scan(listOf("Alien.cd1.mkv", "Alien.cd2.mkv", "Alien.ja.srt", "Heat.mkv").map(e)).first { it.title == "Alien" }
        // The cd1 and cd2 parts become one film with a single episode entry, which carries the
        // subtitle.
        assertEquals(listOf("Alien.ja.srt" to true), alien.episodes.single().subtitles.map { it.path to it.byName })
    }

    @Test fun lookSuggestsTheKind() {
        val kinds = listOf("Series", "Films", "Books").map { sub ->
            val owner = AddContentState()
            val dir = File("stubs/server-data/folder/$sub")
            // The scan runs synchronously through invoke and writes its result into owner.found;
            // the second lambda would fail the test if called.
            ChooseFolderScan(AddContentState.Chosen(sub, "", { FileFs(dir) }, { error("unused") }), owner).invoke()
            owner.found!!.suggested
        }
        assertEquals(listOf(LibraryDb.Kind.SERIES, LibraryDb.Kind.MOVIES, LibraryDb.Kind.BOOKS), kinds)
    }

    @Test fun episodeHashesDiffer() {
        assertEquals(12, LocalMedia.hashFor("a").length)
        assertNotEquals(LocalMedia.hashFor("a"), LocalMedia.hashFor("b"))
        // joinPath trims leading and trailing slashes from each part before joining them.
        assertEquals("a/b/c", LocalMedia.joinPath("/a/", "/b/c/"))
    }

    @Test fun xtreamNames() {
        // The prefix, the year and the quality tag are stripped from the title, and the year is
        // returned beside it.
        assertEquals("Mori no Tabi" to 2019, Xtream.cleanTitle("JP - Mori no Tabi (2019) [FHD]"))
        assertEquals("Hajimari", Xtream.episodeTitle("Neko no Hibi - S01E01 - Hajimari", "Neko no Hibi (2020)"))
        assertEquals("http://h:8080", Xtream.normaliseHost("h:8080/"))
        assertEquals("http://h/movie/u/p/7.mp4", Xtream.movieUrl("http://h", "u", "p", 7, ""))
        val info = Xtream.vodInfo("""{"info":{"tmdb_id":"42","duration":"01:02:03"}}""")!!
        // 01:02:03 is 3600 + 120 + 3 = 3723 seconds, and the string tmdb_id parses to 42.
        assertEquals(42 to 3723, info.tmdbId to info.durationSec)
        // episodes is keyed by season; each entry's string id becomes the integer 9.
        assertEquals(listOf(9), Xtream.episodes("""{"episodes":{"1":[{"id":"9","episode_num":1}]}}""").map { it.id })
    }
}
