/*
 * Runs the whole UI from the GL render thread. It holds a navigation stack of screen/state entries
 * and a per-frame loop that drains posted work, touches and key actions, then updates and draws
 * the top state. It also owns the scroll and gesture model, the server session and library data,
 * and the GL resources built when the surface appears. Other threads reach it only through post,
 * onTouch, actionQueue or the volatile fields. Each state gets init on becoming top and cleanup on
 * leaving it, always through guard.
 */
package com.jalnonia.v2

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.view.MotionEvent
import androidx.media3.exoplayer.ExoPlayer
import com.jalnonia.AnkiHelper
import com.jalnonia.Config
import com.jalnonia.CoverCache
import com.jalnonia.CoverStore
import com.jalnonia.CrashReports
import com.jalnonia.Diag
import com.jalnonia.DictInstall
import com.jalnonia.GlyphAtlas
import com.jalnonia.Jlpt
import com.jalnonia.JlptSync
import com.jalnonia.Lang
import com.jalnonia.News
import com.jalnonia.Offline
import com.jalnonia.OrosApi
import com.jalnonia.OrosLog
import com.jalnonia.QuadBatch
import com.jalnonia.ReadingLayer
import com.jalnonia.SettingsSync
import com.jalnonia.ShaderProgram
import com.jalnonia.TextureArray
import com.jalnonia.ThumbnailAtlas
import com.jalnonia.VideoBlit
import com.jalnonia.VideoSurface
import com.jalnonia.DictPacks
import com.jalnonia.local.Iptv
import com.jalnonia.local.Library
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

/**
 * The whole app on the GL thread: a stack of screens, the shared page scroll, focus and
 * gestures, the library data the screens read, and the GL resources behind [RC].
 * One per activity. Workers write the members marked @Volatile; lists are replaced whole.
 */
class App(val context: Context) {

    /** Library types of the generated JLPT and news cards. */
    val TYPE_JLPT = "jlpt"
    val TYPE_NEWS = "news"

    /**
     * Looked up on every use rather than cached. Each setter below writes through it with apply,
     * which saves asynchronously.
     */
    private val prefs get() = context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

    // ── environment ──────────────────────────────────────────────────────────
    /** Set while the UI is on an external display; overrides the phone's density. */
    @Volatile var displayDensity: Float? = null
    /**
     * Takes the external display's density when one is set, so layout follows the screen in use.
     */
    val density: Float get() = displayDensity ?: context.resources.displayMetrics.density

