/*
 * Holds one listing pass's result; the getters below recompute their summaries from the entry list
 * on every read.
 */
package com.dalrono.unpack.archive

import com.dalrono.unpack.detect.ArchiveFormat
import com.dalrono.unpack.detect.Detection

/** Result of a listing pass. */
data class ArchiveListing(
    val fileName: String,
    val detection: Detection,
    val entries: List<ArchiveEntry>,
    val needsPasswordToList: Boolean = false,
    val error: String? = null,
) {
    val format: ArchiveFormat get() = detection.format
    val fileCount: Int get() = entries.count { !it.isDirectory }
    /**
     * Directories and entries of unknown size (-1) add nothing to the sum.
     */
    val totalSize: Long get() = entries.filter { !it.isDirectory && it.size >= 0 }.sumOf { it.size }
    val anyEncrypted: Boolean get() = entries.any { it.encrypted }
}
