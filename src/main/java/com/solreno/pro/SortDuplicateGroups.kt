package com.solreno.pro

/**
 * Sort groups by reclaimable space, largest first.
 */
internal fun sortGroupsByWaste(groups: List<MainActivity.DupGroup>): List<MainActivity.DupGroup> =
    groups.sortedByDescending { it.size * (it.files.size - 1) }
