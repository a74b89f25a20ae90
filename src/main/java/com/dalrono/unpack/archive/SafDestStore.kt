/*
 * Implements DestStore on a Storage Access Framework document tree, resolving paths by walking
 * DocumentFile children by name. Construction opens the tree URI, then reuses or creates each
 * subfolder segment to fix destRoot, so bad folders fail before any write. Every later lookup,
 * folder creation and write starts from destRoot. ensureFolder creates missing folders and refuses
 * a segment already taken by a file. Writes choose a MIME type from the file extension and open
 * the new document through the ContentResolver.
 */
package com.dalrono.unpack.archive

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.IOException
import java.io.OutputStream

/**
 * Writes into a user-chosen (possibly nested) folder under a SAF tree URI.
 *
 * SAF can't address intermediate paths by string, so we walk/create folders by
 * listing children.
 */
class SafDestStore(
    private val context: Context,
    private val treeUri: Uri,
    /** Destination subpath under the picked folder (empty = the folder itself). */
    private val subfolder: List<String>,
) : DestStore {

    private val cr: ContentResolver = context.contentResolver
    private val root: DocumentFile =
        DocumentFile.fromTreeUri(context, treeUri)
            ?: throw IllegalArgumentException("Can't open the chosen folder.")

    /**
     * This must stay below root, because initializers run in declaration order and ensureFolder
     * reads root.
     */
    private val destRoot: DocumentFile = ensureFolder(root, subfolder)

    /** Human-readable destination path for the result screen. */
    val destLabel: String = buildString {
        // With no tree name and subfolder ["a", "b"], the label is "folder/a/b".
        append(root.name ?: "folder")
        if (subfolder.isNotEmpty()) append("/").append(subfolder.joinToString("/"))
    }

    private fun find(segments: List<String>): DocumentFile? {
        var node: DocumentFile = destRoot
        // Any missing segment ends the walk with null. An empty list returns destRoot itself.
        for (seg in segments) node = node.findFile(seg) ?: return null
        return node
    }

    override fun exists(segments: List<String>): Boolean = find(segments) != null

    override fun createDirectory(segments: List<String>) {
        ensureFolder(destRoot, segments)
    }

    override fun openWrite(segments: List<String>, overwrite: Boolean): OutputStream {
        require(segments.isNotEmpty()) { "Missing file name." }
        // A single segment writes straight into destRoot. Longer paths create or reuse their
        // parent folders first.
        val parent = if (segments.size == 1) destRoot else ensureFolder(destRoot, segments.dropLast(1))
        val name = segments.last()
        // When overwriting, the old document is deleted and a new one is created under the same
        // name.
        parent.findFile(name)?.let { existing ->
            if (!overwrite) throw IOException("Exists: $name")
            existing.delete()
        }
        val mime = mimeFromName(name)
        val created = parent.createFile(mime, name)
            ?: throw IOException("Couldn't create $name in the chosen folder.")
        return cr.openOutputStream(created.uri, "w")
            ?: throw IOException("Couldn't write $name.")
    }

    /**
     * Names are chosen as in the plain-directory store: a taken "photo.jpg" tries "photo (1).jpg",
     * then "photo (2).jpg". Each try walks the tree again through find.
     */
    override fun uniqueSegments(segments: List<String>): List<String> {
        if (segments.isEmpty() || !exists(segments)) return segments
        val name = segments.last()
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var n = 1
        while (true) {
            val candidate = segments.dropLast(1) + "$stem ($n)$ext"
            if (!exists(candidate)) return candidate
            n++
        }
    }

    companion object {
        /**
         * Works one segment at a time. It reuses an existing child folder, creates a missing one,
         * and throws IOException if the name belongs to a file or creation fails.
         */
        fun ensureFolder(root: DocumentFile, segments: List<String>): DocumentFile {
            var node = root
            for (seg in segments) {
                val child = node.findFile(seg)
                node = when {
                    child != null && child.isDirectory -> child
                    child != null -> throw IOException("Can't create folder $seg: a file already has that name.")
                    else -> node.createDirectory(seg)
                        ?: throw IOException("Couldn't create folder $seg.")
                }
            }
            return node
        }

        /**
         * The extension after the last dot is matched case-insensitively, so "Notes.TXT" maps to
         * text/plain. A name with no dot gives an empty extension and falls back to
         * application/octet-stream.
         */
        fun mimeFromName(name: String): String =
            when (name.substringAfterLast('.', "").lowercase()) {
                "txt", "md", "log", "csv" -> "text/plain"
                "html", "htm" -> "text/html"
                "xml" -> "text/xml"
                "json" -> "application/json"
                "pdf" -> "application/pdf"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                "mp3" -> "audio/mpeg"
                "wav" -> "audio/wav"
                "mp4" -> "video/mp4"
                "apk" -> "application/vnd.android.package-archive"
                else -> "application/octet-stream"
            }
    }
}
