/*
 * Keeps the last picked document-tree Uri and its label in a private SharedPreferences file named
 * "unpack"; each setter writes asynchronously through apply().
 */
package com.dalrono.unpack.prefs

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

class Prefs(context: Context) {
    private val p: SharedPreferences =
        context.applicationContext.getSharedPreferences("unpack", Context.MODE_PRIVATE)

    /**
     * Assigning null stores null, which removes the key, so this reads back as null.
     */
    var lastTreeUri: Uri?
        get() = p.getString(KEY_TREE, null)?.let(Uri::parse)
        set(v) = p.edit().putString(KEY_TREE, v?.toString()).apply()

    /**
     * A missing key reads as "", never null.
     */
    var lastTreeLabel: String
        get() = p.getString(KEY_LABEL, "") ?: ""
        set(v) = p.edit().putString(KEY_LABEL, v).apply()

    companion object {
        private const val KEY_TREE = "last_tree_uri"
        private const val KEY_LABEL = "last_tree_label"
    }
}
