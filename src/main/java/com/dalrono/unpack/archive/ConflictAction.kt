/*
 * Lists the choices a conflict handler returns for a name collision.
 */
package com.dalrono.unpack.archive

enum class ConflictAction { OVERWRITE, SKIP, RENAME }
