/*
 * Immutable state for the whole unpack UI: the open archive and its listing, the destination
 * choice, extraction progress and result, and error text. The getters below derive the format and
 * the file selection from the stored fields.
 */
package com.dalrono.unpack.ui

import com.dalrono.unpack.archive.ArchiveEntry
import com.dalrono.unpack.archive.ExtractResult
import com.dalrono.unpack.archive.ProgressUpdate
import com.dalrono.unpack.detect.ArchiveFormat
import com.dalrono.unpack.detect.Detection

/** Single source of truth for the whole UI. */
data class UnpackUiState(
    val screen: ScreenKind = ScreenKind.Home,

    // --- working archive ---
    val fileName: String = "",
    val detection: Detection? = null,
    val entries: List<ArchiveEntry> = emptyList(),
    val selected: Set<String> = emptySet(),   // entry paths
    val listingError: String? = null,
    val needsPasswordToList: Boolean = false,
    val password: String = "",
    val hidePassword: Boolean = true,

    // --- destination ---
    val fallbackTreeLabel: String = "",   // last used folder, human label
    val destLabel: String = "",
    val destUsedTree: Boolean = false,
    val destNextToArchive: Boolean = false,
    val folderName: String = "",
    val showDestSheet: Boolean = false,

    // --- extraction ---
    val progress: ProgressUpdate? = null,
    val result: ExtractResult? = null,
    val conflictName: String? = null,

    // --- errors ---
    val errorTitle: String? = null,
    val errorMessage: String? = null,

    /** Non-null while the sample archive is open. */
    val sampleLabel: String? = null,
) {
    val format: ArchiveFormat? get() = detection?.format
    /**
     * Only non-directory entries whose path is in selected are returned; selected paths with no
     * matching entry are ignored.
     */
    val selectedFiles: List<ArchiveEntry> get() = entries.filter { !it.isDirectory && it.path in selected }
    /**
     * Directories are left out, so a folder-only archive gives false. Example: files a and b with
     * selected {a} gives false.
     */
    val allFilesSelected: Boolean
        get() {
            val files = entries.filter { !it.isDirectory }
            // The isNotEmpty check is needed because all on an empty list returns true.
            return files.isNotEmpty() && files.all { it.path in selected }
        }
}
