/*
 * Checks the Organizer tab. Preview groups only the files directly in the picked folder by the
 * type of their last extension, in any case, and moves nothing. Organize, confirmed after Apply,
 * moves each of those files into a folder named for its type; subfolders are left alone.
 */
package com.solreno.pro

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class OrganizerTest : AppTest() {
    private fun fill() {
        file("Photo.JPG", ByteArray(3)); file("clip.mp4", ByteArray(4)); file("notes.txt", ByteArray(5))
        file("backup.tar.gz", ByteArray(6)); file("README", ByteArray(7)); file("sub/inner.txt", ByteArray(8))
    }

    @Test
    fun previewGroupsTheLooseFilesByType() {
        fill()
        tap("Organizer", "Choose folder", "Preview")
        assertEquals(listOf("5 file(s) across 5 categories will be moved into subfolders.",
            "Images — 1 file(s), 3 B", "Other — 1 file(s), 7 B", "Archives — 1 file(s), 6 B",
            "Videos — 1 file(s), 4 B", "Documents — 1 file(s), 5 B", "[Apply]"), screenAfter("[Preview]"))
        // After Preview the folder still holds the same entries.
        assertEquals(listOf("Photo.JPG", "README", "backup.tar.gz", "clip.mp4", "notes.txt", "sub"), tmp.root.list()!!.sorted())
    }

    @Test
    fun typeComesFromTheLastExtensionInAnyCase() {
        // Only the last extension counts, so c.jpg.bak is Other and gz.Txt is Documents; a name
        // with no dot is Other.
        assertEquals(listOf("Images", "Archives", "Documents", "Other", "Other", "Audio"),
            listOf("a.JPG", "b.tar.gz", "gz.Txt", "README", "c.jpg.bak", "d.mp3").map(activity::categorize))
    }

    @Test
    fun applyMovesEachFileIntoItsCategoryFolder() {
        fill()
        // The test expects Photo.JPG in this existing lowercase images folder rather than in a new
        // Images one.
        File(tmp.root, "images").mkdir()
        tap("Organizer", "Choose folder", "Preview", "Apply", "Organize")
        assertEquals(listOf("Archives/backup.tar.gz", "Documents/notes.txt", "Other/README", "Videos/clip.mp4",
            "images/Photo.JPG", "sub/inner.txt"),
            tmp.root.walk().filter { it.isFile }.map { it.relativeTo(tmp.root).path }.sorted().toList())
        assertEquals(listOf("Moved 5 file(s)."), screenAfter("[Preview]"))
    }

    @Test
    fun mistakesAreTold() {
        tap("Organizer", "Preview")
        assertEquals("Choose a folder first.", text(R.id.orgStatusText))
        file("sub/inner.txt", ByteArray(1))
        tap("Choose folder", "Preview")
        assertEquals(listOf("This folder has no loose files to organize."), screenAfter("[Preview]"))
        // A file named Other, itself of type Other, stands where the Other folder would be made,
        // so its move fails.
        file("Other", ByteArray(1))
        tap("Preview", "Apply", "Organize")
        assertEquals(listOf("Moved 0 file(s). 1 failed."), screenAfter("[Preview]"))
    }
}
