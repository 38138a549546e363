/*
 * Keeps one SmbSource per host and share in a map guarded by its own lock, so callers reuse open
 * sources until closeAll closes and forgets them all. It also builds smb Uris for paths on a
 * share.
 */
package com.jalnonia.local

import android.net.Uri
import com.jalnonia.Diag

object SmbSources {

    private val open = HashMap<String, SmbSource>()

    fun register(host: String, share: String, user: String?, password: String?): SmbSource =
        synchronized(open) {
            // An existing entry wins, so user and password passed later for the same key are
            // ignored.
            open.getOrPut("$host/$share") { SmbSource(host, share, user, password) }
        }

    fun get(host: String, share: String): SmbSource? {
        synchronized(open) { return open["$host/$share"] }
    }

    fun closeAll() {
        synchronized(open) {
            for (s in open.values) {
                try {
                    s.close()
                } catch (e: Exception) {
                    Diag.report("smb:closeAll", e)
                }
            }
            open.clear()
        }
    }

    fun uri(host: String, share: String, path: String): Uri {
        val b = Uri.Builder().scheme("smb").authority(host).appendPath(share)
        for (section in path.split('/').filter { it.isNotEmpty() }) b.appendPath(section)
        return b.build()
    }
}
