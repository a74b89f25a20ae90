/*
 * Lists the identifiable archive formats, each with a display label and a canExtract flag that
 * every entry leaves at its default of true.
 */
package com.dalrono.unpack.detect

/**
 * Every format we can identify.
 */
enum class ArchiveFormat(val displayName: String, val canExtract: Boolean = true) {
    ZIP("ZIP"),
    SEVEN_Z("7z"),
    TAR("TAR"),
    TAR_GZ("TAR.GZ"),
    TAR_BZ2("TAR.BZ2"),
    TAR_XZ("TAR.XZ"),
    GZIP("GZIP"),
    BZIP2("BZIP2"),
    XZ("XZ"),
    RAR4("RAR"),
    RAR5("RAR5"),
    UNKNOWN("Unknown"),
}
