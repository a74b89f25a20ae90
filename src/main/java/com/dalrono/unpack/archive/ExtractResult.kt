/*
 * Tallies an extraction's outcome by entry count.
 */
package com.dalrono.unpack.archive

data class ExtractResult(
    val extracted: Int,
    val skipped: Int,
    val renamed: Int,
    val refused: Int,
    val failed: List<String> = emptyList(),
    val cancelled: Boolean = false,
    val destLabel: String = "",
) {
    /**
     * Skipped, renamed or refused entries don't make a result fail.
     */
    val ok: Boolean get() = !cancelled && failed.isEmpty()
}
