package com.jalnonia.v2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import com.jalnonia.Config
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.local.Iptv
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.LibraryFs
import com.jalnonia.local.LibraryScanner
import com.jalnonia.local.SmbDiscovery
import com.jalnonia.local.SmbSource
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import jcifs.smb.SmbAuthException
import kotlin.concurrent.thread
import kotlin.math.sin

/**
 * The "add content" flow: pick a place (a folder on this device, a network
 * share, a server or an IPTV portal), then say what it holds.
 *
 *   where → servers → shares → inside the share   (a share)
 *         → storage volumes → folder              (a device folder)
 *     → KIND    (what's in it, set what it is)
 *     → WORKING (add it and scan it)
 *     → DONE    (home | add more, or back when editing)
 *
 * With [editing] set, the flow opens on the KIND step of that source.
 */
class AddContentState(private val editing: String? = null) : GameState {

    enum class Step { WHERE, SERVERS, SHARES, BROWSE_SHARE, BROWSE_DEVICE, KIND, WORKING, DONE }

    /** What a picked place produces: a label for screens, a where-line, a
     *  LibraryFs maker (nothing is opened until it's needed) and the source
     *  to store for a given kind. */
    class Chosen(
        val label: String,
        val where: String,
        val fs: () -> LibraryFs,
        val source: (LibraryDb.Kind) -> LibraryDb.Source,
    )

    /** what looking inside a chosen place found */
    class Found(val series: Int, val episodes: Int, val films: Int, val books: Int, val suggested: LibraryDb.Kind)

    // ---- where we are ---------------------------------------------------
    private val steps = ArrayDeque<Step>()
    /**
     * The stack is touched from worker threads (failBack, replaceTop in the add callback), so
     * every read and write goes through the lock. An empty stack reads as WHERE.
     */
    private val step: Step get() = synchronized(steps) { steps.lastOrNull() ?: Step.WHERE }
    /**
     * Any bump makes draw treat the next frame as a fresh screen: focus reset, lastFocus cleared,
     * rects rebuilt.
     */
    @Volatile internal var rev = 0            // bump to force this screen's build
    private var appRef: App? = null
    private var seededStep: Step? = null
    private var seededRev = -1

    // ---- the share walk -------------------------------------------------
    private var discovery: SmbDiscovery? = null
    @Volatile private var server: SmbDiscovery.Server? = null
    private var user: String? = null
    private var password: String? = null
    @Volatile private var shares = listOf<String>()
    @Volatile internal var share = ""
    @Volatile internal var path = ""
    @Volatile private var folders = listOf<String>()
    internal var smb: SmbSource? = null

    // ---- the device-folder browse ----------------------------------------
    @Volatile private var deviceDir: File? = null
    @Volatile private var deviceFolders = listOf<File>()

    // ---- the choice -------------------------------------------------------
    @Volatile private var chosen: Chosen? = null
    internal var replacing: String? = null                 // source id the chosen one replaces
    private var currentKind: LibraryDb.Kind? = null      // editing: what the source is now
    @Volatile internal var found: Found? = null
    @Volatile internal var lookFailed = false

    // ---- the source being scanned, for the working line -------------------
    @Volatile internal var scanningId: String? = null

    // ---- the note -----------------------------------------------------------
    @Volatile internal var note = ""
    @Volatile internal var noteIsError = false

    // ---- async results ------------------------------------------------------
    @Volatile private var loading = false
    @Volatile private var loadError: String? = null
    @Volatile private var needsAuth = false
    @Volatile internal var workingTitle = ""
    @Volatile internal var workingLine = ""
    @Volatile internal var doneLine = ""
    @Volatile internal var doneTitle = ""
    @Volatile internal var doneIsError = false
    @Volatile private var leave = false

    private var animTime = 0f
    private var pad = 0f
    private var contentW = 0f

    // focus rects in document coordinates: every row drawn records where it
    // is, so keepFocusInView has the numbers it scrolls by
    private val rects = ConcurrentHashMap<String, Pair<Float, Float>>()   // id → (y, h)
    private var drawnScroll = 0f
    private var screenH = 0f
    private var lastFocus: String? = null

    /** the mounted storage volumes as (label, root); the primary external
     *  storage when none can be read */
    private fun storageRoots(app: App): List<Pair<String, File>> {
        val sm = app.context.getSystemService(StorageManager::class.java)!!
        val out = ArrayList<Pair<String, File>>()
        for (v in sm.storageVolumes) {
            // StorageVolume.directory exists only from API 30. Below that, nothing is added here
            // and the primary external storage is used.
            val dir = if (Build.VERSION.SDK_INT >= 30) v.directory else null
            if (dir != null && dir.isDirectory) out.add(v.getDescription(app.context) to dir)
        }
        if (out.isEmpty()) {
            val primary = Environment.getExternalStorageDirectory()
            // This fallback is used only when no volume directory could be read.
            if (primary.isDirectory) out.add("Internal storage" to primary)
        }
        return out
    }

    // ===================================================================
    //  navigation
    // ===================================================================