    /**
     * Counts as TV either in television UI mode or when the device declares leanback, so a device
     * reporting only one of the two still qualifies.
     */
    fun isTV(): Boolean {
        val ui = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /** A screen is loading: the frame overlay spins. */
    @Volatile var loading = false

    /** E-Ink palette (RC's `eink`), kept in prefs. */
    var eink: Boolean = false
        set(v) { field = v; prefs.edit().putBoolean("eink_mode", v).apply() }
    /** Console overlay (OrosLog), kept in prefs. */
    var console: Boolean = false
        set(v) { field = v; prefs.edit().putBoolean("console", v).apply() }

    // ── navigation ───────────────────────────────────────────────────────────
    sealed class Nav {
        object Settings : Nav()
        object AddContent : Nav()
        data class EditSource(val sourceId: String) : Nav()
        data class Series(val item: OrosApi.LibraryItem) : Nav()
        data class Movie(val item: OrosApi.LibraryItem, val autoplay: Boolean = false) : Nav()
        data class Book(val item: OrosApi.LibraryItem) : Nav()
        data class Player(val item: OrosApi.LibraryItem, val episode: OrosApi.Episode) : Nav()
        data class Reader(val item: OrosApi.LibraryItem, val chapter: Int, val offset: Int) : Nav()
        object Jlpt : Nav()
        data class JlptExam(val examId: String) : Nav()
        object News : Nav()
        data class NewsFeed(val sourceId: String, val name: String) : Nav()
        data class NewsArticle(val sourceId: String, val newsId: String, val title: String) : Nav()
        object Sources : Nav()
        object Downloads : Nav()
        object Dictionaries : Nav()
        object AnkiSetup : Nav()
        object AnkiTest : Nav()
        object GlyphTest : Nav()
        object Credits : Nav()
    }

    /**
     * Mutable so replace can swap the screen and state in place without changing the stack depth.
     */
    private class Entry(var screen: Screen, var state: GameState)
    private val stack = ArrayList<Entry>()

    /**
     * Reports HOME before anything is pushed. state, by contrast, throws on an empty stack, so it
     * must not be read before start.
     */
    val screen: Screen get() = stack.lastOrNull()?.screen ?: Screen.HOME
    val state: GameState get() = stack.last().state

    /** Called after each change of the top screen (MainActivity switches orientation by it). */
    var onScreenChanged: ((Screen) -> Unit)? = null
    /** BACK on Home with nothing below: leave the app. */
    var onExit: (() -> Unit)? = null

    /**
     * A pure mapping that builds a fresh state on each call. navigate creates the target first and
     * only then cleans up the current screen.
     */
    private fun target(nav: Nav): Pair<Screen, GameState> = when (nav) {
        Nav.Settings -> Screen.SETTINGS to SettingsState()
        Nav.AddContent -> Screen.ADD_CONTENT to AddContentState()
        is Nav.EditSource -> Screen.ADD_CONTENT to AddContentState(nav.sourceId)
        is Nav.Series -> Screen.SERIES to LocalSeriesState(nav.item)
        is Nav.Movie -> Screen.MOVIE to MovieLoadingState(nav.item, nav.autoplay)
        is Nav.Book -> Screen.BOOK to BookState(nav.item)
        is Nav.Player -> Screen.PLAYER to PlayerLoadingState(nav.item, nav.episode)
        is Nav.Reader -> Screen.READER to ReaderState(BookDoc(nav.item, nav.chapter, nav.offset))
        Nav.Jlpt -> Screen.JLPT to JlptState()
        is Nav.JlptExam -> Screen.JLPT_EXAM to JlptExamState(nav.examId)
        Nav.News -> Screen.NEWS to NewsState()
        is Nav.NewsFeed -> Screen.NEWS_FEED to NewsFeedState(nav.sourceId, nav.name)
        is Nav.NewsArticle -> Screen.NEWS_ARTICLE to ReaderState(NewsDoc(nav.sourceId, nav.newsId, nav.title))
        Nav.Sources -> Screen.SOURCES to SourcesState()
        Nav.Downloads -> Screen.DOWNLOADS to DownloadsState()
        Nav.Dictionaries -> Screen.DICTIONARIES to DictionariesState()
        Nav.AnkiSetup -> Screen.ANKI_SETUP to AnkiSetupState()
        // The two test screens have no Screen entry of their own; they sit under SETTINGS.
        Nav.AnkiTest -> Screen.SETTINGS to AnkiTestState()
        Nav.GlyphTest -> Screen.SETTINGS to GlyphTestState()
        Nav.Credits -> Screen.CREDITS to CreditsState()
    }

    fun navigate(nav: Nav) {
        val (s, st) = target(nav)
        // Only the covered top state is cleaned up. It stays on the stack and goBack re-inits it,
        // so states must handle init after cleanup.
        stack.lastOrNull()?.let { guard("cleanup") { it.state.cleanup(this) } }
        resetView()
        stack.add(Entry(s, st))
        guard("init") { st.init(this) }
        changed()
    }

    /** Swap the top entry; safe to call from inside the top state's init. */
    fun replace(screen: Screen, state: GameState) {
        // On an empty stack it just pushes and inits, so the stack still ends up with exactly one
        // entry.
        val top = stack.lastOrNull() ?: run { stack.add(Entry(screen, state)); guard("init") { state.init(this) }; changed(); return }
        val old = top.state
        guard("cleanup") { old.cleanup(this) }
        resetView()
        top.screen = screen; top.state = state
        guard("init") { state.init(this) }
        changed()
    }

    /** Pop the top; HOME is never popped. */
    fun goBack() {
        // With one entry left this does nothing; frame turns BACK on that entry into onExit
        // instead.
        if (stack.size <= 1) return
        val top = stack.removeAt(stack.size - 1)
        guard("cleanup") { top.state.cleanup(this) }
        resetView()
        // The uncovered state is re-initialised, balancing the cleanup it got when it was covered.
        guard("init") { stack.last().state.init(this) }
        changed()
    }

    /** Drop everything above HOME and show HOME afresh. Covered screens were cleaned up when covered. */
    fun resetToHome() {
        // Only the current top is cleaned up here; the entries below it were cleaned up when they
        // were covered. An empty stack gets a fresh HOME entry.
        stack.lastOrNull()?.let { guard("cleanup") { it.state.cleanup(this) } }
        while (stack.size > 1) stack.removeAt(stack.size - 1)
        if (stack.isEmpty()) stack.add(Entry(Screen.HOME, HomeState()))
        resetView()
        guard("init") { stack.last().state.init(this) }
        changed()
    }

    /**
     * Clears focus, pull offset, pending smooth scroll, fling and any gesture in progress, so none
     * of them carries over to the new top screen. scrollY itself is not reset here.
     */
    private fun resetView() {
        focusManager.reset()
        pullY = 0f; smoothTarget = Float.NaN; flingV = 0f
        gesture = G_NONE
    }

    /** Bumped on every change of the top screen. */
    private var navSerial = 0
    /**
     * Emptying lastFocusables stops the next frame from hit-testing the previous screen's nodes
     * before the new screen has drawn.
     */
    private fun changed() { navSerial++; lastFocusables = emptyList(); onScreenChanged?.invoke(screen) }

    fun openItem(item: OrosApi.LibraryItem) {
        when {
            Library.isBook(item) -> navigate(Nav.Book(item))
            // Generated cards carry their exam or source id behind a prefix, which is stripped
            // here: id "jlpt:X" opens exam "X".
            item.type == TYPE_JLPT -> navigate(Nav.JlptExam(item.id.removePrefix("jlpt:")))
            item.type == TYPE_NEWS -> navigate(Nav.NewsFeed(item.id.removePrefix("news:"), item.title))
            // Series and podcasts (local or server) list their episodes; movies open their page.
            !item.isMovie -> navigate(Nav.Series(item))
            else -> navigate(Nav.Movie(item))
        }
    }

    fun continueFrom(item: OrosApi.LibraryItem, e: OrosApi.ContinueEntry) {
        if (item.isMovie) { navigate(Nav.Movie(item, autoplay = true)); return }
        // Without a session nothing happens, and loading is never set.
        val api = api ?: return
        loading = true
        thread(name = "continue-open") {
            try {
                // The season is fetched off the GL thread, and navigation goes back through post
                // because the stack belongs to frame. loading is cleared in finally even when the
                // fetch throws.
                val ep = api.fetchSeason(item.id, e.season)?.episodes?.firstOrNull { it.episode == e.episode }
                post { if (ep != null) navigate(Nav.Player(item, ep)) else Diag.toast(Lang.s("not_available")) }
            } finally { loading = false }
        }
    }

    /**
     * A concurrent queue so any thread can post; only frame drains it.
     */
    private val posted = ConcurrentLinkedQueue<() -> Unit>()
    /** Run [fn] on the GL thread at the start of the next frame. */
    fun post(fn: () -> Unit) { posted.add(fn) }

    // ── scroll model ─────────────────────────────────────────────────────────
    var viewportH = 0f
    var scrollY = 0f
    var contentHeight = 0f
    /**
     * Zero when the content fits, so scrolling stops instead of going negative.
     */
    fun maxScrollY(): Float = max(0f, contentHeight - viewportH)
    private var smoothTarget = Float.NaN
    /**
     * The target is clamped now and again on each step, and any fling is cancelled so the two
     * motions don't fight.
     */
    fun smoothScrollTo(y: Float) { smoothTarget = y.coerceIn(0f, maxScrollY()); flingV = 0f }
    var pullY = 0f
    var onPullRelease: ((Float) -> Unit)? = null
    @Volatile var refreshing = false
    var spinnerTime = 0f
    var onHorizontalScroll: ((Float) -> Unit)? = null
    var onHorizontalFling: ((Float) -> Unit)? = null
    var touchDownY = 0f
        private set
    private var flingV = 0f

    // ── focus / input ────────────────────────────────────────────────────────
    val focusManager = FocusManager()
    val actionQueue: Queue<Action> = ConcurrentLinkedQueue()
    private val touchQueue = ConcurrentLinkedQueue<Touch>()
    /** Focusables declared by the last frame's draw. */
    @Volatile var lastFocusables: List<Focusable> = emptyList()
        private set

    /** Queue a touch; any thread. */
    fun onTouch(t: Touch) { touchQueue.add(t) }

    // ── platform hooks (MainActivity sets them) ──────────────────────────────
    var onMainThread: ((Runnable) -> Unit)? = null
    var onPromptText: ((String, String, String, Boolean, (String?) -> Unit) -> Unit)? = null
    var onPromptCredentials: ((String, String, (Pair<String, String>?) -> Unit) -> Unit)? = null
    var onPromptChoice: ((String, List<String>, Int, (Int?) -> Unit) -> Unit)? = null
    var onPromptMultiChoice: ((String, List<String>, List<Boolean>, (Set<Int>?) -> Unit) -> Unit)? = null
    var onOpenDocumentTree: (((Uri?) -> Unit) -> Unit)? = null
    var onRequestPermissions: ((Array<String>, (Boolean) -> Unit) -> Unit)? = null
    /**
     * Defaults to login below. done is called on the login worker thread.
     */
    var onServerLogin: ((String, String, (Boolean, String?) -> Unit) -> Unit)? = { user, password, done -> login(user, password, done) }
    /** The player panel reaches the orientation policy through this. */
    var orientation: OrientationController? = null

    // ── server / library data ────────────────────────────────────────────────
    @Volatile var api: OrosApi? = null
    @Volatile var library: List<OrosApi.LibraryItem> = emptyList()
    @Volatile var serverBooks: List<OrosApi.ServerBook> = emptyList()
    @Volatile var libraryRevision = 0
    @Volatile var libraryLoaded = false
    @Volatile var continueEntries: List<OrosApi.ContinueEntry> = emptyList()
    @Volatile var jlptExams: List<Jlpt.ExamMeta> = emptyList()
    @Volatile var newsIndex: News.Index? = null
    val coverStore = CoverStore(java.io.File(context.filesDir, "covers"))
    val coverMisses: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val coverCache = CoverCache()

    fun continueKey(e: OrosApi.ContinueEntry): String = "cw:${e.itemId}:${e.season}:${e.episode}"

    /**
     * Any failure reading the sources counts as no IPTV.
     */
    private fun hasIptv(): Boolean = try { Library.sources().any { Iptv.isIptvSource(it) } } catch (_: Exception) { false }

    fun refreshLibrary() {
        refreshing = true
        val a = api
        // The session is captured before the thread starts, so a logout during the refresh does
        // not change the api the task uses.
        thread(name = "library-refresh") { RefreshLibraryTask(hasIptv(), this, a)() }
    }

    /** Blocking; worker threads only. Replaces [continueEntries] and caches them for the next start. */
    fun refreshContinue(api: OrosApi) {
        // On failure the old entries and cache stay, and the revision is not bumped.
        val list = try { api.fetchContinue() } catch (e: Exception) { Diag.report("continue", e); return }
        continueEntries = list
        try {
            val arr = org.json.JSONArray()
            for (e in list) arr.put(org.json.JSONObject().put("itemId", e.itemId).put("hash", e.hash)
                .put("season", e.season).put("episode", e.episode).put("positionMs", e.positionMs)
                .put("durationMs", e.durationMs).put("updatedAt", e.updatedAt).put("resumed", e.resumed))
            continueCache.writeText(arr.toString())
        } catch (e: Exception) { Diag.report("continue:cache", e) }
        // Bumping the revision is how screens learn that data changed. It comes after the list is
        // written, so a reader that sees the new revision also sees the new list.
        libraryRevision++
    }

    private val continueCache get() = java.io.File(context.cacheDir, "continue.json")

    private fun loadContinueCache(): List<OrosApi.ContinueEntry> = try {
        val arr = org.json.JSONArray(continueCache.readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A missing season or episode defaults to 1, and the other numbers default to 0. A
            // missing file or any parse error gives an empty list.
            OrosApi.ContinueEntry(o.getString("itemId"), o.optString("hash"), o.optInt("season", 1),
                o.optInt("episode", 1), o.optLong("positionMs"), o.optLong("durationMs"),
                o.optLong("updatedAt"), o.optBoolean("resumed"))
        }
    } catch (_: Exception) { emptyList() }

    /**
     * Worker thread only. The library loads first, then libraryLoaded is set, then JLPT and news
     * are fetched. Each of those failures is reported and replaced with empty, so one failed fetch
     * does not block the rest.
     */
    private fun fetchAll(a: OrosApi) {
        RefreshLibraryTask(hasIptv(), this, a)()
        libraryLoaded = true
        jlptExams = try { a.fetchJlptExams() ?: emptyList() } catch (e: Exception) { Diag.report("jlpt", e); emptyList() }
        newsIndex = try { a.fetchNewsIndex() } catch (e: Exception) { Diag.report("news", e); null }
        JlptSync.sync(a)
        libraryRevision++
    }

    /** Sign in, keep the token, then load everything the signed-in Home shows. */
    fun login(user: String, pass: String, done: (Boolean, String?) -> Unit) {
        thread(name = "login") {
            // A failure is passed to done with the exception's message, or its class name when the
            // message is null. Nothing is stored.
            val a = try { OrosApi.login(Config.serverUrl, user, pass, context.cacheDir) } catch (e: Exception) {
                done(false, e.message ?: e.javaClass.simpleName); return@thread
            }
            api = a
            prefs.edit().putString("login_token", a.token).putString("login_user", user).apply()
            Diag.attach(a, user, SettingsSync.deviceId(context))
            SettingsSync.pull(context, a)
            prefs.getString("anki_deck", null)?.let { ankiDeckName = it }
            refreshing = true
            // done is called before fetchAll, so the caller hears about the login while the
            // library is still loading. refreshing was set just before, so the loading state is
            // already showing.
            done(true, null)
            fetchAll(a)
        }
    }

    fun logout() {
        api = null
        prefs.edit().remove("login_token").remove("login_user").apply()
        // The lists are replaced with new empty ones rather than cleared, matching how workers
        // publish them.
        library = emptyList(); serverBooks = emptyList(); continueEntries = emptyList()
        continueCache.delete()
        jlptExams = emptyList(); newsIndex = null
        libraryLoaded = false
        libraryRevision++
        resetToHome()
    }

    // ── GL and fonts ─────────────────────────────────────────────────────────
    val texArray = TextureArray(2048, 6)
    val coverAtlas = ThumbnailAtlas(texArray.size)
    val thumbAtlas = ThumbnailAtlas(1024)
    /** High-res Continue stills, in texture-array layer 5 (RC draws them there). */
    val continueAtlas = ThumbnailAtlas(texArray.size, texArray, 5)
    /**
     * One shared batch, sized for 16384 quads, collects every quad of a frame and is flushed once
     * in drawBatch.
     */
    private val batch = QuadBatch(16384)
    private var shader: ShaderProgram? = null
    lateinit var rc: RC
        private set
    /**
     * frame checks this before drawing, because rc exists only after the first onSurfaceChanged.
     */
    val hasRc: Boolean get() = ::rc.isInitialized
    private var glCreated = false
    private var surfW = 0; private var surfH = 0
    private val proj = FloatArray(16)

    var sdfAtlas: GlyphAtlas? = null
    private var sdfTextureId = 0
    var sdfFontIdx = 0
    val sdfFontLabels = listOf("Noto Sans JP", "Klee One")
    private val sdfFontFiles = listOf("NotoSansJP", "KleeOne")
    var sdfTexW = 0
        private set
    var sdfTexH = 0
        private set

    /** Load the SDF glyph atlas [idx] (`fonts/<name>.meta` + `.png`); GL thread. */
    fun loadSdfAtlas(idx: Int) {
        // An out-of-range index is clamped to the first or last font, while sdfFontIdx below keeps
        // the raw idx.
        val name = sdfFontFiles[idx.coerceIn(0, sdfFontFiles.size - 1)]
        val atlas = GlyphAtlas(32f)
        context.assets.open("fonts/$name.meta").use { atlas.loadMeta(it) }
        val bmp = context.assets.open("fonts/$name.png").use { android.graphics.BitmapFactory.decodeStream(it) }
        val ids = IntArray(1)
        // The previous atlas texture is deleted before a new one is generated, so switching fonts
        // does not pile up textures.
        if (sdfTextureId != 0) { ids[0] = sdfTextureId; GLES30.glDeleteTextures(1, ids, 0) }
        GLES30.glGenTextures(1, ids, 0)
        sdfTextureId = ids[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sdfTextureId)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        // If the bitmap fails to decode, the texture stays empty but the metadata is still
        // installed.
        if (bmp != null) {
            // A direct buffer in native order, 4 bytes per pixel, for the RGBA upload.
            val buf = java.nio.ByteBuffer.allocateDirect(bmp.width * bmp.height * 4).order(java.nio.ByteOrder.nativeOrder())
            bmp.copyPixelsToBuffer(buf); buf.position(0)
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, bmp.width, bmp.height, 0,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
            bmp.recycle()
        }
        sdfAtlas = atlas
        sdfFontIdx = idx
        sdfTexW = atlas.bitmapW; sdfTexH = atlas.bitmapH
    }

    // ── player ───────────────────────────────────────────────────────────────
    var exoPlayer: ExoPlayer? = null
    val videoSurface = VideoSurface()
    val videoBlit = VideoBlit(videoSurface)

    // ── Anki and orientation ─────────────────────────────────────────────────
    val anki = AnkiHelper(context)
    var ankiDeckName: String = prefs.getString("anki_deck", null) ?: AnkiHelper.DEFAULT_DECK
    @Volatile var uiRotation = 0
    @Volatile var snapRotation = false
    private var shownRotation = 0f

    // ── start ────────────────────────────────────────────────────────────────
    private var started = false

    /** Load prefs, seed HOME, and fetch the server data in the background. */
    fun start() {
        // A second call does nothing. frame also calls start whenever the stack is empty.
        if (started) return
        started = true
        eink = prefs.getBoolean("eink_mode", false)
        console = prefs.getBoolean("console", false)
        prefs.getString("ui_lang", null)?.let { Lang.current = it }
        val token = prefs.getString("login_token", null)
        if (token != null) {
            val a = OrosApi(Config.serverUrl, token, context.cacheDir)
            api = a
            Diag.attach(a, prefs.getString("login_user", null) ?: "", SettingsSync.deviceId(context))
            // The cached Continue list lets Home show entries before any network call returns.
            continueEntries = loadContinueCache()
        }
        stack.add(Entry(Screen.HOME, HomeState()))
        guard("init") { state.init(this) }
        changed()
        val a = api
        // With no session the worker only marks the library loaded and bumps the revision, so Home
        // stops waiting.
        refreshing = a != null
        thread(name = "startup-fetch") {
            if (a != null) fetchAll(a) else { refreshing = false; libraryLoaded = true; libraryRevision++ }
        }
    }

    fun shutdown() {
        stack.lastOrNull()?.let { guard("cleanup") { it.state.cleanup(this) } }
    }

    /** Renderer handed to GLSurfaceView. */
    val renderer = object : GLSurfaceView.Renderer {
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) = onSurfaceCreated()
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) = onSurfaceChanged(width, height)
        override fun onDrawFrame(gl: GL10?) = frame()
    }

    fun onSurfaceCreated() {
        val sh = ShaderProgram()
        sh.init()
        shader = sh
        batch.initGL()
        texArray.initGL()
        coverAtlas.initGL(); thumbAtlas.initGL(); continueAtlas.initGL()
        coverCache.initGL()
        texArray.uploadWhite(0)
        // A font that fails to load is reported, and the rest of the surface setup still runs.
        try { loadSdfAtlas(sdfFontIdx) } catch (e: Exception) { Diag.report("font", e) }
        videoSurface.initGL()
        videoBlit.initGL(sh)
        // A second onSurfaceCreated means the GL context was recreated. The shared GL objects were
        // rebuilt above; the top state gets reinitGL to rebuild its own.
        if (glCreated && stack.isNotEmpty()) guard("reinitGL") { state.reinitGL(this) }
        glCreated = true
    }

    private var rcDensity = 0f
    private var rcEink = false

    fun onSurfaceChanged(w: Int, h: Int) {
        surfW = w; surfH = h
        GLES30.glViewport(0, 0, w, h)
        buildRc()
    }

    private fun buildRc() {
        // At 90 or 270 degrees the UI lays out in swapped size: a 1080×2400 surface gives an RC
        // 2400 wide and 1080 tall.
        val swap = uiRotation == 90 || uiRotation == 270
        val w = (if (swap) surfH else surfW).toFloat()
        val h = (if (swap) surfW else surfH).toFloat()
        rcDensity = density; rcEink = eink
        rc = RC(batch, texArray, coverAtlas, coverCache, thumbAtlas, continueAtlas, w, h, rcDensity, eink)
        // The UV of the centre of one texel, so solid quads sample a single white pixel from layer
        // 0. With size 2048 this is 0.5/2048.
        rc.whiteLayer = 0f; rc.whiteU = 0.5f / texArray.size; rc.whiteV = 0.5f / texArray.size
        viewportH = h
    }

    // ── frame ────────────────────────────────────────────────────────────────
    private var lastFrameMs = 0L
    private var spinT = 0f

    fun frame() {
        val now = android.os.SystemClock.uptimeMillis()
        // The first frame assumes 16 ms. Later gaps are clamped to 0..100 ms, so a stall does not
        // make easing or fling jump.
        val dt = if (lastFrameMs == 0L) 0.016f else ((now - lastFrameMs) / 1000f).coerceIn(0f, 0.1f)
        lastFrameMs = now
        if (stack.isEmpty()) start()
        // RC is rebuilt when density, E-Ink or rotation changed since it was built, but only once
        // a surface size is known.
        if (!hasRc || rcDensity != density || rcEink != eink || rcRotation != uiRotation) {
            if (surfW > 0) { buildRc(); rcRotation = uiRotation }
        }
        // 1. posted work
        while (true) { val fn = posted.poll() ?: break; guard("post") { fn() } }
        // 2. touches → gestures
        var registry = FocusRegistry.of(lastFocusables)
        val touches = ArrayList<Touch>()
        val serial = navSerial
        // Each touch goes through the gesture machine against the previous frame's focusables,
        // because this frame has not drawn yet.
        while (true) { val t = touchQueue.poll() ?: break; touches.add(t); gesture(t, registry) }
        // A tap that opened another screen leaves nothing of the old one to navigate.
        if (navSerial != serial) registry = FocusRegistry.EMPTY
        // 3. keys → focus
        val actions = ArrayList<Action>()
        while (true) { val a = actionQueue.poll() ?: break; actions.add(a) }
        // If focus handling throws, every action passes through unhandled to the state.
        val rest = try { focusManager.process(actions, registry) } catch (e: Exception) { Diag.report("focus", e); actions }
        // 4. BACK on Home leaves
        if (Action.BACK in rest && screen == Screen.HOME && stack.size == 1) {
            // Leaves before the state sees BACK; nothing is drawn this frame.
            onExit?.invoke()
            return
        }
        val scrollBefore = scrollY
        guard("update") { state.update(this, touches, rest) }
        // A D-pad move to a node off screen scrolls it into view, unless the screen scrolled itself.
        focusManager.lastTargetId?.let { id ->
            focusManager.lastTargetId = null
            val f = registry.byId(id)
            // Scrolls only when nothing else moved the page this frame and the page can scroll.
            // The margin is 16 dp.
            if (f != null && smoothTarget.isNaN() && scrollY == scrollBefore && maxScrollY() > 0f) {
                val m = 16f * density
                // A node at y = -30 with a 48 px margin scrolls the page up by 78 px, leaving the
                // node 48 px below the top.
                if (f.y < m) smoothScrollTo(scrollY + f.y - m)
                else if (f.y + f.h > viewportH - m) smoothScrollTo(scrollY + f.y + f.h - viewportH + m)
            }
        }
        // 5. easing and fling
        stepScroll(dt)
        // Without an RC there is nothing to draw on; input and scrolling still ran.
        if (!hasRc) return
        // 6. uploads and video
        guard("covers") { coverCache.pump(); coverAtlas.pump(); thumbAtlas.pump(); continueAtlas.pump() }
        if (exoPlayer != null) guard("video") {
            videoSurface.update(); videoBlit.screenWidth = surfW; videoBlit.screenHeight = surfH; videoBlit.blit()
        }
        // 7. draw
        val r = rc
        // focusables are cleared here and refilled by this frame's draw, then published at the end
        // for the next frame's hit tests.
        batch.begin()
        r.focusables.clear()
        r.focusedId = focusManager.focusedId
        r.sdfAtlas = sdfAtlas
        guard("draw") { state.draw(this, r) }
        overlays(r, dt)
        drawBatch()
        // 8. what the next frame hit-tests and navigates
        lastFocusables = r.focusables.toList()
    }

    private var rcRotation = 0

    private fun drawBatch() {
        val sh = shader ?: return
        val w = rc.w; val h = rc.h
        Matrix.orthoM(proj, 0, 0f, w, h, 0f, -1f, 1f)
        // Turn the projection toward uiRotation, easing unless asked to snap.
        val target = uiRotation.toFloat()
        // snapRotation applies the new angle in one frame and then clears itself. Otherwise each
        // frame covers 20% of the remaining angle: 0 toward 90 gives 18, 32.4, 43.9 and so on.
        if (snapRotation) { shownRotation = target; snapRotation = false }
        else shownRotation += (target - shownRotation) * 0.2f
        if (shownRotation != 0f) {
            // The rotation multiplies the projection from the left, so it acts in clip space and
            // turns the whole UI about the screen centre.
            val rot = FloatArray(16); Matrix.setRotateM(rot, 0, -shownRotation, 0f, 0f, 1f)
            val out = FloatArray(16); Matrix.multiplyMM(out, 0, rot, 0, proj, 0)
            out.copyInto(proj)
        }
        GLES30.glClearColor(rc.bgR, rc.bgG, rc.bgB, 1f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        sh.use(proj, texArray.textureId, coverAtlas.ownTextureId, sdfTextureId, coverCache.textureId)
        batch.flush()
    }

    private fun overlays(r: RC, dt: Float) {
        // Loading spinner
        if (loading) {
            spinT += dt
            // Eight dots on a circle of radius 18 dp, 45 degrees apart, turning at 6 radians per
            // second. Alpha rises from 1/8 to 1 around the ring.
            val cx = r.w / 2f; val cy = r.h / 2f; val rad = 18f * r.density
            for (i in 0 until 8) {
                val a = spinT * 6f + i * (Math.PI.toFloat() / 4f)
                val s = 4f * r.density
                r.solid(cx + cos(a) * rad - s / 2f, cy + sin(a) * rad - s / 2f, s, s,
                    r.accentR, r.accentG, r.accentB, (i + 1) / 8f)
            }
        }
        // Toast from Diag, shown for 3.5 s
        val msg = Diag.toastMsg
        if (msg != null && System.currentTimeMillis() - Diag.toastAtMs < TOAST_MS) {
            val size = 14
            val tw = r.measureText(msg, size)
            val pad = 12f * r.density
            // The box width is the text plus padding, capped at the screen width minus the padding
            // on each side.
            val bw = (tw + 2 * pad).coerceAtMost(r.w - 2 * pad)
            val bh = size * r.density + 2 * pad
            val x = (r.w - bw) / 2f; val y = r.h - bh - 48f * r.density
            // Info toasts use the panel colour; the others use a darkened tint of the error
            // colour.
            if (Diag.toastInfo) r.solid(x, y, bw, bh, r.panelR, r.panelG, r.panelB, 0.95f)
            else r.solid(x, y, bw, bh, r.badR * 0.4f, r.badG * 0.2f, r.badB * 0.2f, 0.95f)
            r.text(msg, x + pad, y + pad, size, r.textR, r.textG, r.textB)
        }
        if (console) OrosLog.draw(batch, r.w, r.h, r.density, sdfAtlas, sdfTextureId)
    }

    /** The toast text while it is on screen, else null. */
    fun toastShown(): String? = Diag.toastMsg?.takeIf { System.currentTimeMillis() - Diag.toastAtMs < TOAST_MS }

    private fun stepScroll(dt: Float) {
        val maxY = maxScrollY()
        if (!smoothTarget.isNaN()) {
            val t = smoothTarget.coerceIn(0f, maxY)
            val d = t - scrollY
            // Moves 12×dt of the remaining gap per frame, all of it once dt reaches 1/12 s, and
            // snaps when within 1 px. At 16 ms that is 19.2% of the gap.
            if (abs(d) < 1f) { scrollY = t; smoothTarget = Float.NaN } else scrollY += d * (dt * 12f).coerceAtMost(1f)
        } else if (flingV != 0f && gesture == G_NONE) {
            scrollY += flingV * dt
            // The fling decays by exp(-4·dt), about 6% per 16 ms frame. It stops below 20 px/s or
            // at either end.
            flingV *= exp(-4f * dt)
            if (abs(flingV) < 20f || scrollY <= 0f || scrollY >= maxY) flingV = 0f
        }
        if (gesture != G_VERT && pullY > 0f && !refreshing) {
            // The pull offset springs back by 10×dt of itself plus 1 px each frame, never below 0.
            // It holds while refreshing or while the finger is still dragging vertically.
            pullY = max(0f, pullY - pullY * (dt * 10f).coerceAtMost(1f) - 1f)
        }
        // Clamped only once content has a height, so a state that has not measured yet keeps its
        // scroll position.
        if (contentHeight > 0f) scrollY = scrollY.coerceIn(0f, maxY)
    }

    // ── gestures ─────────────────────────────────────────────────────────────
    private var gesture = G_NONE
    private var downX = 0f; private var downY = 0f
    private var lastX = 0f; private var lastY = 0f
    private var dragTarget: Focusable? = null
    /**
     * Recent samples used for the release velocity.
     */
    private val samples = ArrayDeque<FloatArray>()   // (t, x, y)

    private fun gesture(t0: Touch, reg: FocusRegistry) {
        val t = rotateTouch(t0)
        when (t.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = t.x; downY = t.y; lastX = t.x; lastY = t.y
                touchDownY = t.y
                smoothTarget = Float.NaN; flingV = 0f
                gesture = G_PENDING
                // Only nodes with onDrag become drag targets; every other node is handled as a tap
                // on ACTION_UP.
                dragTarget = reg.hit(t.x, t.y)?.takeIf { it.onDrag != null }
                samples.clear(); samples.addLast(floatArrayOf(t.timeMs.toFloat(), t.x, t.y))
            }
            MotionEvent.ACTION_MOVE -> {
                if (gesture == G_NONE) return
                samples.addLast(floatArrayOf(t.timeMs.toFloat(), t.x, t.y))
                // Keeps about the last 100 ms of motion, but at least two samples, so the velocity
                // reflects the end of the swipe.
                while (samples.size > 2 && t.timeMs - samples.first()[0] > 100f) samples.removeFirst()
                val slop = 8f * density
                if (gesture == G_PENDING) {
                    val dx = t.x - downX; val dy = t.y - downY
                    // Until the finger moves 8 dp on either axis, the touch can still become a
                    // tap.
                    if (abs(dx) < slop && abs(dy) < slop) return
                    // The direction is fixed once per gesture. A drag target wins, then horizontal
                    // only when a horizontal handler exists and dx is larger, otherwise vertical.
                    gesture = when {
                        dragTarget != null -> G_DRAG
                        abs(dx) > abs(dy) && onHorizontalScroll != null -> G_HORIZ
                        else -> G_VERT
                    }
                }
                when (gesture) {
                    G_DRAG -> guard("drag") { dragTarget?.onDrag?.invoke(lastY - t.y) }
                    G_HORIZ -> guard("hscroll") { onHorizontalScroll?.invoke(downX - t.x) }
                    G_VERT -> {
                        val d = lastY - t.y
                        // A downward drag at the top grows pullY when a pull handler exists. While
                        // pullY is above 0, motion changes it first, so the page does not scroll
                        // until the pull is undone.
                        if (pullY > 0f || (scrollY <= 0f && d < 0f && onPullRelease != null)) pullY = max(0f, pullY - d)
                        else scrollY = (scrollY + d).coerceIn(0f, maxScrollY())
                    }
                }
                lastX = t.x; lastY = t.y
            }
            MotionEvent.ACTION_UP -> {
                samples.addLast(floatArrayOf(t.timeMs.toFloat(), t.x, t.y))
                val first = samples.first()
                val span = (t.timeMs - first[0]) / 1000f
                // Velocity is the displacement from the oldest kept sample, in px/s, signed as
                // scrolling: a finger moving up gives a positive vy.
                val vx = if (span > 0f) (first[1] - t.x) / span else 0f
                val vy = if (span > 0f) (first[2] - t.y) / span else 0f
                when (gesture) {
                    // A touch that never passed the slop is a tap. A navigable node under the
                    // finger takes focus, then its action runs.
                    G_PENDING -> {
                        val hit = reg.hit(t.x, t.y)
                        if (hit != null) {
                            if (hit.navigable) focusManager.focusOn(hit.id)
                            guard("tap") { hit.action() }
                        }
                    }
                    G_HORIZ -> guard("hfling") { onHorizontalFling?.invoke(vx) }
                    // Releasing with the pull showing reports the pull distance. Otherwise a
                    // vertical speed above 50 dp/s becomes the fling.
                    G_VERT -> {
                        if (pullY > 0f) { val p = pullY; guard("pull") { onPullRelease?.invoke(p) } }
                        else if (abs(vy) > 50f * density) flingV = vy
                    }
                }
                gesture = G_NONE; dragTarget = null
            }
            MotionEvent.ACTION_CANCEL -> { gesture = G_NONE; dragTarget = null }
        }
    }

    /** Map a screen touch into the UI's rotated frame. */
    private fun rotateTouch(t: Touch): Touch {
        val w = surfW.toFloat(); val h = surfH.toFloat()
        return when (uiRotation) {
            // At 90 degrees the screen's y becomes the UI's x, and the UI's y counts back from the
            // surface width. 270 is the mirror case, and 180 flips both axes.
            90 -> t.copy(x = t.y, y = w - t.x)
            180 -> t.copy(x = w - t.x, y = h - t.y)
            270 -> t.copy(x = h - t.y, y = t.x)
            else -> t
        }
    }

    /** Every state call runs through here: one screen's fault is reported, not fatal. */
    private inline fun guard(tag: String, block: () -> Unit) {
        // Catches Exception only, so Errors still propagate. The report tag names the call site
        // and the current screen.
        try { block() } catch (e: Exception) {
            Diag.report("app:$tag:${screen.name}", e, toast = e.message ?: e.javaClass.simpleName)
        }
    }

    companion object {
        const val TOAST_MS = 3500L
        private const val G_NONE = 0
        private const val G_PENDING = 1
        private const val G_VERT = 2
        private const val G_HORIZ = 3
        private const val G_DRAG = 4

        /** The application [bootstrap] ran for: a re-created activity finds it and starts nothing again. */
        @Volatile private var bootedFor: Context? = null

        /** Process-wide start-up, once per process: diagnostics, logs, crash reports and the data layers. */
        fun bootstrap(ctx: Context) {
            val app = ctx.applicationContext ?: ctx
            // An identity check against the application context: a recreated activity passes the
            // same one and returns here.
            if (bootedFor === app) return
            bootedFor = app
            Diag.install()
            OrosLog.init(app.cacheDir)
            CrashReports.init(app)
            // Reading the previous exits runs on its own thread so it does not hold up the rest of
            // start-up.
            thread(name = "last-exits") { Diag.reportLastExits(app) }
            Config.init(app)
            Library.init(app)
            JlptSync.init(app)
            ReadingLayer.init(app)
            DictInstall.init(app)
            DictPacks.init(app)
            Offline.init(app)
        }
    }
}
