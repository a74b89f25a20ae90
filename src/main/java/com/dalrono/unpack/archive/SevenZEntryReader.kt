/*
 * Matches entry paths after normalization, so the wanted set must hold normalized paths, and
 * checks the cancel flag once per entry rather than during a write.
 */
package com.dalrono.unpack.archive

import java.io.InputStream
import java.nio.channels.SeekableByteChannel

/** Opens a 7z archive via [ArchiveEngine.sevenZ] and passes each wanted file entry to [write] until cancelled. */
private class SevenZEntryReader(
    private val password: CharArray?,
    private val cancelled: () -> Boolean,
    private val wanted: MutableSet<String>,
    private val write: suspend (String, Long, InputStream) -> Unit
) : suspend (SeekableByteChannel) -> Unit {
    override suspend fun invoke(channel: SeekableByteChannel) {
        // use closes the archive even when write throws or cancellation ends the loop early.
        ArchiveEngine.sevenZ(channel, password).use { z ->
            var e = z.nextEntry
            // A write already in progress finishes before cancellation takes effect.
            while (e != null && !cancelled()) {
                // A null entry name becomes an empty string before it is normalized.
                val name = ArchiveEngine.normalizeEntryPath(e.name.orEmpty())
                if (!e.isDirectory && name in wanted) {
                    write(name, e.size, z.getInputStream(e))
                }
                e = z.nextEntry
            }
        }
    }
}
