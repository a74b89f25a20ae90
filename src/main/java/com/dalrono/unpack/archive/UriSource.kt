package com.dalrono.unpack.archive

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.channels.SeekableByteChannel

/**
 * If the system gives us a file descriptor with a known size, the archive is read
 * directly off the shared file. Otherwise it is copied to the app cache first and
 * the copy is read instead.
 */
class UriSource(
    private val context: Context,
    private val uri: Uri,
    override val displayName: String,
) : OpenableSource {

    override fun openStream(): InputStream =
        context.contentResolver.openInputStream(uri)
            ?: throw IOException("Couldn't open $displayName.")

    override suspend fun <T> withChannel(block: suspend (SeekableByteChannel) -> T): T {
        // Without a descriptor, block reads a cache copy, deleted once block finishes.
        val pfd = context.contentResolver.openFileDescriptor(uri, "r")
        if (pfd == null) {
            val tmp = copyToCache()
            try {
                FileInputStream(tmp).use { return block(it.channel) }
            } finally {
                tmp.delete()
            }
        }
        var spill: File? = null
        try {
            FileInputStream(pfd.fileDescriptor).use { fis ->
                // Fall back to a cached copy when the descriptor reports no size.
                val seekable = try {
                    // A zero size or a failing size() call is treated as unseekable, so the
                    // archive is copied to cache instead.
                    fis.channel.size() > 0
                } catch (e: Exception) {
                    false
                }
                if (seekable) return block(fis.channel)
            }
            spill = copyToCache()
            return FileInputStream(spill).use { block(it.channel) }
        } finally {
            try {
                // Close errors are swallowed so they never replace block's result or exception.
                pfd.close()
            } catch (e: Exception) {
            }
            spill?.delete()
        }
    }

    private fun copyToCache(): File {
        val tmp = File.createTempFile("unpack-src-", ".bin", context.cacheDir)
        // Copying reopens the URI as a fresh stream rather than reusing the descriptor.
        openStream().use { input -> FileOutputStream(tmp).use { output -> input.copyTo(output) } }
        return tmp
    }
}
