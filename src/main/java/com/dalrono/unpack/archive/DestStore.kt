package com.dalrono.unpack.archive

import java.io.IOException
import java.io.OutputStream

/** Write target for extraction. */
interface DestStore {
    /**
     * Every path is passed as a list of name segments, not a joined string.
     */
    fun exists(segments: List<String>): Boolean
    fun createDirectory(segments: List<String>)

    /** Opens [segments] for writing. */
    @Throws(IOException::class)
    fun openWrite(segments: List<String>, overwrite: Boolean): OutputStream

    /** Returns a free variant of [segments]. */
    fun uniqueSegments(segments: List<String>): List<String>
}
