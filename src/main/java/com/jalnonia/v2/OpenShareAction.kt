package com.jalnonia.v2

import com.jalnonia.local.SmbDiscovery
import com.jalnonia.local.SmbSource

internal class OpenShareAction(
    private val old: SmbSource?,
    private val srv: SmbDiscovery.Server,
    private val name: String,
    private val u: String,
    private val p: String,
    private val state: AddContentState,
    private val startPath: String,
) : () -> Unit {
    /**
     * The previous source is closed before the new one replaces it in state.
     */
    override fun invoke() {
        val prev = old
        if (prev != null) state.closeQuietly(prev)
        val source = SmbSource(srv.address, name, u, p)
        // Stored in state before listing starts, so the listing runs against the current source.
        state.smb = source
        state.listInto(source, startPath)
    }
}
