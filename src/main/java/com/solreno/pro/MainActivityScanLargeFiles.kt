/*
 * Walks the whole tree, keeps files of at least minSize bytes and returns at most 30 of them,
 * largest first.
 */
package com.solreno.pro

import android.net.Uri
import android.provider.DocumentsContract
import com.solreno.pro.MainActivity.DocEntry

internal fun MainActivity.findLargeFiles(treeUri: Uri, minSize: Long): List<DocEntry> {
        val rootId = DocumentsContract.getTreeDocumentId(treeUri)
        val all = mutableListOf<DocEntry>()
        walkRecursive(treeUri, rootId, all)
        // Sorting comes before the cap, so the 30 kept are the largest matches.
        return all
            .filter { it.size >= minSize }
            .sortedByDescending { it.size }
            .take(30) // cap at 30
    }
