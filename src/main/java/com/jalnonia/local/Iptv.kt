package com.jalnonia.local

import android.content.Context
import com.jalnonia.BuildConfig
import com.jalnonia.Diag
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * An IPTV *account* (a host plus user and password), and the drill-down that turns it into rows.
 *
 * An account is three strings, and each category's titles are read from the portal per category.
 */
object Iptv {
    const val MOVIES_ID: String = "iptv|movies"
    const val SERIES_ID: String = "iptv|series"

    /**
     * The source type an account carries, also the id the legacy whole-catalogue source was stored
     * under, which is why [load] checks both.
     */
    const val SOURCE_TYPE = "iptv"

    /** The User-Agent sent with every portal request. */
    const val USER_AGENT = "VLC/3.0.20"

    /** Connects give up after 20 seconds, reads after 90. */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** A portal host with its user and password. */
    data class Account(val host: String, val user: String, val pass: String)

    class Failure(message: String) : Exception(message)

    /** Whether the source row carries an IPTV account. */
    fun isIptvSource(source: LibraryDb.Source): Boolean = source.type == SOURCE_TYPE

    fun sources(db: LibraryDb): List<LibraryDb.Source> = db.sources().filter { isIptvSource(it) }

    fun account(db: LibraryDb): Account? {
        // save writes the same account to both the film and series rows, so either row yields it.
        val source = sources(db).firstOrNull() ?: return null
        return Account(source.host, source.user.orEmpty(), source.password.orEmpty())
    }

