package com.dalrono.unpack.archive

import android.content.Context
import android.net.Uri
import com.dalrono.unpack.detect.FormatDetector
import com.dalrono.unpack.prefs.Prefs

/**
 * Smart default destination for an archive picked from anywhere:
 *
 *  1. If the archive is (transitively) inside a granted/remembered tree → write into the
 *     mirrored subfolder there (e.g. <tree>/sub/dir/<basename>).
 *  2. Else fall back to the last-used remembered tree + <basename>, or ask for a folder.
 */
fun suggestedSubfolder(
    context: Context,
    archiveUri: Uri,
    archiveName: String,
    prefs: Prefs,
): SuggestedDest {
    val base = FormatDetector.archiveBaseName(archiveName)
    val lastTree = prefs.lastTreeUri

    // Gather candidate trees: remembered last + every persisted-writable grant.
    val candidates = buildList {
        if (lastTree != null) add(lastTree)
        addAll(context.contentResolver.persistedUriPermissions
            .filter { it.isWritePermission }
            .map { it.uri })
    }.distinct()

    val containing = SafIo.treeContaining(context, archiveUri, candidates)
    if (containing != null) {
        val sub = containing.parentRelative + base
        return SuggestedDest(
            treeUri = containing.treeUri,
            subfolder = sub,
            label = "${SafIo.treeLabel(context, containing.treeUri)}/${sub.joinToString("/")}",
            nextToArchive = true,
        )
    }

    return if (lastTree != null && SafIo.treeStillValid(context, lastTree)) {
        SuggestedDest(lastTree, listOf(base), "${prefs.lastTreeLabel.ifBlank { SafIo.treeLabel(context, lastTree) }}/$base", false)
    } else {
        SuggestedDest(null, listOf(base), "Choose a folder", false)
    }
}
