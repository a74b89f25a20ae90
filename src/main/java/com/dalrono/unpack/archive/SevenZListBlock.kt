/*
 * Lists a 7z archive read from a seekable channel, giving one entry per archive member with a
 * normalized path.
 */
package com.dalrono.unpack.archive

import com.dalrono.unpack.detect.Detection

import java.nio.channels.SeekableByteChannel

import org.apache.commons.compress.archivers.sevenz.SevenZFile

internal class SevenZListBlock(
    private val password: CharArray?,
    private val source: OpenableSource,
    private val detection: Detection,
) : suspend (SeekableByteChannel) -> ArchiveListing {
    /**
     * The reader is closed after mapping; entries are marked encrypted whenever a password was
     * given, not from per-entry flags, and compressed size stays -1 (unknown).
     */
    override suspend fun invoke(channel: SeekableByteChannel): ArchiveListing = ArchiveEngine.sevenZ(channel, password).use { sz ->
        val entries = sz.entries.map { e ->
            ArchiveEntry(
                path = ArchiveEngine.normalizeEntryPath(e.name ?: ""),
                isDirectory = e.isDirectory,
                size = e.size,
                compressedSize = -1,
                encrypted = password != null,
            )
        }
        ArchiveListing(source.displayName, detection, entries, needsPasswordToList = false)
    }
}
