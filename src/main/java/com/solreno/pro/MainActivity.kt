/*
 * Drives a four-tab storage utility screen: a dashboard of battery, storage and app-data sizes, a
 * duplicate finder, a large-file finder and a folder organizer. The three folder tools share one
 * Storage Access Framework folder picker. Its result is routed by pendingPickTarget into that
 * tool's own tree URI, which later scans and actions read. Scans run on the IO dispatcher inside
 * mainScope and then return to the main thread to fill a results LinearLayout. Each launch in this
 * file is preceded by setBusy(true), which disables the shared action buttons, and destructive
 * actions first pass through a confirmation dialog.
 */
package com.solreno.pro

import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var bottomNav: BottomNavigationView

    private lateinit var viewDashboard: ScrollView
    private lateinit var viewDuplicates: ScrollView
    private lateinit var viewLargeFiles: ScrollView
    private lateinit var viewOrganizer: ScrollView

    // Dashboard
    private lateinit var batteryText: TextView
    private lateinit var storageText: TextView
    private lateinit var appCacheText: TextView
    private lateinit var refreshDashboardButton: Button

    // Duplicates
    private lateinit var dupFolderPathText: TextView
    private lateinit var dupChooseFolderButton: Button
    private lateinit var dupScanButton: Button
    /**
     * Internal rather than private, so other code in the same module can write status messages
     * into it; the same holds for the other internal organizer views below.
     */
    internal lateinit var dupStatusText: TextView
    private lateinit var dupResultsContainer: LinearLayout
    private lateinit var dupDeleteButton: Button

    // Large Files
    private lateinit var lfFolderPathText: TextView
    private lateinit var lfChooseFolderButton: Button
    private lateinit var lfScanButton: Button
    private lateinit var lfStatusText: TextView
    private lateinit var lfResultsContainer: LinearLayout

    // Organizer
    private lateinit var orgFolderPathText: TextView
    private lateinit var orgChooseFolderButton: Button
    private lateinit var orgPreviewButton: Button
    internal lateinit var orgStatusText: TextView
    internal lateinit var orgResultsContainer: LinearLayout
    internal lateinit var orgApplyButton: Button

    /**
     * Launched bodies run on the main thread, so they may touch views directly. The SupervisorJob
     * keeps one failing job from cancelling the scope or its sibling jobs. The scope lives until
     * onDestroy cancels it.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Filled once in bindViews and toggled as a group by setBusy. The per-row Delete buttons built
     * in renderLargeFiles are not in this list, so setBusy leaves them enabled.
     */
    private val actionButtons = mutableListOf<View>()
    /**
     * Nesting counter for overlapping background jobs; the UI counts as busy while it is above
     * zero.
     */
    private var busyCount = 0

    // -- Folder selection ---------------------------------------------------

    private var dupTreeUri: Uri? = null
    private var lfTreeUri: Uri? = null
    private var orgTreeUri: Uri? = null

    private enum class PickTarget { DUPLICATES, LARGE_FILES, ORGANIZER }
    /**
     * Set by a tool's Choose-folder click just before the picker opens, and read when the picker
     * returns so the folder goes to the tab that asked for it.
     */
    private var pendingPickTarget: PickTarget? = null

    /**
     * Registered in a property initializer, so the launcher exists during construction, before the
     * activity reaches STARTED as the Activity Result API requires. A cancelled picker delivers
     * null, which leaves every stored folder unchanged.
     */
    private val openFolderLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri: Uri? ->
        if (treeUri != null) {
            // Persists the read and write grant so the tree stays usable after the process
            // restarts. The requested flags must be among those the picker granted, or the
            // platform throws SecurityException.
            contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // With no pending target the branch does nothing, although the persistable permission
            // has already been taken above.
            when (pendingPickTarget) {
                PickTarget.DUPLICATES -> {
                    dupTreeUri = treeUri
                    // Displays the URI's path, falling back to the full URI string when the path
                    // is null; the same pattern is used for the other two tabs.
                    dupFolderPathText.text = treeUri.path ?: treeUri.toString()
                }
                PickTarget.LARGE_FILES -> {
                    lfTreeUri = treeUri
                    lfFolderPathText.text = treeUri.path ?: treeUri.toString()
                }
                PickTarget.ORGANIZER -> {
                    orgTreeUri = treeUri
                    orgFolderPathText.text = treeUri.path ?: treeUri.toString()
                }
                null -> {}
            }
        }
    }

    // -- Lifecycle ----------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A recreated activity (e.g. after rotation) still owes the open picker's result to its tab.
        pendingPickTarget = savedInstanceState?.getString("pendingPickTarget")?.let { PickTarget.valueOf(it) }

        // Order matters here: bindViews must run before every setup call, because those calls
        // reach lateinit views and would throw if the views were not yet assigned. The dashboard
        // is then filled once at start.
        bindViews()
        setupTabs()
        setupDashboard()
        setupDuplicates()
        setupLargeFiles()
        setupOrganizer()
        refreshDashboard()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as the enum name, or null when no pick is pending, so onCreate can rebuild it
        // with PickTarget.valueOf.
        outState.putString("pendingPickTarget", pendingPickTarget?.name)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any scan or action still in flight, so its later UI updates
        // never run against a destroyed activity.
        mainScope.cancel()
    }

    // -- View binding -------------------------------------------------------

    private fun bindViews() {
        toolbar = findViewById(R.id.toolbar)
        progressIndicator = findViewById(R.id.progressIndicator)
        bottomNav = findViewById(R.id.bottomNav)

        viewDashboard = findViewById(R.id.viewDashboard)
        viewDuplicates = findViewById(R.id.viewDuplicates)
        viewLargeFiles = findViewById(R.id.viewLargeFiles)
        viewOrganizer = findViewById(R.id.viewOrganizer)

        batteryText = findViewById(R.id.batteryText)
        storageText = findViewById(R.id.storageText)
        appCacheText = findViewById(R.id.appCacheText)
        refreshDashboardButton = findViewById(R.id.refreshDashboardButton)

        dupFolderPathText = findViewById(R.id.dupFolderPathText)
        dupChooseFolderButton = findViewById(R.id.dupChooseFolderButton)
        dupScanButton = findViewById(R.id.dupScanButton)
        dupStatusText = findViewById(R.id.dupStatusText)
        dupResultsContainer = findViewById(R.id.dupResultsContainer)
        dupDeleteButton = findViewById(R.id.dupDeleteButton)

        lfFolderPathText = findViewById(R.id.lfFolderPathText)
        lfChooseFolderButton = findViewById(R.id.lfChooseFolderButton)
        lfScanButton = findViewById(R.id.lfScanButton)
        lfStatusText = findViewById(R.id.lfStatusText)
        lfResultsContainer = findViewById(R.id.lfResultsContainer)

        orgFolderPathText = findViewById(R.id.orgFolderPathText)
        orgChooseFolderButton = findViewById(R.id.orgChooseFolderButton)
        orgPreviewButton = findViewById(R.id.orgPreviewButton)
        orgStatusText = findViewById(R.id.orgStatusText)
        orgResultsContainer = findViewById(R.id.orgResultsContainer)
        orgApplyButton = findViewById(R.id.orgApplyButton)

        // Each onCreate belongs to a new activity instance, so this list starts empty and holds
        // each button once.
        actionButtons.addAll(listOf(
            refreshDashboardButton,
            dupChooseFolderButton, dupScanButton, dupDeleteButton,
            lfChooseFolderButton, lfScanButton,
            orgChooseFolderButton, orgPreviewButton, orgApplyButton
        ))
    }

    // -- Busy state ---------------------------------------------------------

    fun setBusy(busy: Boolean) {
        // Example: two scans start (count 2), one finishes (count 1), and the buttons stay
        // disabled until the second one finishes (count 0). The clamp keeps an extra release from
        // driving the count negative.
        busyCount += if (busy) 1 else -1
        if (busyCount < 0) busyCount = 0
        val isBusy = busyCount > 0
        for (b in actionButtons) b.isEnabled = !isBusy
        progressIndicator.visibility = if (isBusy) View.VISIBLE else View.GONE
    }

    // -- Tabs ---------------------------------------------------------------

    /** Switches the visible tab panel to match the selected bottom-nav item. */
    private fun setupTabs() {
        // Maps each bottom-nav item id to its panel; exactly one panel is visible after a
        // selection.
        val tabs = mapOf(
            R.id.navDashboard to viewDashboard,
            R.id.navDuplicates to viewDuplicates,
            R.id.navLargeFiles to viewLargeFiles,
            R.id.navOrganizer to viewOrganizer
        )
        bottomNav.setOnItemSelectedListener { item ->
            for ((id, view) in tabs) view.visibility = if (id == item.itemId) View.VISIBLE else View.GONE
            // Returning true tells the BottomNavigationView to show the item as selected.
            true
        }
    }

    // -- Helpers ------------------------------------------------------------

    private fun formatBytes(bytes: Long): String {
        // Uses binary units and picks the largest unit that fits. Example: 1,572,864 bytes is at
        // least MB but below GB, so it becomes "1.5 MB"; 900 bytes stays "900 B". String.format
        // uses the default locale, so the decimal separator may be a comma.
        val KB = 1024.0
        val MB = KB * 1024.0
        val GB = MB * 1024.0
        return when {
            bytes >= GB -> String.format("%.2f GB", bytes / GB)
            bytes >= MB -> String.format("%.1f MB", bytes / MB)
            bytes >= KB -> String.format("%.1f KB", bytes / KB)
            else -> "$bytes B"
        }
    }

    /**
     * Builds a plain result row; muted rows use the text_muted color. setPadding takes raw pixels.
     */
    private fun makeLabel(text: String, muted: Boolean = false): TextView = TextView(this).apply {
        this.text = text
        setTextColor(ContextCompat.getColor(this@MainActivity, if (muted) R.color.text_muted else R.color.text_primary))
        textSize = 13f
        setPadding(4, 10, 4, 10)
    }

    private fun makeSectionHeader(text: String): TextView = TextView(this).apply {
        this.text = text
        setTextColor(ContextCompat.getColor(this@MainActivity, R.color.accent2))
        textSize = 13f
        // Passing the current typeface keeps its font family and only adds bold.
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setPadding(4, 18, 4, 4)
    }

    // =========================================================================
    // DASHBOARD
    // =========================================================================

    private fun setupDashboard() {
        refreshDashboardButton.setOnClickListener { refreshDashboard() }
    }

    /**
     * Returns 0 for a missing directory. walkTopDown also yields directories, including dir
     * itself, but only regular files add their length.
     */
    private fun dirSize(dir: File): Long {
        if (!dir.exists()) return 0L
        var size = 0L
        dir.walkTopDown().forEach { file ->
            if (file.isFile) size += file.length()
        }
        return size
    }

    private fun refreshDashboard() {
        val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
        // The capacity property is the battery level as a percentage.
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val isCharging = bm.isCharging
        batteryText.text = "Battery: $level%" + if (isCharging) " (charging)" else ""

        // StatFs reads the primary external storage volume. "Used" is total minus availableBytes,
        // so space reserved from apps counts as used: for example, 64 GB total with 20 GB
        // available shows 44 GB used.
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        val total = stat.totalBytes
        val free = stat.availableBytes
        val used = total - free
        storageText.text = "Storage: ${formatBytes(used)} used / ${formatBytes(total)} total (${formatBytes(free)} free)"

        // Sums both the cache and files directories of this app. The walk runs synchronously on
        // the calling thread.
        val appCacheBytes = dirSize(cacheDir) + dirSize(filesDir)
        appCacheText.text = "This app's cache: ${formatBytes(appCacheBytes)}"
    }

    // =========================================================================
    // SAF FILE HELPERS
    // =========================================================================

    data class DocEntry(
        val documentId: String,
        val name: String,
        val size: Long,
        val mimeType: String
    ) {
        /**
         * An entry is a directory only when its MIME type equals the SAF directory type; an empty
         * MIME type, which replaces a null from the cursor, counts as a file.
         */
        val isDirectory get() = mimeType == DocumentsContract.Document.MIME_TYPE_DIR
    }

    /** Lists all immediate children of a SAF directory. */
    fun listChildren(treeUri: Uri, parentDocumentId: String): List<DocEntry> {
        // The children URI is scoped to treeUri, so parentDocumentId must name a document inside
        // that granted tree.
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocumentId)
        val results = mutableListOf<DocEntry>()
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        )
        // A null cursor yields an empty list. use closes the cursor even if reading a row throws.
        contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
            val idIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            // A provider that omits the size column gives index -1, and such entries get size 0
            // rather than a failed read.
            val sizeIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
            val mimeIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
            while (cursor.moveToNext()) {
                results.add(
                    DocEntry(
                        documentId = cursor.getString(idIdx),
                        name = cursor.getString(nameIdx) ?: "",
                        size = if (sizeIdx >= 0) cursor.getLong(sizeIdx) else 0L,
                        mimeType = cursor.getString(mimeIdx) ?: ""
                    )
                )
            }
        }
        return results
    }

    /** Recursively walks a directory tree and collects all files (not the dirs themselves). */
    fun walkRecursive(treeUri: Uri, parentDocumentId: String, into: MutableList<DocEntry>) {
        // Issues one provider query per directory and recurses depth-first into each subdirectory.
        // Only non-directory entries are appended, in the order the provider lists them.
        for (entry in listChildren(treeUri, parentDocumentId)) {
            if (entry.isDirectory) walkRecursive(treeUri, entry.documentId, into)
            else into.add(entry)
        }
    }

    // =========================================================================
    // DUPLICATE FINDER
    // =========================================================================

    /** A group of files found to be duplicates of each other, with the size of each copy. */
    data class DupGroup(val size: Long, val files: List<DocEntry>)

    /**
     * Results of the last duplicate scan, after sorting. The checkbox map stores indexes into this
     * list, so it must not be replaced without re-rendering before a delete.
     */
    private var dupGroups: List<DupGroup> = listOf()

    private fun setupDuplicates() {
        dupChooseFolderButton.setOnClickListener {
            pendingPickTarget = PickTarget.DUPLICATES
            openFolderLauncher.launch(null)
        }
        dupScanButton.setOnClickListener { scanDuplicates() }
        dupDeleteButton.setOnClickListener { confirmDeleteDuplicates() }
    }

    /** Scans the chosen folder for duplicate files in the background and shows the groups found. */
    fun scanDuplicates() {
        // Without a chosen folder the method only shows a message and starts no work.
        val uri = dupTreeUri ?: run { dupStatusText.text = "Choose a folder first."; return }
        dupStatusText.text = "Scanning for duplicates… this can take a moment."
        dupResultsContainer.removeAllViews()
        // Hides Delete while a scan runs, so no deletion can start against results that are about
        // to be replaced.
        dupDeleteButton.visibility = View.GONE
        setBusy(true)

        mainScope.launch {
            // withContext runs the search on the IO pool and resumes this coroutine on the main
            // thread with its result.
            val groups = withContext(Dispatchers.IO) {
                findDuplicateGroups(uri)
            }
            dupGroups = sortGroupsByWaste(groups)
            setBusy(false)
            renderDuplicates()
            // Each group wastes every copy but one. Example: three copies of a 4 MB file give 4 MB
            // × (3 − 1) = 8 MB. Summing the unsorted groups gives the same total as the sorted
            // list.
            val wastedBytes = groups.sumOf { g -> g.size * (g.files.size - 1) }
            dupStatusText.text = "Found ${groups.size} duplicate group(s) (${formatBytes(wastedBytes)} could be freed)."
        }
    }

    /** Stores which checkbox belongs to which [groupIndex, fileIndex] for deletion. */
    private val dupCheckboxMap = mutableMapOf<CheckBox, Pair<Int, Int>>()

    private fun renderDuplicates() {
        // Clearing the map together with the views drops checkboxes from the previous render, so
        // stale indexes cannot reach a delete.
        dupResultsContainer.removeAllViews()
        dupCheckboxMap.clear()

        if (dupGroups.isEmpty()) {
            dupResultsContainer.addView(makeLabel("No duplicate files found.", muted = true))
            dupDeleteButton.visibility = View.GONE
            return
        }

        // gi is the index into dupGroups that the checkbox map records for each file.
        for ((gi, group) in dupGroups.withIndex()) {
            val wastedBytes = group.size * (group.files.size - 1)
            dupResultsContainer.addView(makeSectionHeader(
                "${formatBytes(group.size)} each · ${group.files.size} copies · ${formatBytes(wastedBytes)} wasted"
            ))

            // fi indexes into group.files. Because index 0 is never given a checkbox, each group
            // keeps at least one copy out of any delete selection.
            for ((fi, file) in group.files.withIndex()) {
                if (fi == 0) {
                    // Keep one copy untouched and labelled.
                    dupResultsContainer.addView(makeLabel("${file.name}  (kept)", muted = true))
                } else {
                    // Extra copies are shown with a checkbox so the user can pick which to delete.
                    val cb = CheckBox(this).apply {
                        text = file.name
                        isChecked = true // default: selected for deletion
                        setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_primary))
                    }
                    // Keys on the CheckBox instance itself, so confirmDeleteDuplicates can read
                    // each box's live checked state.
                    dupCheckboxMap[cb] = gi to fi
                    dupResultsContainer.addView(cb)
                }
            }
        }
        dupDeleteButton.visibility = View.VISIBLE
    }

    private fun confirmDeleteDuplicates() {
        // Collects the (group, file) index pairs of the ticked boxes. Example: ticks on (0,1) and
        // (2,3) resolve to the second file of group 0 and the fourth file of group 2.
        val checked = dupCheckboxMap.filter { it.key.isChecked }.values
        val toDelete = checked.map { (gi, fi) -> dupGroups[gi].files[fi] }
        if (toDelete.isEmpty()) {
            dupStatusText.text = "No files selected to delete."
            return
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("Delete duplicate files?")
            .setMessage("This will permanently delete ${toDelete.size} file(s). This cannot be undone.")
            .setPositiveButton("Delete") { _, _ ->
                val uri = dupTreeUri ?: return@setPositiveButton
                setBusy(true)
                mainScope.launch {
                    deleteSelectedDuplicates(toDelete, uri)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // =========================================================================
    // LARGE FILE FINDER
    // =========================================================================

    private fun setupLargeFiles() {
        lfChooseFolderButton.setOnClickListener {
            pendingPickTarget = PickTarget.LARGE_FILES
            openFolderLauncher.launch(null)
        }
        lfScanButton.setOnClickListener { scanLargeFiles() }
    }

    /** Lists files of 10 MB and up in the chosen folder. */
    fun scanLargeFiles() {
        // Without a chosen folder the method only shows a message and starts no work.
        val uri = lfTreeUri ?: run { lfStatusText.text = "Choose a folder first."; return }
        lfStatusText.text = "Scanning for large files…"
        lfResultsContainer.removeAllViews()
        setBusy(true)

        mainScope.launch {
            val large = withContext(Dispatchers.IO) {
                // Threshold: 10 MB
                findLargeFiles(uri, 10L * 1024 * 1024)
            }
            // The busy state is released before rendering, so the buttons become usable again as
            // soon as the results appear.
            setBusy(false)
            lfStatusText.text = if (large.isEmpty()) {
                "No files over 10 MB found."
            } else {
                "Top ${large.size} largest files (10 MB and up)."
            }
            // Passes the tree URI the scan used, so row deletions act within that same tree even
            // if another folder is chosen later.
            renderLargeFiles(large, uri)
        }
    }

    private fun renderLargeFiles(files: List<DocEntry>, rootUri: Uri) {
        lfResultsContainer.removeAllViews()
        if (files.isEmpty()) {
            lfResultsContainer.addView(makeLabel("Nothing large here.", muted = true))
            return
        }
        for (file in files) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(4, 8, 4, 8)
            }
            val info = TextView(this).apply {
                text = "${file.name}  (${formatBytes(file.size)})"
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_primary))
                textSize = 13f
                // Zero width with weight 1 lets the name take all remaining row width, while the
                // Delete button keeps its natural size on the right.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val deleteBtn = Button(this).apply {
                text = "Delete"
                textSize = 11f
                // Each row's listener captures its own file entry, so the dialog and the deletion
                // name exactly that row's file.
                setOnClickListener {
                    MaterialAlertDialogBuilder(this@MainActivity)
                        .setTitle("Delete this file?")
                        .setMessage("This will permanently delete:\n${file.name}")
                        .setPositiveButton("Delete") { _, _ ->
                            setBusy(true)
                            // Busy is set before the launch; the coroutine itself carries out the
                            // deletion of this one file within rootUri.
                            mainScope.launch { deleteLargeFile(rootUri, file) }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }
            row.addView(info)
            row.addView(deleteBtn)
            lfResultsContainer.addView(row)
        }
    }

    // =========================================================================
    // FOLDER ORGANIZER
    // =========================================================================

    private fun setupOrganizer() {
        orgChooseFolderButton.setOnClickListener {
            pendingPickTarget = PickTarget.ORGANIZER
            openFolderLauncher.launch(null)
        }
        orgPreviewButton.setOnClickListener { previewOrganize() }
        orgApplyButton.setOnClickListener { confirmApplyOrganize() }
    }

    /** Map from category name to the file extensions that belong to it. Unlisted extensions go to "Other". */
    private val categoryMap = mapOf(
        "Images" to setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "svg", "heic"),
        "Documents" to setOf("pdf", "doc", "docx", "txt", "rtf", "xls", "xlsx", "ppt", "pptx", "csv"),
        "Videos" to setOf("mp4", "mov", "avi", "mkv", "wmv", "flv"),
        "Audio" to setOf("mp3", "wav", "flac", "aac", "m4a", "ogg"),
        "Archives" to setOf("zip", "rar", "7z", "tar", "gz")
    )

    /** Returns which category a filename falls into based on categoryMap. Defaults to "Other". */
    fun categorize(name: String): String {
        // Only the text after the last dot counts, lowercased. "photo.JPG" gives "jpg", so Images;
        // "backup.tar.gz" gives "gz", so Archives; a name with no dot gives an empty extension,
        // which matches no set.
        val ext = name.substringAfterLast('.', "").lowercase()
        // mapOf keeps insertion order, so categories are checked in the order listed and the first
        // match wins; no extension appears in two sets.
        for ((category, exts) in categoryMap) {
            if (ext in exts) return category
        }
        return "Other"
    }

    /** Planning step: builds the per-category plan for the chosen folder without moving anything. */
    private fun previewOrganize() {
        val uri = orgTreeUri ?: run { orgStatusText.text = "Choose a folder first."; return }
        orgStatusText.text = "Building organize plan…"
        orgResultsContainer.removeAllViews()
        // Apply stays hidden until a new plan has been built and found non-empty.
        orgApplyButton.visibility = View.GONE
        setBusy(true)

        mainScope.launch {
            val plan = withContext(Dispatchers.IO) { buildOrganizePlan(uri) }
            // The plan is stored before rendering, so the shown plan and orgPlan always match.
            orgPlan = plan
            setBusy(false)
            renderOrganizePlan(plan)
            if (plan.isEmpty()) {
                orgStatusText.text = "This folder has no loose files to organize."
            } else {
                // Counts files across every category. Example: 12 images and 3 PDFs give "15
                // file(s) across 2 categories".
                val total = plan.values.sumOf { it.size }
                orgStatusText.text = "$total file(s) across ${plan.size} categories will be moved into subfolders."
                orgApplyButton.visibility = View.VISIBLE
            }
        }
    }

    /** Last plan built by previewOrganize. */
    var orgPlan: Map<String, List<DocEntry>> = emptyMap()

    private fun renderOrganizePlan(plan: Map<String, List<DocEntry>>) {
        orgResultsContainer.removeAllViews()
        for ((category, files) in plan) {
            // Total bytes of the category, shown next to its file count.
            val size = files.sumOf { it.size }
            orgResultsContainer.addView(makeSectionHeader(
                "$category — ${files.size} file(s), ${formatBytes(size)}"
            ))
        }
    }

    private fun confirmApplyOrganize() {
        // Does nothing without a chosen folder; otherwise the organize run goes ahead only after
        // the user confirms.
        val uri = orgTreeUri ?: return
        MaterialAlertDialogBuilder(this)
            .setTitle("Organize this folder?")
            .setMessage("Files will be moved into subfolders by type (Images, Documents, Videos, etc.).")
            .setPositiveButton("Organize") { _, _ ->
                setBusy(true)
                // Busy is set before the launch; the move work itself happens inside the launched
                // call.
                mainScope.launch { applyOrganizeMoves(uri) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // =========================================================================
    // SAF HELPERS
    // =========================================================================

    /** Finds a child directory by name, creating it if it doesn't exist yet. Returns its documentId. */
    fun findOrCreateDir(treeUri: Uri, parentDocumentId: String, name: String): String {
        // Only directories match, compared without regard to case, so an existing "images" folder
        // is reused for "Images" and a plain file with that name is skipped.
        for (child in listChildren(treeUri, parentDocumentId)) {
            if (child.isDirectory && child.name.equals(name, ignoreCase = true)) return child.documentId
        }
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, parentDocumentId)
        // createDocument returns null when the provider cannot create the folder, and that is
        // turned into an exception here. The provider may pick its own display name for the new
        // folder.
        val newDirUri = DocumentsContract.createDocument(
            contentResolver, parentUri, DocumentsContract.Document.MIME_TYPE_DIR, name
        ) ?: throw Exception("Could not create folder $name")
        // Returns the id of the new folder, derived from its document URI, so callers can address
        // it directly.
        return DocumentsContract.getDocumentId(newDirUri)
    }

}