    override fun init(app: App) {
        appRef = app
        app.scrollY = 0f
        synchronized(steps) { steps.clear() }
        // An editing id that matches no source opens the flow fresh on WHERE.
        val own = editing?.let { id -> Library.sources().find { it.id == id } }
        when {
            own == null -> go(Step.WHERE)
            Iptv.isIptvSource(own) -> {
                val acc = Iptv.account(Library.db())
                // With no stored account, an IPTV source cannot be edited, and the flow leaves.
                if (acc != null) chooseIptvCategories(app, acc) else leave = true
            }
            else -> {
                val fs = LibraryFs.of(own)
                currentKind = own.kind
                if (fs != null) {
                    // The source keeps its id and only changes kind. replacing makes addChosen
                    // remove the old entry before the new one is added.
                    chooseFolder(Chosen(own.label, whereOf(own), { fs }, { kind -> own.copy(kind = kind) }), replacing = own.id)
                } else {
                    leave = true
                }
            }
        }
    }

    internal fun go(s: Step) {
        synchronized(steps) { steps.addLast(s) }
        note = ""; noteIsError = false
        appRef?.scrollY = 0f
        rev += 1
    }

    /** replaces the top of the stack */
    internal fun replaceTop(s: Step) {
        synchronized(steps) {
            steps.removeLastOrNull()
            steps.addLast(s)
        }
        note = ""; noteIsError = false
        appRef?.scrollY = 0f
        rev += 1
    }

    private fun back(app: App) {
        when (step) {
            Step.WORKING -> return                    // don't interrupt an add/scan
            Step.DONE -> { finish(app); return }
            // A share whose opening or listing failed (sign-in or error shown) is left, not walked up.
            Step.BROWSE_SHARE ->
                if (path.isNotEmpty() && !loading && loadError == null && !needsAuth) { openFolder(path.substringBeforeLast('/', "")); return }
            Step.BROWSE_DEVICE -> deviceDir?.let {
                // one level up, but never past a mount: the volumes are the
                // top of what this browse owns
                val roots = storageRoots(app).map { r -> r.second }
                // Roots are matched by File equality. At a volume root the browse returns to the
                // shelf (null); from the shelf, deviceDir is null, so BACK falls through and pops
                // the step.
                openDeviceDir(app, if (it in roots) null else it.parentFile)
                return
            }
            else -> {}
        }
        // Leaving SERVERS stops discovery, and leaving BROWSE_SHARE closes the open share, so
        // nothing keeps running behind the step below.
        if (step == Step.SERVERS) { discovery?.stop(); discovery = null }
        if (step == Step.BROWSE_SHARE) closeSmb()
        val empty = synchronized(steps) {
            steps.removeLastOrNull()
            steps.isEmpty()
        }
        // nothing left below: leave the flow
        if (empty) { app.goBack(); return }
        note = ""; noteIsError = false; app.scrollY = 0f; rev += 1
    }

    private fun finish(app: App) {
        if (editing != null) app.goBack() else app.resetToHome()
    }

    // ===================================================================
    //  update
    // ===================================================================

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Background threads and prompt callbacks only set leave. Leaving the screen happens here,
        // on the update call.
        if (leave) { leave = false; app.goBack(); return }
        // Only the first BACK of a frame is handled, and the rest of the update is skipped.
        for (a in actions) if (a == Action.BACK) { back(app); return }

        keepFocusInView(app)

