package com.dalrono.unpack.archive

import java.io.InputStream
import java.nio.channels.SeekableByteChannel

/**
 * Abstraction over the archive input.
 *
 * - [openStream]  → forward-only stream
 * - [withChannel] → random-access handle
 */
interface OpenableSource {
    /** Human-readable name of the archive. */
    val displayName: String

    /** Open a new sequential stream.  Caller closes it. */
    fun openStream(): InputStream

    /**
     * Run [block] with a seekable [SeekableByteChannel] over the archive.
     * The channel is closed automatically when [block] returns.
     */
    suspend fun <T> withChannel(block: suspend (SeekableByteChannel) -> T): T
}
