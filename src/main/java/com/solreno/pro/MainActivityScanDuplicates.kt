/*
 * Finds groups of files with identical content under a document tree. walkRecursive first collects
 * every entry, and the entries are then bucketed by size. Only buckets holding two or more files
 * are read and split by SHA-256 digest. Empty files never appear in any group.
 */
package com.solreno.pro

import android.net.Uri
import android.provider.DocumentsContract
import com.solreno.pro.MainActivity.DocEntry
import com.solreno.pro.MainActivity.DupGroup

internal fun MainActivity.findDuplicateGroups(treeUri: Uri): List<DupGroup> {
        val rootId = DocumentsContract.getTreeDocumentId(treeUri)
        val all = mutableListOf<DocEntry>()
        walkRecursive(treeUri, rootId, all)

        // Pass 1: group by size
        val bySize = all.filter { it.size > 0L }.groupBy { it.size }

        val result = mutableListOf<DupGroup>()
        for ((size, entries) in bySize) {
            // A size that only one file has cannot be duplicated, so that file is never opened or
            // read.
            if (entries.size < 2) continue

            // Pass 2: confirm with SHA-256
            val byHash = HashMap<String, MutableList<DocEntry>>()
            for (entry in entries) {
                val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, entry.documentId)
                try {
                    // A null stream makes the elvis operator skip this entry with continue.
                    val hash = contentResolver.openInputStream(docUri)?.use { stream ->
                        val digest = java.security.MessageDigest.getInstance("SHA-256")
                        val buf = ByteArray(65536) // 64 KB
                        var n: Int
                        // Reading stops when read returns zero or minus one, which marks end of
                        // stream.
                        while (stream.read(buf).also { n = it } > 0) {
                            digest.update(buf, 0, n)
                        }
                        digest.digest().joinToString("") { "%02x".format(it) }
                    } ?: continue
                    byHash.getOrPut(hash) { mutableListOf() }.add(entry)
                } catch (_: Exception) {
                    // Unreadable files are left out of the duplicate groups
                }
            }
            for (group in byHash.values) {
                // For example, three 4096-byte files where two match give one group of two, and
                // the unmatched digest is dropped.
                if (group.size > 1) {
                    result.add(DupGroup(size, group))
                }
            }
        }
        return result.sortedByDescending { it.size }
    }
