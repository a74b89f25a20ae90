/*
 * Maps lists of path segments to files under a local root directory, which the constructor
 * creates, and performs existence checks, folder creation, writes and free-name lookup on them.
 * Every operation resolves its path through fileOf. fileOf rejects names that
 * PathGuard.safeSegments refuses and any path whose canonical form leaves the root, throwing
 * SecurityException in both cases.
 */
package com.dalrono.unpack.archive

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/** Writes under a plain directory. */
class FileDestStore(private val root: File) : DestStore {

    init {
        root.mkdirs()
    }

    private fun fileOf(segments: List<String>): File {
        val safe = PathGuard.safeSegments(segments.joinToString("/"))
            ?: throw SecurityException("Refused path: ${segments.joinToString("/")}")
        val f = safe.fold(root) { acc, seg -> File(acc, seg) }
        // Belt and suspenders: must stay inside root after canonicalization.
        val rc = root.canonicalFile
        val fc = f.canonicalFile
        // The separator suffix stops a sibling such as /x/outdir from passing as inside root
        // /x/out.
        if (!fc.path.startsWith(rc.path + File.separator) && fc != rc) {
            throw SecurityException("Zip-slip refused: ${segments.joinToString("/")}")
        }
        return f
    }

    override fun exists(segments: List<String>): Boolean = fileOf(segments).exists()

    override fun createDirectory(segments: List<String>) {
        fileOf(segments).mkdirs()
    }

    override fun openWrite(segments: List<String>, overwrite: Boolean): OutputStream {
        val f = fileOf(segments)
        // Parent folders are created before the overwrite check, so they stay even when the write
        // is refused.
        f.parentFile?.mkdirs()
        if (f.exists() && !overwrite) throw IOException("Exists: ${f.path}")
        return FileOutputStream(f)
    }

    override fun uniqueSegments(segments: List<String>): List<String> {
        if (segments.isEmpty() || !exists(segments)) return segments
        val name = segments.last()
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var n = 1
        while (true) {
            // For example, a taken "a.txt" tries "a (1).txt", then "a (2).txt". ".cfg" has its dot
            // at index 0, so it becomes ".cfg (1)".
            val candidate = segments.dropLast(1) + "$stem ($n)$ext"
            if (!exists(candidate)) return candidate
            n++
        }
    }
}
