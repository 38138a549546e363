/*
 * Guesses what kind of library a chosen folder holds and records the counts on the owning state.
 * All three scanners work on a single walk of the folder, and the counts of video files decide
 * between series and films. Failures are reported and flagged instead of thrown.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.local.BookScanner
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.MovieScanner
import com.jalnonia.local.NameParser
import com.jalnonia.local.SeriesScanner

internal class ChooseFolderScan(
    private val chosen: AddContentState.Chosen,
    private val owner: AddContentState,
) : () -> Unit {
    override fun invoke() {
        try {
            val all = chosen.fs().walk(3)
            // Series with no episodes are dropped so they cannot tip the choice toward SERIES.
            val series = SeriesScanner.scan(all).filter { it.episodes.isNotEmpty() }
            val films = MovieScanner.scan(all)
            val books = BookScanner.scan(all)
            val videos = all.filter { !it.isDirectory && NameParser.VIDEO_EXT.contains(NameParser.extension(it.path)) }
            val looksLikeSeries = videos.count {
                NameParser.parseEpisode(it.path.substringAfterLast('/')) != null
            }
            val kind = when {
                books.isNotEmpty() && videos.isEmpty() -> LibraryDb.Kind.BOOKS
                // Doubling avoids division: with 10 videos, 5 episode-named files give 10 >= 10
                // and pick SERIES, while 4 give 8 and fall to MOVIES when films exist.
                series.isNotEmpty() && looksLikeSeries * 2 >= videos.size -> LibraryDb.Kind.SERIES
                films.isNotEmpty() -> LibraryDb.Kind.MOVIES
                else -> LibraryDb.Kind.SERIES
            }
            owner.found = AddContentState.Found(
                series.size, series.sumOf { it.episodes.size },
                films.size, books.size, kind,
            )
        } catch (e: Exception) {
            Diag.report("add:look", e, chosen.label)
            // rev is bumped below on success and failure alike, so watchers always see the look
            // finish.
            owner.lookFailed = true
        }
        owner.rev += 1
    }
}
