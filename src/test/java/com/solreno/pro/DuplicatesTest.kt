/*
 * Checks the Duplicates tab. Files with the same content anywhere under the picked tree form
 * groups, ordered by wasted space, with one copy kept and the others ticked. Deleting asks first
 * and then scans again. A missing folder or an empty selection is reported in the status text.
 */
package com.solreno.pro

import com.solreno.pro.stubs.FolderProvider
import com.solreno.pro.stubs.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DuplicatesTest : AppTest() {
    private val small = ByteArray(1000) { 1 }
    private val large = ByteArray(1500) { 2 }

    /** 3 copies of a small file waste more than 2 of a larger one; one file of that size differs; 2 are empty. */
    private fun fill() {
        file("s1", small); file("a/s2", small); file("a/b/s3", small)
        file("l1", large); file("b/l2", large)
        file("a/other", ByteArray(1500) { 3 })
        file("e1", ByteArray(0)); file("a/b/e2", ByteArray(0))
    }

    @Test
    fun choosingAFolderShowsItOnItsOwnTab() {
        tap("Duplicates", "Choose folder")
        // The folder is shown as the path of the picked tree URI. The other tabs still have no
        // folder, and the grant is persisted for both reading and writing.
        assertEquals(FolderProvider.treeUri(tmp.root).path, text(R.id.dupFolderPathText))
        assertEquals(listOf("No folder chosen", "No folder chosen"), listOf(text(R.id.lfFolderPathText), text(R.id.orgFolderPathText)))
        assertTrue(activity.contentResolver.persistedUriPermissions.single().run { isReadPermission && isWritePermission })
    }

    @Test
    fun scanListsGroupsByWastedSpace() {
        fill()
        tap("Duplicates", "Choose folder", "Scan")
        // Wasted space is the size times the copies beyond the first. 1000 × 2 = 2000 B, shown as
        // 2.0 KB by dividing by 1024, and 1500 × 1 = 1500 B, shown as 1.5 KB; together they make
        // 3500 B, or 3.4 KB. a/other matches l1 only in size, and the two empty files form no
        // group.
        assertEquals(listOf("Found 2 duplicate group(s) (3.4 KB could be freed).",
            "1000 B each · 3 copies · 2.0 KB wasted", "s3  (kept)", "[x] s2", "[x] s1",
            "1.5 KB each · 2 copies · 1.5 KB wasted", "l2  (kept)", "[x] l1", "[Delete selected]"), screenAfter("[Scan]"))
    }

    @Test
    fun deleteRemovesTheCheckedCopiesAndScansAgain() {
        fill()
        // Tapping s2 unticks it, so only s1 and l1 are deleted. Afterwards s3 and s2 still form a
        // group wasting 1000 B, which stays in bytes because it is under 1024.
        tap("Duplicates", "Choose folder", "Scan", "s2", "Delete selected")
        assertTrue("This will permanently delete 2 file(s). This cannot be undone." in Phone.screen(activity))
        tap("Delete")
        assertEquals(listOf(true, true, false, true, false), listOf("a/b/s3", "a/s2", "s1", "b/l2", "l1").map { File(tmp.root, it).exists() })
        assertEquals(listOf("Found 1 duplicate group(s) (1000 B could be freed).",
            "1000 B each · 2 copies · 1000 B wasted", "s3  (kept)", "[x] s2", "[Delete selected]"), screenAfter("[Scan]"))
    }

    @Test
    fun mistakesAreTold() {
        tap("Duplicates", "Scan")
        assertEquals("Choose a folder first.", text(R.id.dupStatusText))
        file("x", small); file("y", large)
        tap("Choose folder", "Scan")
        // x and y differ in size, so nothing groups; once z copies x, tapping z unticks the only
        // ticked copy.
        assertEquals(listOf("Found 0 duplicate group(s) (0 B could be freed).", "No duplicate files found."), screenAfter("[Scan]"))
        file("z", small)
        tap("Scan", "z", "Delete selected")
        assertEquals("No files selected to delete.", text(R.id.dupStatusText))
    }
}
