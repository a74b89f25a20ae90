package com.dalrono.unpack.archive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile

/** SAF and persisted-tree helpers. */
object SafIo {

    fun displayName(context: Context, uri: Uri, fallback: String = "archive"): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                .takeIf { it >= 0 }?.let { i -> c.getString(i)?.takeIf { n -> n.isNotBlank() }?.let { return it } } }
        return uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast(':')?.takeIf { it.isNotBlank() }
            ?: fallback
    }

    fun treeLabel(context: Context, treeUri: Uri): String =
        DocumentFile.fromTreeUri(context, treeUri)?.name ?: displayName(context, treeUri, "folder")

    /** Persist read+write access to the tree. */
    fun persistTree(context: Context, treeUri: Uri) {
        try {
            context.contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        } catch (_: SecurityException) {
            // ignored: the grant could not be persisted
        }
    }

    fun treeStillValid(context: Context, treeUri: Uri): Boolean = try {
        val doc = DocumentFile.fromTreeUri(context, treeUri)
        doc != null && doc.exists() && doc.canWrite()
    } catch (_: Exception) { false }

    /**
     * Return the persisted/picked tree that *contains* [archiveUri], plus the archive's
     * directory path under it (so we can mirror it). Null if the archive isn't beneath any.
     */
    fun treeContaining(context: Context, archiveUri: Uri, candidates: List<Uri>): ContainingTree? {
        val docId = try { DocumentsContract.getDocumentId(archiveUri) } catch (_: Exception) { return null }
        for (tree in candidates) {
            val treeId = try { DocumentsContract.getTreeDocumentId(tree) } catch (_: Exception) { continue }
            // Beneath this tree only if the archive's id goes on at a "/" past the tree's (a root's ends in ":").
            if (!docId.startsWith(treeId) || (!treeId.endsWith(':') && docId.getOrNull(treeId.length) != '/')) continue
            if (!treeStillValid(context, tree)) continue       // tree dead/unwritable
            val rel = docId.removePrefix(treeId).trim('/').trim(':').split('/').filter { it.isNotEmpty() }
            val parent = if (rel.size <= 1) emptyList() else rel.dropLast(1) // drop archive file name
            return ContainingTree(tree, parent)
        }
        return null
    }

    /** A SAF content URI wrapped as an [OpenableSource]. */
    fun openable(context: Context, uri: Uri, displayName: String): OpenableSource =
        UriSource(context, uri, displayName)

    /** Read up to [max] leading bytes without copying the whole source. */
    fun readHeader(context: Context, uri: Uri, max: Int = ArchiveEngine.BUFFER): ByteArray {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val buf = ByteArray(max); var n = 0
            while (n < max) { val r = input.read(buf, n, max - n); if (r <= 0) break; n += r }
            return buf.copyOf(n)
        }
        return ByteArray(0)
    }
}
