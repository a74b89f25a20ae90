package com.dalrono.unpack.detect

/** Outcome of identifying a file. */
data class Detection(
    val format: ArchiveFormat,
    val source: DetectionSource,
    /** Human-readable detail. */
    val notes: String? = null,
)