        // the working line shows what the scan of this source last reported
        scanningId?.let { id ->
            val sc = LibraryScanner.state as? LibraryScanner.State.Scanning
            if (sc != null && sc.sourceId == id) workingLine = sc.detail
        }
    }

    /** a failure/cancel of the working step: back one step with the reason as
     *  the note, or a DONE screen with the reason if there is nothing below */
    internal fun failBack(reason: String) {
        val empty = synchronized(steps) {
            // WORKING is popped only when it is on top. The stack is empty when the flow opened
            // straight on WORKING, as an IPTV edit does from init after clearing the stack.
            if (steps.lastOrNull() == Step.WORKING) steps.removeLast()
            steps.isEmpty()
        }
        if (empty) {
            // An empty reason means a cancel: with nothing to return to, the flow closes without a
            // DONE screen.
            if (reason.isEmpty()) {
                // cancelled with nothing below: leave silently
                leave = true
            } else {
                doneTitle = workingTitle
                doneLine = reason
                doneIsError = true
                go(Step.DONE)
            }
        }
        else { note = reason; noteIsError = reason.isNotEmpty(); rev += 1 }
    }

    // ===================================================================
    //  where
    // ===================================================================

    private fun chooseWhere(app: App, key: String) {
        when (key) {
            "folder" -> startDeviceFolder(app)
            "server" -> startServer(app)
            "iptv" -> startIptv(app)
            "share" -> { go(Step.SERVERS); startDiscovery(app) }
        }
    }

    /** a this-device folder: the system picker when there is one, the
     *  mounted volumes (after the media permission) when there isn't */
    private fun startDeviceFolder(app: App) {
        if (canPickFolder(app)) {
            val pick = app.onOpenDocumentTree ?: return
            pick { uri ->
                if (uri != null) {
                    // the label reads the uri tail
                    val label = uri.lastPathSegment?.substringAfterLast(':')?.substringAfterLast('/')?.ifEmpty { null } ?: "Folder"
                    // The id is derived from the uri, so picking the same tree again yields the
                    // same id.
                    val k = "folder|$uri"
                    chooseFolder(Chosen(label, Lang.s("on_this_device"), SafFsProvider(app, uri), SafSourceFactory(k, uri, label)))
                }
            }
            return
        }
        val request = app.onRequestPermissions ?: return
        // Android 13 (API 33) and up asks for READ_MEDIA_VIDEO; older versions ask for
        // READ_EXTERNAL_STORAGE.
        val perms = if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
                    else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        request(perms) { granted ->
            if (!granted) {
                note = Lang.s("need_video_permission"); noteIsError = true
            } else {
                openDeviceDir(app, null)
                go(Step.BROWSE_DEVICE)
            }
        }
    }

    /** whether a folder picker exists — asked once and remembered */
    private var treePickerKnown: Boolean? = null

    /**
     * Asked once and cached. A TV always answers false, so the volume browse is used there.
     */
    private fun canPickFolder(app: App): Boolean = treePickerKnown ?: run {
        val found = !app.isTV() &&
            app.context.packageManager
                .queryIntentActivities(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 0)
                .isNotEmpty()
        treePickerKnown = found
        found
    }

    /** opens a directory of the device — `null` is the shelf of volumes */
    private fun openDeviceDir(app: App, dir: File?) {
        deviceDir = dir
        // An unreadable directory (listFiles null) shows no subfolders. Dot-folders are hidden,
        // and the rest are sorted case-insensitively.
        deviceFolders = dir?.let { d ->
            (d.listFiles() ?: emptyArray())
                .filter { it.isDirectory && !it.name.startsWith(".") }
                .sortedBy { it.name.lowercase() }
        } ?: emptyList()
        app.scrollY = 0f
        rev += 1
    }

    // ---- shares ----------------------------------------------------------

    private fun startDiscovery(app: App) {
        // A new search re-arms the one-time focus re-seed in drawServers.
        serverFocused = false
        discovery?.stop()
        // The callback is empty: drawServers reads discovery.servers on every frame.
        discovery = SmbDiscovery(app.context) { }.also { it.start() }
    }

    private fun openServer(address: String, name: String?) {
        server = SmbDiscovery.Server(address, name, "manual")
        user = null
        password = null
        go(Step.SHARES)
        loadShares()
    }

    internal fun loadShares() {
        val srv = server ?: return
        loading = true
        needsAuth = false
        loadError = null
        shares = emptyList()
        // Credentials are copied before the thread starts, so a sign-in made meanwhile does not
        // change this request.
        val u = user
        val p = password
        thread(name = "add-shares") {
            try {
                shares = SmbSource.shares(srv.address, u, p)
                // An empty share list is shown as an error ("—") so that the sign-in and retry
                // rows appear.
                if (shares.isEmpty()) loadError = "\u2014"
            } catch (e: SmbAuthException) {
                needsAuth = true
            } catch (e: Exception) {
                Diag.report("add:shares", e, srv.address)
                loadError = e.message ?: e.javaClass.simpleName
            }
            // Every outcome clears loading and bumps rev, so the screen rebuilds out of its
            // spinner.
            loading = false
            rev += 1
        }
    }

    private fun signIn(app: App, then: () -> Unit) {
        val srv = server ?: return
        val prompt = app.onPromptCredentials ?: return
        prompt(srv.display, user ?: "") { creds ->
            if (creds != null) {
                // Empty fields are stored as null rather than as empty strings.
                user = creds.first.ifEmpty { null }
                password = creds.second.ifEmpty { null }
                then()
            }
        }
    }

    /** a typed address: "host", "host/share" or "host/share/path", with or without smb:// */
    private fun enterAddress(app: App) {
        val prompt = app.onPromptText ?: return
        prompt(Lang.s("server_address"), "192.168.1.10  \u00b7  nas/share", "", false) { text ->
            if (text != null) {
                val t = text.trim().removePrefix("smb://").trim('/')
                if (t.isNotEmpty()) {
                    val host = t.substringBefore('/')
                    val rest = t.substringAfter('/', "")
                    if (rest.isEmpty()) {
                        openServer(host, null)
                    } else {
                        // This path skips the SHARES step, so BACK from the share returns to
                        // SERVERS.
                        server = SmbDiscovery.Server(host, null, "manual")
                        user = null
                        password = null
                        openShare(rest.substringBefore('/'), rest.substringAfter('/', ""))
                    }
                }
            }
        }
    }

    internal fun openShare(name: String, startPath: String = "") {
        val srv = server ?: return
        val old = smb
        // smb is cleared first so openFolder cannot list through the old session. The old session
        // is closed on the worker thread, off the caller.
        smb = null
        share = name
        path = startPath
        folders = emptyList()
        loading = true
        loadError = null
        needsAuth = false
        // Re-opening from the browse step (after a sign-in) keeps one BROWSE_SHARE on the stack.
        if (step != Step.BROWSE_SHARE) go(Step.BROWSE_SHARE)
        val u = user
        val p = password
        thread(name = "add-open") {
            if (old != null) closeQuietly(old)
            try {
                val s = SmbSource(srv.address, name, u, p)
                // Assigned before the first listing so that openFolder can use this session as
                // soon as the listing lands.
                smb = s
                listInto(s, startPath)
            } catch (e: SmbAuthException) {
                needsAuth = true
                loading = false
                rev += 1
            } catch (e: Exception) {
                Diag.report("add:open", e, srv.address + "/" + name)
                loadError = e.message ?: e.javaClass.simpleName
                loading = false
                rev += 1
            }
        }
    }

    private fun openFolder(target: String) {
        val s = smb ?: return
        loading = true
        loadError = null
        thread(name = "add-list") { listInto(s, target) }
    }

    /** lists the visible subfolders of [target] into [folders] */
    internal fun listInto(s: SmbSource, target: String) {
        try {
            folders = s.list(target)
                .filter { it.isDirectory && !it.name.startsWith(".") && !it.name.startsWith("@") }
                .map { it.name }
            // path moves only on a successful listing. A failed one leaves path at the folder that
            // was last listed.
            path = target
            appRef?.scrollY = 0f
        } catch (e: SmbAuthException) {
            needsAuth = true
        } catch (e: Exception) {
            Diag.report("add:list", e, "$share/$target")
            loadError = e.message ?: e.javaClass.simpleName
        }
        loading = false
        rev += 1
    }

    internal fun closeQuietly(s: SmbSource) {
        try {
            s.close()
        } catch (e: Exception) {
            Diag.report("add:close", e)
        }
    }

    private fun closeSmb() {
        val s = smb ?: return
        smb = null
        // Closing runs on its own thread, keeping the network close off the caller.
        thread(name = "add-close") { closeQuietly(s) }
    }

    private fun chooseShareFolder() {
        val srv = server ?: return
        val host = srv.address
        val sh = share
        val p = path
        val u = user
        val pw = password
        // The label is the last path segment, or the share name at the share root.
        val label = p.substringAfterLast('/').ifEmpty { sh }
        // Host and share are lowercased but the path is not: "NAS", "Media", "TV" gives
        // "smb|nas|media|TV".
        val id = "smb|" + host.lowercase() + "|" + sh.lowercase() + "|" + p
        chooseFolder(
            Chosen(
                label,
                srv.display + "/" + sh + (if (p.isEmpty()) "" else "/$p"),
                ShareFolderFs(host, sh, u, pw, p),
                ShareSource(id, host, sh, p, u, pw, label),
            )
        )
    }

    /** shows the KIND step for [c] and looks inside it in the background */
    internal fun chooseFolder(c: Chosen, replacing: String? = null) {
        // found is cleared and lookFailed reset before showing KIND, so KIND shows "looking
        // inside" until this look ends.
        chosen = c
        this.replacing = replacing
        found = null
        lookFailed = false
        go(Step.KIND)
        // fs() is called on this thread, so opening the place never happens on the caller.
        thread(name = "add-look", block = ChooseFolderScan(c, this))
    }

    private fun addChosen(kind: LibraryDb.Kind) {
        val c = chosen ?: return
        if (step != Step.KIND) return
        // same kind as it already is: nothing to change
        if (kind == currentKind) { leave = true; return }
        workingTitle = c.label
        workingLine = Lang.s("adding")
        go(Step.WORKING)
        val source = c.source(kind)
        // Set before the work starts so that update() shows this source's scan detail as the
        // working line.
        scanningId = source.id
        thread(name = "add-source") {
            // The old source is removed before the new one is added. In an edit both share one id.
            replacing?.let { Library.removeSource(it) }
            Library.addSource(source, AddChosenResult(this, c, kind))
        }
    }

    // --- own server ---
    private fun startServer(app: App) {
        val text = app.onPromptText ?: return
        val creds = app.onPromptCredentials ?: return
        // Address, then credentials, then app.onServerLogin; the result replaces the WORKING step.
        text(Lang.s("onb_server"), "192.168.1.10:8900", Config.serverUrl, false, ServerUrlHandler(app, creds, this))
    }

    internal fun savedUser(app: App): String =
        app.context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
            .getString("login_user", "") ?: ""

    /** an IPTV portal: the portal address, then credentials, then the
     *  category choice */
    private fun startIptv(app: App) {
        val text = app.onPromptText ?: return
        val creds = app.onPromptCredentials ?: return
        // An existing account pre-fills the portal and user.
        val old = Iptv.account(Library.db())    // re-editing keeps what it has
        text("IPTV portal", "http://portal.example.com:8080", old?.host ?: "", false, IptvUrlHandler(creds, old, this, app))
    }

    /** checks the account and reads its categories, then offers the film
     *  and the series categories; the ticked ones are saved and scanned */
    internal fun chooseIptvCategories(app: App, acc: Iptv.Account) {
        // Without a multi-choice prompt nothing happens: the flow never reaches WORKING.
        val choice = app.onPromptMultiChoice ?: return
        workingTitle = "IPTV"; workingLine = Lang.s("signing_in")
        go(Step.WORKING)
        // The chain works on ticked arrays; the prompt works on index sets.
        thread(name = "add-iptv", block = IptvCategoriesLoad(acc, this) { title, labels, pre, done ->
            choice(title, labels, pre.toList()) { picked -> done(picked?.let { p -> BooleanArray(labels.size) { it in p } }) }
        })
    }

    private fun whereOf(src: LibraryDb.Source): String = when {
        src.type == "folder" -> Lang.s("on_this_device")
        else -> src.host + "/" + src.share + (if (src.path.isEmpty()) "" else "/" + src.path)
    }

    // ===================================================================
    //  drawing
    // ===================================================================

    override fun draw(app: App, c: RC) {
        pad = c.dp(24f)
        contentW = c.w - pad * 2
        // This assumes about 60 frames a second, 0.016 s per draw.
        animTime += 0.016f
        c.bg()

        val st = step
        if (seededStep != st || seededRev != rev) {
            // a fresh screen: forget the focus and where the old rows were —
            // rects is rebuilt by this very frame's drawing
            seededStep = st
            seededRev = rev
            app.focusManager.reset()
            lastFocus = null
            rects.clear()
        }
        // Stored so that placed() can turn this frame's screen y into a document y (screen y +
        // scroll), which keepFocusInView compares against scrollY.
        drawnScroll = app.scrollY
        screenH = c.h
        var y = pad - app.scrollY

        val title = when (st) {
            Step.BROWSE_SHARE -> listOfNotNull(server?.display, share, path.ifEmpty { null }).joinToString("  /  ")
            Step.BROWSE_DEVICE -> deviceDir?.let { d -> storageRoots(app).find { r -> r.second == d }?.first ?: d.name } ?: Lang.s("onb_folder")
            Step.WORKING -> workingTitle
            Step.DONE -> doneTitle
            Step.WHERE -> Lang.s("add_content")
            Step.SERVERS -> Lang.s("onb_share")
            Step.SHARES -> server?.display ?: Lang.s("shares")
            Step.KIND -> Lang.s("whats_inside")
        }
        // WORKING has no back arrow, matching back(), which ignores BACK there.
        y = drawHeader(app, c, y, title, st != Step.WORKING)
        if (note.isNotEmpty()) {
            y = drawWrapped(c, note, y, c.sp(13), if (noteIsError) floatArrayOf(0.9f, 0.3f, 0.3f) else null) + c.dp(8f)
        }

        y = when (st) {
            Step.WHERE -> drawWhere(app, c, y)
            Step.SERVERS -> drawServers(app, c, y)
            Step.SHARES -> drawShares(app, c, y)
            Step.BROWSE_SHARE -> drawBrowseShare(app, c, y)
            Step.BROWSE_DEVICE -> drawBrowseDevice(app, c, y)
            Step.KIND -> drawKind(c, y)
            Step.WORKING -> drawWorking(c, y)
            Step.DONE -> drawDone(app, c, y)
        }

        // y is in screen space, so adding scrollY back gives the document height.
        app.contentHeight = app.scrollY + y + pad
    }

    // --- the steps ------------------------------------------------------

    private fun drawWhere(app: App, c: RC, top: Float): Float {
        var y = top
        y = drawWrapped(c, Lang.s("add_where"), y, c.sp(14), null) + c.dp(8f)
        val serverHint = if (app.api != null) Lang.s("connected_to", Config.serverHost) else Lang.s("onb_server_hint")
        val opts = listOf(
            Triple("folder", Lang.s("onb_folder"), Lang.s("onb_folder_hint")),
            Triple("share", Lang.s("onb_share"), Lang.s("onb_share_hint")),
            Triple("server", Lang.s("onb_server"), serverHint),
            Triple("iptv", Lang.s("onb_iptv"), Lang.s("onb_iptv_hint")),
        )
        var first = true
        for ((key, label, hint) in opts) {
            y = drawOption(c, y, "where_$key", label, hint, first) { chooseWhere(app, key) }
            first = false
        }
        return y
    }

    private fun drawServers(app: App, c: RC, top: Float): Float {
        var y = drawSection(c, top, Lang.s("servers_on_network"))
        val d = discovery
        val servers = d?.servers.orEmpty()
        var first = true
        if (servers.isNotEmpty() && !serverFocused) {
            // re-seed focus onto the first server once one shows — unless the
            // user already moved off the header and the address row
            serverFocused = true
            val f = app.focusManager.focusedId
            // The bump resets focus, which then lands on the first server row, the only one drawn
            // with initial set.
            if (f == null || f == "back" || f == "address") rev += 1
        }
        for (sv in servers) {
            y = drawRow(c, y, "srv_${sv.address}", sv.display, sv.address, first) {
                openServer(sv.address, sv.name)
            }
            first = false
        }
        if (d != null && d.running) {
            c.text(Lang.s("searching_network"), pad, y + c.dp(30f), c.sp(15), c.dimR, c.dimG, c.dimB)
            c.spinner(c.w - pad - c.dp(24f), y + c.dp(26f), animTime)
            y += c.dp(56f)
        } else if (servers.isEmpty()) {
            c.text(Lang.s("no_servers"), pad, y + c.dp(30f), c.sp(15), c.dimR, c.dimG, c.dimB)
            y += c.dp(56f)
        }
        y += c.dp(12f)
        // The address row takes initial focus only when no server row was drawn.
        y = drawRow(c, y, "address", Lang.s("enter_address"), "", first) { enterAddress(app) }
        if (d?.running != true) y = drawRow(c, y, "again", Lang.s("search_again"), "") { startDiscovery(app) }
        return y
    }

    /** focus was already re-seeded once for the discovered servers */
    private var serverFocused = false

    private fun drawShares(app: App, c: RC, top: Float): Float {
        var y = drawSection(c, top, Lang.s("shares"))
        when {
            loading -> y = drawLoading(c, y, Lang.s("asking_server"))
            needsAuth -> {
                y = drawWrapped(c, Lang.s("needs_login"), y, c.sp(14), null) + c.dp(8f)
                y = drawRow(c, y, "signin", Lang.s("sign_in"), user ?: "", true) {
                    signIn(app) { loadShares() }
                }
            }
            loadError != null -> {
                y = drawWrapped(c, loadError ?: "", y, c.sp(13), floatArrayOf(0.9f, 0.3f, 0.3f)) + c.dp(8f)
                y = drawRow(c, y, "signin", Lang.s("sign_in"), user ?: "", true) {
                    signIn(app) { loadShares() }
                }
                y = drawRow(c, y, "retry", Lang.s("try_again"), "") { loadShares() }
            }
            else -> shares.forEachIndexed { i, name ->
                y = drawRow(c, y, "share_$name", name, "", i == 0) { openShare(name) }
            }
        }
        return y
    }

    private fun drawBrowseShare(app: App, c: RC, top: Float): Float {
        var y = top
        when {
            loading -> return drawLoading(c, y, Lang.s("reading_folder"))
            needsAuth -> {
                y = drawWrapped(c, Lang.s("needs_login"), y, c.sp(14), null) + c.dp(8f)
                return drawRow(c, y, "signin_b", Lang.s("sign_in"), user ?: "", true) {
                    // Re-opens the same share and path with the new credentials.
                    signIn(app) { openShare(share, path) }
                }
            }
            // On an error the choose action is not drawn, so a share that failed to open cannot be
            // chosen.
            loadError != null -> return drawWrapped(c, loadError ?: "", y, c.sp(13), floatArrayOf(0.9f, 0.3f, 0.3f))
        }
        // the one action sits at the top, one tap from the path it names
        y = drawPrimary(c, y, "choose", Lang.s("choose_folder"), Lang.s("choose_folder_hint"), true) { chooseShareFolder() }
        if (folders.isNotEmpty()) {
            y = drawSection(c, y, Lang.s("subfolders"))
            folders.forEach { f ->
                y = drawRow(c, y, "dir_$f", f, "") {
                    openFolder(if (path.isEmpty()) f else "$path/$f")
                }
            }
        }
        return y
    }

    /** the device-folder browse: no dir is the shelf of mounted volumes,
     *  anything deeper is the choose action on top and the subfolders below */
    private fun drawBrowseDevice(app: App, c: RC, top: Float): Float {
        var y = top
        val dir = deviceDir
        if (dir == null) {
            y = drawSection(c, y, Lang.s("storage"))
            storageRoots(app).forEachIndexed { i, r ->
                y = drawRow(c, y, "vol_${r.second.path}", r.first, r.second.path, i == 0) { openDeviceDir(app, r.second) }
            }
            return y
        }
        y = drawPrimary(c, y, "choose", Lang.s("choose_folder"), Lang.s("choose_folder_hint"), true) {
            BrowseDeviceAction(dir, this).invoke()
        }
        if (deviceFolders.isNotEmpty()) {
            y = drawSection(c, y, Lang.s("subfolders"))
            deviceFolders.forEach { d -> y = drawRow(c, y, "ddir_${d.name}", d.name, "") { openDeviceDir(app, d) } }
        }
        return y
    }

    /** the kind choice for the chosen place, with what was found inside */
    private fun drawKind(c: RC, top: Float): Float {
        val ch = chosen ?: return top
        var y = top
        y = drawWrapped(c, "${ch.label}  ·  ${ch.where}", y, c.sp(14), null) + c.dp(10f)
        val f = found
        // A look still under way shows the spinner and no kind rows.
        if (f == null && !lookFailed) return drawLoading(c, y, Lang.s("looking_inside"))
        if (lookFailed) y = drawWrapped(c, Lang.s("looked_failed"), y, c.sp(13), floatArrayOf(0.9f, 0.3f, 0.3f)) + c.dp(8f)
        val rows = listOf(
            Triple(LibraryDb.Kind.SERIES, Lang.s("series"), if (f != null) Lang.s("found_series").format(f.series, f.episodes) else ""),
            Triple(LibraryDb.Kind.MOVIES, Lang.s("movies"), if (f != null) Lang.s("found_films").format(f.films) else ""),
            Triple(LibraryDb.Kind.BOOKS, Lang.s("books"), if (f != null) Lang.s("found_books").format(f.books) else ""),
        )
        // With nothing found, SERIES is the default focus. It gets no border or "suggested" hint
        // because f is null.
        val sugg = f?.suggested ?: LibraryDb.Kind.SERIES
        // editing starts on what it already is; a fresh look starts on what
        // the content suggests
        val focusKind = currentKind ?: sugg
        for ((kind, label, line) in rows) {
            var hint = line
            if (kind == currentKind) hint += "  ·  " + Lang.s("current_kind")
            if (f != null && kind == sugg) hint += "  ·  " + Lang.s("suggested")
            y = drawOption(c, y, "kind_${kind.name}", label, hint, kind == focusKind, f != null && kind == sugg) { addChosen(kind) }
        }
        return y
    }

    private fun drawWorking(c: RC, top: Float): Float = drawLoading(c, top, workingLine)

    private fun drawDone(app: App, c: RC, top: Float): Float {
        var y = drawWrapped(c, doneLine, top, c.sp(16), if (doneIsError) floatArrayOf(0.9f, 0.3f, 0.3f) else floatArrayOf(c.textR, c.textG, c.textB))
        y += c.dp(16f)
        // editing has one way out: back to where it was opened from
        if (editing != null) {
            y = drawPrimary(c, y, "finish", Lang.s("back"), "", true) { app.goBack() }
            return y
        }
        y = drawPrimary(c, y, "home", Lang.s("go_home"), "", true) { app.resetToHome() }
        y = drawRow(c, y, "more", Lang.s("add_more"), "") {
            // a fresh walk from the start
            synchronized(steps) { steps.clear() }
            go(Step.WHERE)
        }
        return y
    }

    // ===================================================================
    //  widgets
    // ===================================================================

    private fun drawHeader(app: App, c: RC, top: Float, title: String, back: Boolean): Float {
        val backW = c.dp(24f) + c.measureText("←", c.sp(20))
        if (back) {
            placed("back", top, c.dp(54f))
            if (c.focusable("back", pad, top, backW, c.dp(54f), action = { back(app) })) {
                c.border(pad, top, backW, c.dp(54f), c.dp(3f), c.accentR, c.accentG, c.accentB)
            }
            c.text("←", pad + c.dp(12f), top + c.dp(36f), c.sp(20), c.textR, c.textG, c.textB)
        }
        // header titles are data: textClipped so a long name can't run off
        c.textClipped(title, pad + backW + c.dp(12f), top + c.dp(38f), c.sp(22), contentW - backW - c.dp(12f), c.textR, c.textG, c.textB)
        return top + c.dp(54f) + c.dp(14f)
    }

    private fun drawSection(c: RC, y: Float, title: String): Float {
        c.text(title, pad, y + c.dp(18f), c.sp(12), c.accentR, c.accentG, c.accentB)
        c.solid(pad, y + c.dp(26f), contentW, c.dp(1f), c.dimR, c.dimG, c.dimB, 0.3f)
        return y + c.dp(32f)
    }

    /** word-wrapped text over the content width; returns the y below it */
    private fun drawWrapped(c: RC, text: String, top: Float, sizePx: Int, color: FloatArray?): Float {
        if (text.isEmpty()) return top
        val r = color?.get(0) ?: c.dimR
        val g = color?.get(1) ?: c.dimG
        val b = color?.get(2) ?: c.dimB
        var y = top
        var line = StringBuilder()
        // Lines are spaced at 1.3 times the text height.
        val lineH = c.textHeight(sizePx) * 1.3f
        for (ch in text) {
            line.append(ch)
            if (c.measureText(line.toString(), sizePx) > contentW) {
                // break at the last space in the second half, else mid-word
                val cut = line.lastIndexOf(" ").let { if (it > line.length / 2) it else line.length - 1 }
                c.text(line.substring(0, cut).trimEnd(), pad, y + c.textAscent(sizePx), sizePx, r, g, b)
                y += lineH
                line = StringBuilder(line.substring(cut).trimStart())
            }
        }
        if (line.isNotEmpty()) {
            c.text(line.toString(), pad, y + c.textAscent(sizePx), sizePx, r, g, b)
            y += lineH
        }
        return y
    }

    private fun drawLoading(c: RC, top: Float, text: String): Float {
        c.text(text, pad, top + c.dp(30f), c.sp(15), c.dimR, c.dimG, c.dimB)
        c.spinner(c.w - pad - c.dp(24f), top + c.dp(26f), animTime)
        return top + c.dp(56f)
    }

    private fun focusFill(c: RC, x: Float, y: Float, w: Float, h: Float) {
        // no pulse on e-ink
        val a = if (!c.eink) 0.15f + sin(animTime * 4f) * 0.05f else 0.15f
        c.solid(x, y, w, h, c.accentR, c.accentG, c.accentB, a)
        c.border(x, y, w, h, c.dp(3f), c.accentR, c.accentG, c.accentB)
    }

    /** A row: one line, label ... value. */
    private fun drawRow(c: RC, y: Float, id: String, label: String, value: String, initial: Boolean = false,
                        action: () -> Unit): Float {
        val h = c.dp(56f)
        val x = pad - c.dp(8f)
        val w = contentW + c.dp(16f)
        placed(id, y, h)
        if (c.focusable(id, x, y, w, h, initial = initial, action = { action() })) focusFill(c, x, y, w, h)
        val lSize = c.sp(16)
        val vSize = c.sp(13)
        // the value column is capped and clipped: a long share name (or a
        // long server address) must not run into the label
        val valueW = if (value.isEmpty()) 0f else minOf(c.measureText(value, vSize), contentW * 0.45f) + c.dp(16f)
        c.textClipped(label, pad, c.textMidY(y, h, lSize), lSize, contentW - valueW, c.textR, c.textG, c.textB)
        if (value.isNotEmpty()) {
            val vx = pad + contentW - valueW
            c.textClipped(value, vx + c.dp(16f), c.textMidY(y, h, vSize), vSize, valueW - c.dp(16f), c.dimR, c.dimG, c.dimB)
        }
        c.solid(pad, y + h - c.dp(1f), contentW, c.dp(1f), c.dimR, c.dimG, c.dimB, 0.2f)
        return y + h
    }

    /** a card: hinted two-liner. [strong] is the suggested choice — it wears
     *  a quiet border instead of fighting focus. */
    private fun drawOption(c: RC, y: Float, id: String, label: String, hint: String, initial: Boolean = false,
                           strong: Boolean = false, action: () -> Unit): Float {
        val h = c.dp(76f)
        placed(id, y, h)
        c.solid(pad, y, contentW, h, c.panelR, c.panelG, c.panelB)
        if (strong) c.border(pad, y, contentW, h, c.dp(1f), c.accentR, c.accentG, c.accentB, 0.7f)
        if (c.focusable(id, pad, y, contentW, h, initial = initial, action = { action() })) {
            focusFill(c, pad, y, contentW, h)
        } else if (c.eink) {
            c.border(pad, y, contentW, h, c.dp(1f), c.textR, c.textG, c.textB)
        }
        c.textClipped(label, pad + c.dp(18f), y + c.dp(32f), c.sp(17), contentW - c.dp(36f), c.textR, c.textG, c.textB)
        if (hint.isNotEmpty()) {
            c.textClipped(hint, pad + c.dp(18f), y + c.dp(58f), c.sp(13), contentW - c.dp(36f), c.dimR, c.dimG, c.dimB)
        }
        return y + h + c.dp(10f)
    }

    /** the accented one-action */
    private fun drawPrimary(c: RC, y: Float, id: String, label: String, hint: String, initial: Boolean,
                            action: () -> Unit): Float {
        // A primary without a hint is one line (56dp); with a hint it is two (76dp).
        val h = if (hint.isEmpty()) c.dp(56f) else c.dp(76f)
        placed(id, y, h)
        c.solid(pad, y, contentW, h, c.accentR, c.accentG, c.accentB, if (c.eink) 0f else 0.25f)
        c.border(pad, y, contentW, h, c.dp(1f), c.accentR, c.accentG, c.accentB)
        if (c.focusable(id, pad, y, contentW, h, initial = initial, action = { action() })) focusFill(c, pad, y, contentW, h)
        c.textClipped(
            label, pad + c.dp(18f), if (hint.isEmpty()) c.textMidY(y, h, c.sp(17)) else y + c.dp(32f),
            c.sp(17), contentW - c.dp(36f), c.textR, c.textG, c.textB
        )
        if (hint.isNotEmpty()) c.textClipped(hint, pad + c.dp(18f), y + c.dp(58f), c.sp(13), contentW - c.dp(36f), c.dimR, c.dimG, c.dimB)
        return y + h + c.dp(16f)
    }

    /** records a focusable's document-space rect for keepFocusInView */
    private fun placed(id: String, y: Float, h: Float) { rects[id] = Pair(drawnScroll + y, h) }

    /** scrolls so that whatever holds focus shows — only on a focus change */
    private fun keepFocusInView(app: App) {
        val cur = app.focusManager.focusedId
        // Acts only when focus has moved, and only after a first draw has set screenH.
        if (cur == lastFocus || cur == null || screenH <= 0f) return
        lastFocus = cur
        val r = rects[cur] ?: return
        val y = r.first
        val h = r.second
        val margin = pad * 2
        when {
            // A row whose bottom sits above the first screen's bottom margin scrolls the page back
            // to the top, and only when the row lies above the current view. Rows that fit the
            // first screen therefore never leave it partly scrolled.
            cur == "back" || y + h < screenH - margin ->
                // the header, or a row that fits on the first screen: go to the top
                if (app.scrollY > 0f && y < app.scrollY + margin) app.smoothScrollTo(0f)
            // Scrolls so the row's bottom sits one margin above the screen's bottom. With screenH
            // 1000, margin 48 and a row at y 1200, h 56, scrollY becomes 1200 + 56 − 1000 + 48 =
            // 304.
            y + h > app.scrollY + screenH - margin -> app.smoothScrollTo(y + h - screenH + margin)
            // Scrolls so the row's top sits one margin below the screen's top, never past 0.
            y < app.scrollY + margin -> app.smoothScrollTo((y - margin).coerceAtLeast(0f))
        }
    }

    override fun cleanup(app: App) {
        // Leaving the flow stops any running discovery and closes any open share.
        discovery?.stop(); discovery = null
        closeSmb()
        app.scrollY = 0f
    }

}
