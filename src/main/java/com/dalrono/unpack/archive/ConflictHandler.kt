package com.dalrono.unpack.archive

/** Decides what to do about a name collision during extraction. */
interface ConflictHandler {
    /**
     * It suspends, so extraction can wait here for an answer.
     */
    suspend fun resolve(relativePath: String): ConflictAction
}
