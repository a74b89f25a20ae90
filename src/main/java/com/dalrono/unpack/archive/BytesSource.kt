/*
 * Serves the in-memory bytes as a fresh stream on each call, or writes them to a temporary file to
 * lend out a seekable channel.
 */
package com.dalrono.unpack.archive

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.nio.channels.SeekableByteChannel

/** Bytes held in memory. Spilled to a temp file for channel access. */
class BytesSource(private val bytes: ByteArray, override val displayName: String) : OpenableSource {
    override fun openStream(): InputStream = ByteArrayInputStream(bytes)
    override suspend fun <T> withChannel(block: suspend (SeekableByteChannel) -> T): T {
        val tmp = File.createTempFile("unpack-", "-src")
        return try {
            tmp.writeBytes(bytes)
            FileSource(tmp, displayName).withChannel(block)
        } finally {
            // Runs whether or not the block throws, removing the temporary copy once the channel
            // has been used.
            tmp.delete()
        }
    }
}
