package com.dalrono.unpack.archive

/** Zip-slip protection + safe segment splitting. Pure JVM, no Android dependencies. */
object PathGuard {
    /**
     * Returns a cleaned, safe list of relative path segments for [entryName], or
     * null if the entry is unsafe (traversal, absolute, or reserved) and should be skipped.
     */
    fun safeSegments(entryName: String): List<String>? {
        // null bytes -> reject
        if (entryName.contains('\u0000')) return null
        // Backslashes count as separators, so an entry such as "a\..\b" is checked the same way as
        // "a/../b".
        val normalized = entryName.replace('\\', '/')
        // An empty name gives an empty list, meaning the root itself, not a rejection.
        if (normalized.isEmpty()) return emptyList()
        // reject Windows drive-letter absolute paths like C:/…
        if (normalized.length >= 2 && normalized[0].isLetter() && normalized[1] == ':') return null
        // reject UNC share prefix (starts with //)
        if (normalized.startsWith("//")) return null
        // reject absolute Unix-style paths
        if (normalized.startsWith("/")) return null
        val segs = normalized.split('/').filter { it.isNotEmpty() && it != "." }
        if (segs.any { it == ".." }) return null
        // Catches segments made only of dots, such as "...", and whitespace-only names.
        if (segs.any { it.isBlank() || it.all { c -> c == '.' } }) return null
        return segs
    }

    fun isSafe(entryName: String): Boolean = safeSegments(entryName) != null

    fun displayPath(segments: List<String>): String = segments.joinToString("/")
}
