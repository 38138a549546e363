/*
 * Opens an SMB source on a share of a discovered server with the given login, makes it the state's
 * current source, then lists the start path into the state.
 */
package com.jalnonia.v2

import com.jalnonia.local.SmbDiscovery
import com.jalnonia.local.SmbSource

internal class OpenShareAction(
    private val old: SmbSource?,
    private val srv: SmbDiscovery.Server,
    private val name: String,
    private val user: String,
    private val password: String,
    private val state: AddContentState,
    private val startPath: String,
) : () -> Unit {
    override fun invoke() {
        // Any previous source is closed before state.smb is overwritten.
        if (old != null) state.closeQuietly(old)
        val source = SmbSource(srv.address, name, user, password)
        state.smb = source
        state.listInto(source, startPath)
    }
}
