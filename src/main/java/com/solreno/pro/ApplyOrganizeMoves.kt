/*
 * Moves each file in orgPlan from the tree's root folder into a subfolder named by its category,
 * then reports counts and resets the organize screen.
 */
package com.solreno.pro

import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.applyOrganizeMoves(treeUri: Uri) {
    var ok = 0
    var fail = 0
    withContext(Dispatchers.IO) {
        val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
        val rootDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocId)
        for ((cat, items) in orgPlan) {
            // find or create subfolder
            val targetDirId = try {
                findOrCreateDir(treeUri, rootDocId, cat)
            } catch (_: Exception) {
                // If the category folder can't be found or created, all of that category's items
                // count as failed and are skipped.
                fail += items.size
                continue
            }
            val targetDirUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, targetDirId)
            for (item in items) {
                try {
                    val itemUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, item.documentId)
                    // Passing rootDocUri as the source parent assumes each item sits directly in
                    // the root, as buildOrganizePlan lists only root children.
                    DocumentsContract.moveDocument(contentResolver, itemUri, rootDocUri, targetDirUri)
                    ok++
                } catch (_: Exception) {
                    fail++
                }
            }
        }
    }
    setBusy(false)
    orgStatusText.text = "Moved $ok file(s)." + if (fail > 0) " $fail failed." else ""
    orgResultsContainer.removeAllViews()
    orgApplyButton.visibility = View.GONE
    // Clearing the plan and hiding the apply button keep the same moves from running twice.
    orgPlan = emptyMap()
}
