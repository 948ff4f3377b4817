/*
 * Groups the tree root's direct files, leaving out subfolders and their contents, by the category
 * categorize gives each name.
 */
package com.solreno.pro

import android.net.Uri
import android.provider.DocumentsContract

internal fun MainActivity.buildOrganizePlan(treeUri: Uri): Map<String, List<MainActivity.DocEntry>> {
    val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
    val files = listChildren(treeUri, rootDocId).filter { !it.isDirectory }
    return files.groupBy { categorize(it.name) }
}
