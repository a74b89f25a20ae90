package com.dalrono.unpack.archive

/** One entry in the archive. */
data class ArchiveEntry(
    val path: String,
    val isDirectory: Boolean,
    val size: Long = -1,            // uncompressed; -1 if unknown
    val compressedSize: Long = -1,  // -1 if unknown
    val encrypted: Boolean = false,
)
