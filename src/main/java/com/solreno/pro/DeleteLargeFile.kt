/*
 * Deletes one file on the IO dispatcher, then clears the busy state and rescans large files.
 */
package com.solreno.pro

import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.deleteLargeFile(treeUri: Uri, f: MainActivity.DocEntry) {
    withContext(Dispatchers.IO) {
        try {
            val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, f.documentId)
            DocumentsContract.deleteDocument(contentResolver, uri)
        } catch (_: Exception) {}
    }
    setBusy(false)
    // The rescan runs whether or not the delete threw, so the list shows the real result.
    scanLargeFiles()
}
