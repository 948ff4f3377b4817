/*
 * Checks the Large Files tab. A scan lists files of at least 10 MB under the tree, largest first,
 * each with its own Delete button, and keeps at most 30. Deleting asks first and then scans again.
 */
package com.solreno.pro

import com.solreno.pro.stubs.Phone
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LargeFilesTest : AppTest() {
    private val mb = 1024L * 1024

    /**
     * setLength grows the empty file to size without writing data, so files of tens of MB cost
     * little time.
     */
    private fun sparse(path: String, size: Long) = file(path, ByteArray(0)).also { RandomAccessFile(it, "rw").use { f -> f.setLength(size) } }

    @Test
    fun scanListsFilesOf10MbAndUpLargestFirst() {
        // 10 MB exactly is listed, while a/almost, 0.1 MB short, is not.
        sparse("a/b/big", 12 * mb); sparse("ten", 10 * mb); sparse("a/almost", 10 * mb - mb / 10)
        tap("Large Files", "Choose folder", "Scan")
        assertEquals(listOf("Top 2 largest files (10 MB and up).", "big  (12.0 MB)", "[Delete]", "ten  (10.0 MB)", "[Delete]"),
            screenAfter("[Scan]"))
    }

    @Test
    fun scanKeepsTheLargest30() {
        // Writes 31 files from 10 MB to 40 MB; only 30 are kept, so the smallest, f0, is dropped.
        for (i in 0..30) sparse("d$i/f$i", 10 * mb + i * mb)
        tap("Large Files", "Choose folder", "Scan")
        val rows = Phone.screen(activity).filter { it.startsWith("f") }
        assertEquals(30, rows.size)
        assertFalse("f0  (10.0 MB)" in rows)
    }

    @Test
    fun deleteRemovesTheFileAndScansAgain() {
        val big = sparse("big", 12 * mb)
        sparse("ten", 10 * mb)
        tap("Large Files", "Choose folder", "Scan", "Delete")
        assertTrue("Delete this file?" in Phone.screen(activity))
        tap("Delete")
        assertFalse(big.exists())
        assertEquals(listOf("Top 1 largest files (10 MB and up).", "ten  (10.0 MB)", "[Delete]"), screenAfter("[Scan]"))
    }

    @Test
    fun mistakesAreTold() {
        tap("Large Files", "Scan")
        assertEquals("Choose a folder first.", text(R.id.lfStatusText))
        // One byte under 10 MB is still too small.
        sparse("almost", 10 * mb - 1)
        tap("Choose folder", "Scan")
        assertEquals(listOf("No files over 10 MB found.", "Nothing large here."), screenAfter("[Scan]"))
    }
}
