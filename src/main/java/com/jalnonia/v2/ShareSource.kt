/*
 * Builds an "smb" LibraryDb.Source from fixed share details, letting the caller pick the kind at
 * the point of use.
 */
package com.jalnonia.v2

import com.jalnonia.local.LibraryDb

internal class ShareSource(
    private val id: String,
    private val host: String,
    private val share: String,
    private val path: String,
    private val user: String?,
    private val password: String?,
    private val label: String,
) : (LibraryDb.Kind) -> LibraryDb.Source {
    override fun invoke(kind: LibraryDb.Kind): LibraryDb.Source = LibraryDb.Source(id, kind, "smb", host, share, path, user, password, label)
}
