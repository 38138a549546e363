// Stand-in for the system's documents provider (the folder picker's storage): serves one local
// folder through the documents-contract calls SafFs makes (children, open, create), so a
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

class FolderDocumentsProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.jalnonia.stubs.documents"
        private const val PREFIX = "local:"

        /** The folder this provider serves; set before the provider is used. */
        @Volatile var folder: File = File(".")

        /** The tree URI the picker hands back for [sub], a path below [folder] ("" is the folder itself). */
        fun treeUri(sub: String = ""): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, PREFIX + sub.trim('/'))
    }

    override fun onCreate(): Boolean = true

    private fun fileOf(docId: String): File {
        val rel = docId.removePrefix(PREFIX)
        return if (rel.isEmpty()) folder else File(folder, rel)
    }

    private fun idOf(f: File): String = PREFIX + f.relativeTo(folder).path.replace(File.separatorChar, '/')

    private fun row(c: MatrixCursor, f: File) {
        val dir = f.isDirectory
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, idOf(f)).add(Document.COLUMN_DISPLAY_NAME, f.name)
            .add(Document.COLUMN_MIME_TYPE, if (dir) Document.MIME_TYPE_DIR else "application/octet-stream")
            .add(Document.COLUMN_SIZE, if (dir) null else f.length())
    }

    /** content://AUTHORITY/tree/TREE/document/DOC/children: the children of DOC. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection!!).also { c ->
            fileOf(DocumentsContract.getDocumentId(uri)).listFiles()?.sortedBy { it.name }?.forEach { row(c, it) }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /** DocumentsContract.createDocument arrives here as the provider call "android:createDocument". */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument" || extras == null) return null
        @Suppress("DEPRECATION") val parent = extras.getParcelable<Uri>(DocumentsContract.EXTRA_URI) ?: return null
        val dir = fileOf(DocumentsContract.getDocumentId(parent))
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME) ?: ""
        // As the system's provider does, a taken name gets " (N)" rather than reusing the file.
        val f = generateSequence(0) { it + 1 }.map { File(dir, if (it == 0) name else "$name ($it)") }.first { !it.exists() }
        f.createNewFile()
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, idOf(f))) }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0
}
