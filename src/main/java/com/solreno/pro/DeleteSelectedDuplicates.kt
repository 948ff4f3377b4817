/*
 * Deletes the chosen duplicate files one by one on the IO dispatcher, shows how many succeeded,
 * then rescans for duplicates.
 */
package com.solreno.pro

import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.deleteSelectedDuplicates(selected: List<MainActivity.DocEntry>, treeUri: Uri) {
    var deleted = 0
    withContext(Dispatchers.IO) {
        for (f in selected) {
            try {
                val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, f.documentId)
                DocumentsContract.deleteDocument(contentResolver, uri)
                // Only deletions that did not throw are counted, so a selection of 5 with 2
                // failures reports 3.
                deleted++
            } catch (_: Exception) {}
        }
    }
    setBusy(false)
    dupStatusText.text = "Deleted $deleted file(s)."
    scanDuplicates()
}
