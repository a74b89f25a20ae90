/*
 * Formats byte counts for display and builds fixed UnpackUiState values for the home, ready,
 * extracting and done screens. sampleReady is the base: sampleProgress and sampleDone copy it and
 * change only the screen and the progress or result fields, so edits to its entries or destination
 * carry into both. sampleHome starts from UnpackUiState's defaults instead. No builder keeps state
 * between calls, and each call returns a new value.
 */
package com.dalrono.unpack.ui

import com.dalrono.unpack.archive.ArchiveEntry
import com.dalrono.unpack.archive.ExtractResult
import com.dalrono.unpack.archive.ProgressUpdate
import com.dalrono.unpack.detect.ArchiveFormat
import com.dalrono.unpack.detect.Detection
import com.dalrono.unpack.detect.DetectionSource

object UiHelpers {

    /** formatSize: negative → "?" | <1000 → "n B" | <1000 KB → "x.x KB" | <1000 MB → "x.x MB" | else GB */
    fun formatSize(bytes: Long): String {
        if (bytes < 0) return "?"
        if (bytes < 1000) return "$bytes B"
        // Thresholds compare against 1000 while units divide by 1024, so 1000 bytes shows as "1.0
        // KB" (about 0.98 rounded up), and 1,248,100 bytes gives kb ≈ 1218.8, then mb ≈ 1.19,
        // shown as "1.2 MB".
        val kb = bytes / 1024.0
        // String.format uses the default locale, so the decimal separator may be a comma.
        if (kb < 1000) return String.format("%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1000) return String.format("%.1f MB", mb)
        // The GB case keeps two decimals, unlike the one-decimal KB and MB cases.
        return String.format("%.2f GB", mb / 1024.0)
    }

    // ── Fixtures (sample data) — for screens/tests ──

    /** Ready screen — one directory, five files (one encrypted); every file is selected. */
    fun sampleReady(): UnpackUiState {
        val entries = listOf(
            ArchiveEntry("photos/", isDirectory = true, size = 0),
            ArchiveEntry("photos/cove.jpg", isDirectory = false, size = 1_248_100),
            ArchiveEntry("photos/unfolded.jpg", isDirectory = false, size = 2_011_400),
            ArchiveEntry("notes/readme.txt", isDirectory = false, size = 1_204),
            ArchiveEntry("notes/secret.txt", isDirectory = false, size = 812, encrypted = true),
            ArchiveEntry("archive.bin", isDirectory = false, size = 44_000_000),
        )
        // The selection holds only file paths: the photos/ directory entry is filtered out, so all
        // five files start selected.
        val files = entries.filter { !it.isDirectory }
        val barePaths = files.map { it.path }
        return UnpackUiState(
            screen = ScreenKind.Ready,
            fileName = "weekend-photos.zip",
            detection = Detection(ArchiveFormat.ZIP, DetectionSource.MAGIC),
            entries = entries,
            selected = barePaths.toSet(),
            fallbackTreeLabel = "Downloads",
            destLabel = "Downloads/weekend-photos",
            destUsedTree = true,
            folderName = "weekend-photos",
            sampleLabel = "SAMPLE",
        )
    }

    /** Home — defaults with a destination label. */
    fun sampleHome(): UnpackUiState = UnpackUiState(
        destLabel = "Downloads",
        sampleLabel = "SAMPLE",
    )

    /** Extracting — 2/4 frame, progress on unfolded.jpg. */
    fun sampleProgress(): UnpackUiState = sampleReady().copy(
        screen = ScreenKind.Extracting,
        showDestSheet = false,
        progress = ProgressUpdate(
            currentPath = "photos/unfolded.jpg",
            filesDone = 2,
            filesTotal = 4,
            bytesDone = 3_261_700L,
            bytesTotal = 47_260_516L,
        ),
        sampleLabel = "SAMPLE",
    )

    /** Done — 4 items, destLabel set. */
    fun sampleDone(): UnpackUiState = sampleReady().copy(
        screen = ScreenKind.Done,
        result = ExtractResult(
            extracted = 4, refused = 0,
            renamed = 0, skipped = 0,
            destLabel = "Downloads/weekend-photos",
        ),
        sampleLabel = "SAMPLE",
    )
}