    private fun get(url: String): String {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Failure("the portal answered HTTP ${response.code}")
            // A response with no body reads as an empty string.
            response.body?.string().orEmpty()
        }
    }

    /**
     * Prove the account works before it is kept, and read back its state.
     *
     * This is a real request against the real portal: a host that does not answer, a password it
     * refuses, and an account the provider has expired each fail here.
     *
     * @throws Failure whatever went wrong, in words somebody can read
     */
    fun check(acc: Account): Xtream.Account {
        val body = try {
            get(Xtream.api(acc.host, acc.user, acc.pass))
        } catch (failure: Failure) {
            // Failure is itself an Exception, so this catch must stay above the general one;
            // otherwise a portal's HTTP status message would be wrapped again as "could not
            // reach".
            throw failure
        } catch (failure: Exception) {
            // Some exceptions carry no message, so the class name stands in, e.g. "could not reach
            // host: SocketTimeoutException".
            throw Failure("could not reach ${acc.host}: ${failure.message ?: failure.javaClass.simpleName}")
        }
        val account = Xtream.account(body)
            ?: throw Failure("the portal did not accept this user and password")
        if (!account.active) {
            // An empty status reads as "not active".
            throw Failure("the account is ${account.status.ifEmpty { "not active" }}")
        }
        return account
    }

    /** The two category lists, films then series, read live from the portal. */
    fun categories(acc: Account): Pair<List<Xtream.Category>, List<Xtream.Category>> {
        val movies = Xtream.categories(
            get(Xtream.api(acc.host, acc.user, acc.pass, "get_vod_categories"))
        )
        val series = Xtream.categories(
            get(Xtream.api(acc.host, acc.user, acc.pass, "get_series_categories"))
        )
        return movies to series
    }

    /**
     * Save the account and its two category lists, and hand back the two sources to scan.
     *
     * Replacing the account with a different one drops the old account's episode rows
     * [LibraryDb.dropEpisodes].
     */
    fun save(
        db: LibraryDb,
        acc: Account,
        movies: List<Xtream.Category>,
        series: List<Xtream.Category>,
    ): List<LibraryDb.Source> {
        // Must be read before the addSource calls below, which overwrite the rows with the new
        // account; read afterwards it would always equal acc.
        val previous = account(db)
        val sources = listOf(
            MOVIES_ID to LibraryDb.Kind.MOVIES,
            SERIES_ID to LibraryDb.Kind.SERIES,
        ).map { (id, kind) ->
            LibraryDb.Source(
                id = id, kind = kind, type = SOURCE_TYPE,
                host = acc.host, share = "", path = "",
                user = acc.user, password = acc.pass, label = "IPTV",
            )
        }
        sources.forEach(db::addSource)
        // Account is a data class, so a change to any of host, user or password counts as a
        // different account.
        if (previous != null && previous != acc) db.dropEpisodes(SERIES_ID)
        db.setIptvCategories(MOVIES_ID, movies.map { LibraryDb.IptvCategory(it.id, it.name) })
        db.setIptvCategories(SERIES_ID, series.map { LibraryDb.IptvCategory(it.id, it.name) })
        Diag.crumb("iptv", "account saved: ${movies.size} film categories, ${series.size} series categories")
        return sources
    }

    /**
     * Fill one source's titles for each of its categories, from the portal.
     *
     * A film is one row and its own episode. A series is one row with none; its seasons are fetched
     * when somebody opens it ([ensureEpisodes]).
     *
     * @return how many titles all the categories hold together
     */
    fun refresh(db: LibraryDb, source: LibraryDb.Source, onProgress: (String) -> Unit): Int {
        val acc = Account(source.host, source.user.orEmpty(), source.pass())
        val cats = db.iptvCategories(source.id)
        var total = 0
        for ((i, category) in cats.withIndex()) {
            // The counter is one-based, e.g. "Drama (3/12)" for the third of twelve categories.
            onProgress("${category.name} (${i + 1}/${cats.size})")
            val rows = if (source.kind == LibraryDb.Kind.MOVIES) {
                Xtream.vods(get(Xtream.api(acc.host, acc.user, acc.pass, "get_vod_streams", "category_id" to category.id)))
                    .map { vod ->
                        val (title, year) = Xtream.cleanTitle(vod.name)
                        // A film is stored as one row with a single episode: with stream 77 the
                        // row is "iptv-77" and its episode is "iptv-77-1", season 1, number 1.
                        val id = movieId(vod.streamId)
                        LibraryDb.IptvRow(
                            seriesId = id, title = title, year = year,
                            poster = vod.icon, backdrop = "", synopsis = "", added = vod.added,
                            episode = LibraryDb.Episode(
                                id = "$id-1", seriesId = id, season = 1, episode = 1, airDate = null, title = title,
                                path = Xtream.movieUrl(acc.host, acc.user, acc.pass, vod.streamId, vod.ext),
                                episodeEnd = null,
                            ),
                        )
                    }
            } else {
                Xtream.series(get(Xtream.api(acc.host, acc.user, acc.pass, "get_series", "category_id" to category.id)))
                    .map { show ->
                        val (title, year) = Xtream.cleanTitle(show.name)
                        LibraryDb.IptvRow(
                            seriesId = seriesRowId(show.seriesId), title = title,
                            year = if (year > 0) year else show.year,
                            poster = show.cover, backdrop = show.backdrop, synopsis = show.plot,
                            added = show.lastModified, episode = null,
                        )
                    }
            }
            // Titles are stored one category at a time, so a failure partway leaves the earlier
            // categories' rows written.
            db.storeIptvTitles(source.id, category.id, rows)
            total += rows.size
        }
        Diag.crumb("iptv", "${source.id}: $total titles in ${cats.size} categories")
        return total
    }

    /**
     * The seasons of one portal series, fetched from the portal. A film is one episode, so it has none.
     *
     * When the portal cannot be read, the episodes already kept in [db] are used instead of an error;
     * when none are kept, the error is thrown.
     *
     * @return true when there are episodes to play, from here or from the database
     */
    fun ensureEpisodes(db: LibraryDb, seriesRowId: String): Boolean {
        // Ids that are not portal series return false here, before the try, so they never reach
        // the portal or the stored-episode fallback.
        seriesPortalId(seriesRowId) ?: return false
        return try {
            fetchEpisodes(db, seriesRowId)
        } catch (failure: Exception) {
            // A failed fetch only falls back when episodes are already stored; a first open with
            // no connection still throws.
            if (db.episodes(seriesRowId).isNotEmpty()) {
                Diag.crumb("iptv", "$seriesRowId: portal unreachable (${failure.message}), using the episodes kept")
                true
            } else {
                throw failure
            }
        }
    }

    private fun fetchEpisodes(db: LibraryDb, seriesRowId: String): Boolean {
        val seriesId = seriesPortalId(seriesRowId) ?: return false
        val source = db.sources().firstOrNull { it.id == SERIES_ID } ?: return false
        val acc = Account(source.host, source.user.orEmpty(), source.pass())
        val info = Xtream.episodes(get(Xtream.api(acc.host, acc.user, acc.pass, "get_series_info", "series_id" to seriesId.toString())))
        // The show's title, handed to episodeTitle with each episode's own title.
        val show = db.series(source.id).firstOrNull { it.id == seriesRowId }?.title.orEmpty()
        val episodes = info.map { episode ->
            LibraryDb.Episode(
                id = "iptv-e${episode.id}",
                seriesId = seriesRowId,
                season = episode.season.coerceAtLeast(1),
                episode = episode.episode,
                airDate = null,
                title = Xtream.episodeTitle(episode.title, show).ifEmpty { null },
                path = Xtream.episodeUrl(acc.host, acc.user, acc.pass, episode.id, episode.ext),
                episodeEnd = null,
            )
        }
        db.storeIptvEpisodes(seriesRowId, episodes)
        // Runs only after the new episodes are stored.
        LibraryScanner.load(db, source)
        Diag.crumb("iptv", "$seriesRowId: ${info.size} episodes")
        return true
    }

    /** A film's details, fetched from the portal once and then kept. */
    fun ensureDetails(db: LibraryDb, seriesRowId: String) {
        val streamId = moviePortalId(seriesRowId) ?: return
        // Once the details are marked fetched, later calls return here without a request.
        if (db.iptvDetailsFetched(seriesRowId)) return
        val source = db.sources().firstOrNull { it.id == MOVIES_ID } ?: return
        val info = Xtream.vodInfo(
            get(Xtream.api(source.host, source.user.orEmpty(), source.pass(), "get_vod_info", "vod_id" to streamId.toString()))
        ) ?: return
        // The original name is kept only when it holds kana or CJK ideographs.
        val original = info.originalName.takeIf {
            it.any { c -> c in '\u3040'..'\u30ff' || c in '\u4e00'..'\u9fff' }
        }.orEmpty()
        db.setIptvDetails(
            seriesId = seriesRowId,
            titleJa = original,
            synopsis = info.plot,
            backdrop = info.backdrop,
            tmdbId = info.tmdbId,
            runtimeMin = info.durationSec / 60,
        )
    }

    /** A movie's id in db. */
    fun movieId(streamId: Int): String = "iptv-$streamId"

    /** A series' id in db. */
    fun seriesRowId(seriesId: Int): String = "iptv-s$seriesId"

    /** The portal's vod_id behind a movie db id, or null if it is not one of ours. */
    fun moviePortalId(seriesRowId: String): Int? {
        // A series id never passes as a film: "iptv-s12" loses "iptv-" to leave "s12", which
        // toIntOrNull turns into null.
        val id = seriesRowId.removePrefix("local:").takeIf { it.startsWith("iptv-") } ?: return null
        return id.removePrefix("iptv-").toIntOrNull()
    }

    /** The portal's series_id behind a series db id, or null if it is not one of ours. */
    fun seriesPortalId(seriesRowId: String): Int? {
        // A "local:" prefix is dropped first, so "local:iptv-s42" and "iptv-s42" both give 42.
        val id = seriesRowId.removePrefix("local:").takeIf { it.startsWith("iptv-s") } ?: return null
        return id.removePrefix("iptv-s").toIntOrNull()
    }

    private fun LibraryDb.Source.pass(): String = password ?: ""

    // -----------------------------------------------------------------------------------------
    // The account that came with this build, seeded at first run when no account is kept.
    // An empty value seeds nothing, and so does a placeholder left in BuildConfig.
    private val buildHost: String
        get() = real(BuildConfig.IPTV_HOST)
    private val buildUser: String
        get() = real(BuildConfig.IPTV_USER)
    private val buildPass: String
        get() = real(BuildConfig.IPTV_PASS)

    private fun real(v: String): String =
        if (v.contains("PLACEHOLDER") || v.startsWith("YOUR_") ||
            v.substringAfter("://").substringBefore('/').substringBefore(':').endsWith(".example")) "" else v

    /**
     * One-time seeding. The build's account is saved only when no account is kept yet, so an account
     * somebody typed is never replaced.
     */
    fun load(ctx: Context, db: LibraryDb) {
        // A source left by the bundled-catalogue build becomes an account with no categories.
        val legacy = db.sources().firstOrNull { it.id == "iptv" && isIptvSource(it) }
        // The legacy row's id is "iptv", the same as SOURCE_TYPE. It is removed first so that
        // account() no longer finds it once the new rows are written.
        if (legacy != null) {
            db.removeSource("iptv")
            save(
                db,
                Account(legacy.host, legacy.user.orEmpty(), legacy.pass()),
                emptyList(),
                emptyList(),
            )
            Diag.crumb("iptv", "the bundled-catalogue source became an account with no category yet")
        }

        // Any kept account, including one just migrated above, stops the build account from being
        // seeded.
        if (account(db) != null) return
        if (buildHost.isEmpty() || buildUser.isEmpty() || buildPass.isEmpty()) return
        // The build host is normalised before it is saved.
        save(db, Account(Xtream.normaliseHost(buildHost), buildUser, buildPass), emptyList(), emptyList())
        Diag.crumb("iptv", "seeded the IPTV account from this build")
    }
}
