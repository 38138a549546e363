/*
 * Builds a movie's screen data on a worker thread and switches screens from the update loop once
 * it is ready. init sets app.loading and starts load, which reads the on-device Library for local
 * ids, or fetches the header and first season from the API in parallel and decodes the images. The
 * worker fills page and then sets ready. update takes ready once and opens the player (autoplay
 * with a film) or the movie page. cleanup clears the loading flag.
 */
package com.jalnonia.v2

import android.graphics.BitmapFactory
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.OrosApi
import com.jalnonia.local.IptvCovers
import com.jalnonia.local.Library
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Loading screen for a movie: fetches the page header and first season, then
 * hands off to the movie page or, with autoplay, straight to the player.
 */
class MovieLoadingState(
    private val item: OrosApi.LibraryItem,
    private val autoplay: Boolean = false,
    private val fromStart: Boolean = false,
) : GameState {

    /**
     * Written by the worker before ready, so update can read it as soon as it sees ready set.
     */
    @Volatile private var page: MoviePage? = null
    /**
     * Set last in both load paths, so the volatile write makes page visible first.
     */
    @Volatile private var ready = false

    override fun init(app: App) {
        app.loading = true
        thread {
            // A failure is reported with a toast and ready stays false, so the screen stays until
            // BACK.
            try { load(app) } catch (e: Exception) { Diag.report("movie:load", e, toast = "Couldn't load movie") }
        }
    }

    /** Local library movie: everything comes from the on-device store. */
    private fun loadLocal(app: App) {
        val d = app.density
        // IPTV movies get their details (metadata, poster, backdrop) ensured first.
        if (Library.isIptv(item.id)) {
            try { Library.ensureIptvDetails(item.id) } catch (e: Exception) { Diag.report("movie:iptv-details", e, item.id) }
        }
        val film = try { Library.season(item.id, 1).episodes.firstOrNull() } catch (e: Exception) { Diag.report("movie:local-season", e, item.id); null }
        val meta = Library.movieMeta(item.id)
        // If a banner is cached, it becomes the backdrop and the plain cover becomes the poster.
        // Otherwise the plain cover is the backdrop and there is no poster.
        val banner = if (meta != null) IptvCovers.cached(item.id + "-banner") else null
        val backdrop = banner ?: (if (meta != null) IptvCovers.cached(item.id) else null)
        val cover = if (banner != null) IptvCovers.cached(item.id) else null
        if (meta != null) IptvCovers.prefetch(item.id + "-banner", meta.backdrop)
        // Japanese falls back to English. An empty result becomes null, so the item's own synopsis
        // is used.
        val synopsis = (if (meta != null) {
            (if (Lang.current == "ja") meta.synopsisJa.ifEmpty { meta.synopsisEn } else meta.synopsisEn)
                ?.ifEmpty { null }
        } else null) ?: item.synopsis()
        // Use the item's Japanese title when the store has it.
        val jaTitle = meta?.titleJa ?: ""
        // Copied only when the store has a non-empty title, so the item's existing titleJa is not
        // blanked.
        val li = if (jaTitle.isNotEmpty()) item.copy(titleJa = jaTitle) else item
        page = MoviePage(
            li, li.title(), synopsis, film, backdrop, cover,
            28f * d, 14f * d, 16f * d, d)
        ready = true
    }

    private fun load(app: App) {
        if (Library.isLocal(item.id)) { loadLocal(app); return }
        val api = app.api ?: return
        val d = app.density
        val lang = Lang.current

        var header: OrosApi.PageHeader? = null
        var season: OrosApi.SeasonData? = null
        // Both fetches run at once. join makes their writes to header and season visible before
        // they are read below.
        val t1 = Thread { header = api.fetchPageHeader(item.id, 1) }
        t1.start()
        val t2 = Thread { season = api.fetchSeason(item.id, 1) }
        t2.start()
        t1.join(); t2.join()

        // With no header, nothing is built and ready is never set.
        val hdr = header ?: return
        val meta = JSONObject(hdr.metadataJson)
        val locales = meta.optJSONObject("locales")
        val loc = locales?.optJSONObject(lang)
        // The locale's title is used if it is non-empty, else titleEn.
        val title = loc?.optString("title", "")?.takeIf { it.isNotEmpty() }
            ?: meta.optString("titleEn", "")
        // Localized synopsis: the current language if it is ja or fr, else English.
        val synLang = if (lang == "ja" || lang == "fr") lang else "en"
        var synopsis = ""
        // Synopsis stays empty when that locale has none. There is no further fallback.
        locales?.optJSONObject(synLang)?.optString("synopsis", "")?.let { synopsis = it }

        val bannerJpg = hdr.bannerJpeg; val coverJpg = hdr.coverJpeg
        // The banner is decoded only when bannerW is positive. Otherwise the cover becomes the
        // backdrop.
        val backdrop = if (bannerJpg != null && hdr.bannerW > 0)
            BitmapFactory.decodeByteArray(bannerJpg, 0, bannerJpg.size) else null
        val bgBmp = backdrop
            ?: (if (coverJpg != null) BitmapFactory.decodeByteArray(coverJpg, 0, coverJpg.size) else null)
        // The poster is shown only alongside a usable banner, as in the local path.
        val cover = if (bannerJpg != null && hdr.bannerW > 0 && coverJpg != null)
            BitmapFactory.decodeByteArray(coverJpg, 0, coverJpg.size) else null

        val film = season?.episodes?.firstOrNull()

        page = MoviePage(
            item = item, title = title, synopsis = synopsis, film = film,
            coverBmp = bgBmp, posterBmp = cover,
            titleSize = 28f * d, bodySize = 14f * d, btnSize = 16f * d,
            density = d)
        ready = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        if (ready) {
            // Cleared first so the screen replacement happens only once.
            ready = false
            val p = page
            if (p != null) {
                val film = p.film
                // Autoplay without a film falls through to the movie page.
                if (autoplay && film != null) {
                    app.replace(Screen.PLAYER, PlayerLoadingState(item, film, fromStart))
                } else {
                    app.replace(Screen.MOVIE, MovieDisplayState(p))
                }
            }
        }
        // BACK is honoured while loading is still in progress.
        for (a in actions) {
            if (a == Action.BACK) app.goBack()
        }
    }

    override fun draw(app: App, rc: RC) {
        rc.bg()
    }

    override fun cleanup(app: App) {
        app.loading = false
    }
}
