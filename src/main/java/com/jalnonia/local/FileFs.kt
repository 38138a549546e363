/*
 * Resolves library-relative paths to real files under root and serves the LibraryFs operations
 * from them. walk collects entries in a name-sorted, depth-limited recursion; the other methods
 * resolve a File and pass it to java.io or Android media APIs.
 */
package com.jalnonia.local

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** Plain filesystem backend for a library rooted on real storage. Paths are
 *  relative to [root]; an empty path means [root] itself. */
class FileFs(private val root: File) : LibraryFs {

    private fun file(path: String): File =
        if (path.isEmpty()) root else File(root, path)

    override fun walk(maxDepth: Int): List<SeriesScanner.Entry> {
        val out = ArrayList<SeriesScanner.Entry>()
        fun rec(dir: File, rel: String, depth: Int) {
            // listFiles returns null for unreadable or non-directory paths, so that folder is
            // skipped.
            val children = dir.listFiles()?.sortedBy { it.name } ?: return
            for (f in children) {
                if (f.name.startsWith(".")) continue            // hidden
                if (f.isDirectory && NameParser.isJunkFolder(f.name)) continue
                val p = if (rel.isEmpty()) f.name else "$rel/${f.name}"
                out.add(SeriesScanner.Entry(p, isDirectory = f.isDirectory))
                // With maxDepth 2, root's children and grandchildren are listed but nothing
                // deeper; maxDepth 0 or 1 lists only root's children.
                if (f.isDirectory && depth + 1 < maxDepth) rec(f, p, depth + 1)
            }
        }
        rec(root, "", 0)
        return out
    }

    override fun exists(path: String): Boolean = file(path).exists()

    /**
     * File.length gives 0 for a missing file, so this matches an empty one.
     */
    override fun size(path: String): Long = file(path).length()

    override fun openAt(path: String, offset: Long): InputStream {
        val s = FileInputStream(file(path))
        // Moving the channel position also moves the stream's read position.
        if (offset > 0) s.channel.position(offset)
        return s
    }

    override fun writeText(path: String, text: String) {
        file(path).writeText(text)
    }

    override fun uri(path: String): Uri = Uri.fromFile(file(path))

    override fun openExtractor(extractor: MediaExtractor, path: String) =
        extractor.setDataSource(file(path).path)

    override fun openRetriever(retriever: MediaMetadataRetriever, path: String) =
        retriever.setDataSource(file(path).path)
}
