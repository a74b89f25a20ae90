/*
 * Serves a local file as an archive source: each openStream call returns a new FileInputStream,
 * and withChannel lends that stream's FileChannel to a block, closing the stream when the block
 * ends.
 */
package com.dalrono.unpack.archive

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.channels.SeekableByteChannel

/** Local-file archive source. */
class FileSource(val file: File, override val displayName: String = file.name) : OpenableSource {
    override fun openStream(): InputStream = FileInputStream(file)
    override suspend fun <T> withChannel(block: suspend (SeekableByteChannel) -> T): T =
        FileInputStream(file).use { block(it.channel) }
}
