package com.jalnonia.start

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import com.jalnonia.local.IptvCovers
import com.jalnonia.local.NetBios
import com.jalnonia.local.PortSweep
import com.jalnonia.local.SmbSource
import com.jalnonia.stubs.FolderDocumentsProvider
import com.jalnonia.stubs.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * The local-library stand-ins: the documents provider over a copy of stubs/server-data/folder with a
 * folder picker that answers with its tree, SMB discovery and shares kept on 127.0.0.1 (the samba of
 * stubs/samba/start.sh), and TMDB covers from the stand-in server.
 */
object LocalHost {
    const val SMB_PORT = 4450
    const val SMB_USER = "oros"
    const val SMB_PASS = "oros-pass"

    /** The sub-folder of the test tree the picker hands back ("Series", "Films", "Books", "Empty"). */
    @Volatile var pick = "Series"

    fun install(ctx: Context, server: StubServer) {
        // pick is reset on every install, so a folder chosen by an earlier script does not carry
        // over.
        pick = "Series"
        val copy = File(ctx.cacheDir, "picked-folder")
        // The provider works on a fresh copy, so changes made through it never reach the folder
        // under stubs.
        copy.deleteRecursively()
        File("stubs/server-data/folder").copyRecursively(copy)
        FolderDocumentsProvider.folder = copy
        val info = ProviderInfo().apply {
            authority = FolderDocumentsProvider.AUTHORITY
            packageName = ctx.packageName
            name = FolderDocumentsProvider::class.java.name
            exported = true
            grantUriPermissions = true
        }
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
        // This entry lets the app's picker intent resolve to an activity, so the app can start it
        // and answerPicker can reply.
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.documentsui"; name = "Picker" } })

        val local = InetAddress.getByName("127.0.0.1")
        // Port sweep and NetBios look only at loopback, and only on SMB_PORT.
        PortSweep.hosts = listOf(local)
        PortSweep.ports = listOf(SMB_PORT)
        NetBios.targets = listOf(local)
        SmbSource.port = SMB_PORT
        IptvCovers.TMDB_IMG = "${server.url}/tmdb/t/p/w500"
    }

    /** The user picks [pick] in the system folder picker, when the app has opened it. */
    fun answerPicker(activity: Activity) {
        val sh = shadowOf(activity)
        // The queue is peeked first, so activities other than the picker stay queued untouched.
        val started = sh.peekNextStartedActivityForResult() ?: return
        if (started.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) return
        // This takes the picker off the queue, so it is answered only once.
        sh.nextStartedActivityForResult
        // The result carries the tree URI of pick with read and persistable grant flags.
        sh.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.treeUri(pick))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
    }

    /** Starts stubs/samba/start.sh when nothing answers on [SMB_PORT]; true once samba answers. */
    fun ensureSamba(): Boolean {
        // A connect attempt waits up to 300 ms, and any failure counts as down.
        fun up() = try { Socket().use { it.connect(InetSocketAddress("127.0.0.1", SMB_PORT), 300); true } } catch (e: Exception) { false }
        if (up()) return true
        // This blocks until the script exits, then checks once more; the result is false when
        // samba still does not answer.
        ProcessBuilder("bash", "stubs/samba/start.sh", SMB_PORT.toString()).inheritIO().start().waitFor()
        return up()
    }
}
