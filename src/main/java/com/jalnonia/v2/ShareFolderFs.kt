/*
 * Builds an SMB-backed LibraryFs rooted at path, calling SmbSources.register again on every
 * invocation.
 */
package com.jalnonia.v2

import com.jalnonia.local.LibraryFs
import com.jalnonia.local.SmbFs
import com.jalnonia.local.SmbSources

internal class ShareFolderFs(
    private val host: String, private val share: String, private val user: String?, private val password: String?, private val path: String,
) : () -> LibraryFs {
    override fun invoke(): LibraryFs = SmbFs(SmbSources.register(host, share, user, password), path)
}
