package com.dalrono.unpack.archive

import android.net.Uri

/** A document tree and the relative path segments of a parent folder inside it. */
data class ContainingTree(val treeUri: Uri, val parentRelative: List<String>)
