/*
 * Gives access to one SmbSource limited to a library root. Every path the caller passes is
 * relative to that root and is joined onto it before it reaches the share. Players get an smb URI
 * that SmbDataSource turns back into host, share and path. MediaExtractor and
 * MediaMetadataRetriever read the same file through SmbMediaDataSource.
 */
package com.jalnonia.local

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.InputStream

/**
 * Everything under one library root on one SMB share.
 *
 * Besides listing and reading, this provides a [uri] for playback through [SmbDataSource].
 */
class SmbFs(val smb: SmbSource, private val root: String) : LibraryFs {

    private fun full(path: String) = LocalMedia.joinPath(root, path)

    override fun walk(maxDepth: Int): List<SeriesScanner.Entry> = smb.walk(root, maxDepth)

    override fun exists(path: String): Boolean = smb.exists(full(path))
    override fun size(path: String): Long = smb.size(full(path))
    override fun openAt(path: String, offset: Long): InputStream = smb.openAt(full(path), offset)
    override fun readText(path: String): String = smb.readText(full(path))
    override fun writeText(path: String, text: String) = smb.writeText(full(path), text)

    /**
     * SmbDataSource.open throws unless SmbSources has a source registered for this host and share.
     */
    override fun uri(path: String): Uri = SmbSources.uri(smb.host, smb.share, full(path))

    override fun openExtractor(extractor: MediaExtractor, path: String) {
        extractor.setDataSource(SmbMediaDataSource(smb, full(path)))
    }

    override fun openRetriever(retriever: MediaMetadataRetriever, path: String) {
        retriever.setDataSource(SmbMediaDataSource(smb, full(path)))
    }
}
