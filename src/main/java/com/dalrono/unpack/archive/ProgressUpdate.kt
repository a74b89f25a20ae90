/*
 * Progress snapshot: current path, with file and byte counts, done and total.
 */
package com.dalrono.unpack.archive

data class ProgressUpdate(
    val currentPath: String,
    val filesDone: Int,
    val filesTotal: Int,
    val bytesDone: Long,
    val bytesTotal: Long,
)
