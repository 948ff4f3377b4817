// Stand-in for the phone's storage provider, which Robolectric lacks: a DocumentsProvider over real
// folders on disk, whose document ids are the files' absolute paths. Only what the app's calls reach.
package com.solreno.pro.stubs

import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

class FolderProvider : DocumentsProvider() {
    override fun onCreate() = true

    override fun queryRoots(projection: Array<String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID)).apply {
            // Offers one root with only an id and a document id, while the phone's storage
            // provider also reports flags, a title and the available space.
            newRow().add(Root.COLUMN_ROOT_ID, "disk").add(Root.COLUMN_DOCUMENT_ID, "/")
        }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
        rows(projection, listOf(existing(documentId)))

    override fun queryChildDocuments(parentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        rows(projection, existing(parentId).listFiles()?.sortedBy { it.name }.orEmpty())

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(existing(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun isChildDocument(parentId: String, documentId: String) = documentId.startsWith("$parentId/")

    override fun deleteDocument(documentId: String) {
        if (!existing(documentId).deleteRecursively()) throw FileNotFoundException("Could not delete $documentId")
    }

    override fun moveDocument(sourceId: String, sourceParentId: String, targetParentId: String): String {
        val target = File(targetParentId, existing(sourceId).name)
        if (target.exists() || !File(sourceId).renameTo(target)) throw FileNotFoundException("Could not move $sourceId")
        return target.path
    }

    override fun createDocument(parentId: String, mimeType: String, displayName: String): String {
        val file = File(existing(parentId), displayName)
        // A name that already exists throws here, whereas the phone's storage provider picks a
        // unique name instead.
        val made = if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()
        if (!made) throw FileNotFoundException("Could not create $file")
        return file.path
    }

    private fun existing(documentId: String) =
        File(documentId).takeIf { it.exists() } ?: throw FileNotFoundException("No document $documentId")

    private fun rows(projection: Array<String>?, files: List<File>) =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE)).apply {
            // Rows have no flags or last-modified column, where the phone's provider marks which
            // documents support delete, write, move and create.
            for (f in files) newRow()
                .add(Document.COLUMN_DOCUMENT_ID, f.path)
                .add(Document.COLUMN_DISPLAY_NAME, f.name)
                .add(Document.COLUMN_SIZE, if (f.isDirectory) null else f.length())
                .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR
                    else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
        }

    companion object {
        const val AUTHORITY = "com.solreno.pro.stubs.folders"

        fun register() {
            Robolectric.buildContentProvider(FolderProvider::class.java).create(ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            })
        }

        /** What the phone's folder picker answers when the user picks [dir]. */
        fun treeUri(dir: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.absolutePath)
    }
}

/**
 * Robolectric's ContentResolver.query calls the old five-argument query, which DocumentsProvider makes
 * final and throws on: this hands it to the form that DocumentsProvider serves, as Android does.
 */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject
    private lateinit var real: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        real.query(uri, projection, null as Bundle?, null)
}
