package com.jalnonia.local

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * LibraryFs implementation backed by SAF, using "relative logical paths":
 * '/'-joined paths relative to the tree root.
 *
 * walk() issues one child-listing query per folder; files are only opened on
 * demand over an fd. The relative-path → documentId map fills in during walk();
 * idOf() falls back to a level-by-level lookup from the root when it misses.
 */
class SafFs(private val ctx: Context, private val tree: Uri) : LibraryFs {

    private data class Child(val id: String, val name: String, val dir: Boolean, val size: Long)

    private val rootId = DocumentsContract.getTreeDocumentId(tree)
    private val ids = HashMap<String, String>()   // relative logical path -> documentId
    private val sizes = HashMap<String, Long>()   // relative logical path -> size (from the listing, no extra query)

    /** One child-listing query; entries with documentId, display_name,
     *  mime_type and size. */
    private fun children(docId: String): List<Child> {
        val uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        /**
         * A null cursor is treated as an empty folder, so lookups below it miss instead of
         * failing.
         */
        val cr = ctx.contentResolver.query(uri, cols, null, null, null) ?: return emptyList()
        cr.use { c ->
            val out = ArrayList<Child>()
            while (c.moveToNext()) {
                out.add(Child(
                    id = c.getString(0),
                    name = c.getString(1) ?: "",
                    dir = c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                    size = if (c.isNull(3)) 0L else c.getLong(3),
                ))
            }
            return out
        }
    }

    override fun walk(maxDepth: Int): List<SeriesScanner.Entry> {
        val out = ArrayList<SeriesScanner.Entry>()
        walkRec(out, maxDepth, rootId, "", 0)
        return out
    }

    private fun walkRec(out: ArrayList<SeriesScanner.Entry>, maxDepth: Int, docId: String, rel: String, depth: Int) {
        // Sort by name for a stable group order
        for (c in children(docId).sortedBy { it.name }) {
            // Hidden entries are never listed or cached, including the .oros folder. They can
            // still be resolved later through idOf's per-level lookup.
            if (c.name.startsWith(".")) continue
            if (c.dir && NameParser.isJunkFolder(c.name)) continue
            val path = if (rel.isEmpty()) c.name else "$rel/${c.name}"
            // ids and sizes are always touched under the ids lock, and both are written together,
            // so a path with an id also has a size.
            synchronized(ids) { ids[path] = c.id; sizes[path] = c.size }
            out.add(SeriesScanner.Entry(path, c.dir))
            // maxDepth counts levels of entries. 1 lists only the root's children, and 2 also
            // lists their children.
            if (c.dir && depth + 1 < maxDepth) walkRec(out, maxDepth, c.id, path, depth + 1)
        }
    }

    /** relative path -> documentId. Falls back to an incremental walk from root
     *  (one query per level) on a miss. */
    private fun idOf(path: String): String? {
        if (path.isEmpty()) return rootId
        synchronized(ids) { ids[path]?.let { return it } }
        var id = rootId
        var acc = ""
        for (seg in path.split('/')) {
            acc = if (acc.isEmpty()) seg else "$acc/$seg"
            // On a miss, each segment is resolved against the cache first, then by one child query
            // on its parent. Every hit is cached, so "a/b/c" with nothing cached costs three
            // queries, and later lookups of "a" or "a/b" cost none. Any missing segment returns
            // null.
            id = synchronized(ids) { ids[acc] } ?: children(id).firstOrNull { it.name == seg }
                ?.also { synchronized(ids) { ids[acc] = it.id; sizes[acc] = it.size } }?.id ?: return null
        }
        return id
    }

    private fun docUri(path: String): Uri =
        DocumentsContract.buildDocumentUriUsingTree(tree, idOf(path) ?: throw FileNotFoundException(path))

    override fun exists(path: String): Boolean = idOf(path) != null

    override fun size(path: String): Long {
        // This works only because idOf records sizes. The root path "" and unresolvable paths have
        // no entry, so they report 0.
        idOf(path) // Resolving the path records its size from the listing
        return synchronized(ids) { sizes[path] } ?: 0L
    }

    override fun openAt(path: String, offset: Long): InputStream {
        val pfd = ctx.contentResolver.openFileDescriptor(docUri(path), "r") ?: throw FileNotFoundException(path)
        val input = object : FileInputStream(pfd.fileDescriptor) {
            override fun close() {
                // Closing the stream always releases the descriptor, even if the stream's own
                // close throws.
                try { super.close() } finally { pfd.close() }
            }
        }
        // Seek directly on the open handle through the fd-backed channel
        if (offset > 0) input.channel.position(offset)
        return input
    }

    override fun writeText(path: String, text: String) {
        // A name without '/' yields "" as the parent, which resolves to the tree root.
        val parentId = idOf(path.substringBeforeLast('/', ""))
            ?: throw FileNotFoundException(path)
        val name = path.substringAfterLast('/')
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(tree, parentId)
        // An existing file is overwritten ("wt" truncates it); only a new one is created.
        val created = idOf(path)?.let { DocumentsContract.buildDocumentUriUsingTree(tree, it) }
            ?: DocumentsContract.createDocument(
            ctx.contentResolver, parentUri, "application/x-subrip", name,
        ) ?: throw IOException("cannot create $name")
        // use returns non-null here, so the throw only fires when no output stream could be
        // opened.
        ctx.contentResolver.openOutputStream(created, "wt")?.use {
            it.write(text.toByteArray(Charsets.UTF_8))
        } ?: throw IOException("cannot write $name")
    }

    override fun uri(path: String): Uri = docUri(path)
    override fun openExtractor(extractor: MediaExtractor, path: String) = extractor.setDataSource(ctx, docUri(path), null)
    override fun openRetriever(retriever: MediaMetadataRetriever, path: String) = retriever.setDataSource(ctx, docUri(path))
}
