package com.dalrono.unpack.archive

import android.net.Uri

/** Suggested default destination for an unpack run. */
data class SuggestedDest(
    val treeUri: Uri?,
    val subfolder: List<String>,
    val label: String,
    /** True when this would be the archive's own folder (mirrors its location). */
    val nextToArchive: Boolean,
)
