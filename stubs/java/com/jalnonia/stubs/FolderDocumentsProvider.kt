// Stand-in for the system's documents provider (the folder picker's storage): serves one local
// folder through the documents-contract calls SafFs makes (children, document, open, create), so a
// run or test can pick a folder tree where no real provider exists. Document ids are
// "local:<path below the folder>", the root being "local:". It is a plain ContentProvider that reads
// the contract's URIs itself, because DocumentsProvider's five-argument query (the one Robolectric's
// resolver calls) is final and refuses.
package com.jalnonia.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

class FolderDocumentsProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.jalnonia.stubs.documents"
        private const val PREFIX = "local:"

        /** The folder this provider serves; set before the provider is used. */
        @Volatile var folder: File = File(".")

        /** The tree URI the picker hands back for [sub], a path below [folder] ("" is the folder itself). */
        fun treeUri(sub: String = ""): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, PREFIX + sub.trim('/'))

        private val DOC_COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS)
        private val TYPES = mapOf("mkv" to "video/x-matroska", "mp4" to "video/mp4", "srt" to "application/x-subrip",
            "epub" to "application/epub+zip", "txt" to "text/plain", "json" to "application/json", "png" to "image/png", "jpg" to "image/jpeg")
    }

    override fun onCreate(): Boolean = true

    private fun fileOf(docId: String): File {
        if (!docId.startsWith(PREFIX)) throw FileNotFoundException(docId)
        val rel = docId.removePrefix(PREFIX)
        if (rel.split('/').any { it == ".." }) throw FileNotFoundException(docId)
        return if (rel.isEmpty()) folder else File(folder, rel)
    }

    private fun idOf(f: File): String = PREFIX + f.relativeTo(folder).path.replace(File.separatorChar, '/')

    private fun row(c: MatrixCursor, f: File) {
        val dir = f.isDirectory
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, idOf(f)).add(Document.COLUMN_DISPLAY_NAME, f.name)
            .add(Document.COLUMN_MIME_TYPE, if (dir) Document.MIME_TYPE_DIR else TYPES[f.extension.lowercase()] ?: "application/octet-stream")
            .add(Document.COLUMN_SIZE, if (dir) null else f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
            .add(Document.COLUMN_FLAGS, if (dir) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE)
    }

    /** content://AUTHORITY/tree/TREE/document/DOC[/children]: a document or its children, inside the tree. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val doc = DocumentsContract.getDocumentId(uri)
        if (DocumentsContract.isTreeUri(uri)) {
            val tree = DocumentsContract.getTreeDocumentId(uri)
            if (doc != tree && !isChildDocument(tree, doc)) throw SecurityException("$doc is outside $tree")
        }
        return if (uri.lastPathSegment == "children") queryChildDocuments(doc, projection, sortOrder) else queryDocument(doc, projection)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = openDocument(DocumentsContract.getDocumentId(uri), mode)

    /** DocumentsContract.createDocument arrives here as the provider call "android:createDocument". */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument" || extras == null) return null
        @Suppress("DEPRECATION") val parent = extras.getParcelable<Uri>(DocumentsContract.EXTRA_URI) ?: return null
        val id = createDocument(DocumentsContract.getDocumentId(parent),
            extras.getString(Document.COLUMN_MIME_TYPE) ?: "", extras.getString(Document.COLUMN_DISPLAY_NAME) ?: "")
        val tree = if (DocumentsContract.isTreeUri(parent)) DocumentsContract.getTreeDocumentId(parent) else null
        return Bundle().apply {
            putParcelable(DocumentsContract.EXTRA_URI, if (tree != null) DocumentsContract.buildDocumentUriUsingTree(parent, id)
                else DocumentsContract.buildDocumentUri(AUTHORITY, id))
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    private fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val f = fileOf(documentId)
        if (!f.exists()) throw FileNotFoundException(documentId)
        return MatrixCursor(projection ?: DOC_COLUMNS).also { row(it, f) }
    }

    private fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: DOC_COLUMNS).also { c ->
            fileOf(parentDocumentId).listFiles()?.sortedBy { it.name }?.forEach { row(c, it) }
        }

    private fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val p = parentDocumentId.removePrefix(PREFIX)
        val d = documentId.removePrefix(PREFIX)
        return documentId.startsWith(PREFIX) && (p.isEmpty() || d.startsWith("$p/"))
    }

    private fun openDocument(documentId: String, mode: String): ParcelFileDescriptor {
        val f = fileOf(documentId)
        if (!mode.contains('w') && !f.isFile) throw FileNotFoundException(documentId)
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    private fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val dir = fileOf(parentDocumentId)
        val f = File(dir, displayName)
        if (mimeType == Document.MIME_TYPE_DIR) f.mkdirs() else f.createNewFile()
        return idOf(f)
    }
}
