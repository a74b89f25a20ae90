package com.dalrono.unpack.detect

import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream

/**
 * Identifies an archive's format from its leading "magic" bytes, falling back to
 * the file extension only when no magic matches. The two should agree; [detect]
 * records which source won so a user opening a mislabelled file sees why. All
 * functions here are pure (bytes + name in, [Detection] out).
 */
object FormatDetector {

    private val ZIP_LOCAL = byteArrayOf(0x50, 0x4B, 0x03, 0x04) // "PK\x03\x04"
    private val ZIP_EMPTY = byteArrayOf(0x50, 0x4B, 0x05, 0x06) // "PK\x05\x06" (empty archive)
    private val ZIP_SPANNED = byteArrayOf(0x50, 0x4B, 0x07, 0x08)
    private val SEVEN_Z = byteArrayOf(0x37, 0x7A, 0xBC.toByte(), 0xAF.toByte(), 0x27, 0x1C)
    private val GZIP = byteArrayOf(0x1F, 0x8B.toByte())
    private val BZIP2 = byteArrayOf(0x42, 0x5A, 0x68)            // "BZh"
    private val XZ = byteArrayOf(
        0xFD.toByte(), 0x37, 0x7A, 0x58, 0x5A, 0x00
    )                                                            // "\xFD7zXZ\x00"
    private val RAR = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07) // "Rar!\x1A\x07"

    fun detect(header: ByteArray, fileName: String?): Detection {
        // Magic bytes win over the extension. The extension is consulted only when no magic
        // matches, including when the header is empty.
        magic(header, fileName)?.let { return it }
        extension(fileName)?.let { return Detection(it, DetectionSource.EXTENSION) }
        return Detection(
            ArchiveFormat.ZIP,
            DetectionSource.DEFAULT,
            "No recognizable header or extension; treating as ZIP.",
        )
    }

    private fun magic(header: ByteArray, fileName: String?): Detection? {
        if (header.isEmpty()) return null
        if (header.startsWith(ZIP_LOCAL) || header.startsWith(ZIP_EMPTY) || header.startsWith(ZIP_SPANNED)) {
            return Detection(ArchiveFormat.ZIP, DetectionSource.MAGIC)
        }
        if (header.startsWith(SEVEN_Z)) return Detection(ArchiveFormat.SEVEN_Z, DetectionSource.MAGIC)
        // A header of exactly six bytes has no byte 6 and is reported as RAR4.
        if (header.startsWith(RAR)) {
            // Byte 6 is 0x00 for RAR4 and 0x01 for RAR5.
            val format = if (header.getOrNull(6)?.toInt() == 0x01) ArchiveFormat.RAR5 else ArchiveFormat.RAR4
            return Detection(format, DetectionSource.MAGIC)
        }
        // Compressed single streams: the outer magic, plus a probe for a tar payload so
        // `foo.tar.gz` is reported as a tar — matching the `.tar.*` extension mapping
        // rather than silently collapsing to the non-archive single-file label.
        if (header.startsWith(GZIP)) {
            return Detection(gzipKind(header, fileName), DetectionSource.MAGIC)
        }
        if (header.startsWith(BZIP2)) {
            return Detection(bzipKind(header, fileName), DetectionSource.MAGIC)
        }
        if (header.startsWith(XZ)) {
            return Detection(xzKind(header, fileName), DetectionSource.MAGIC)
        }
        // Plain tar is tried last because its magic sits at offset 257, not at the start. Any
        // compressed stream has already been claimed above.
        if (looksLikeTar(header)) return Detection(ArchiveFormat.TAR, DetectionSource.MAGIC)
        return null
    }

    /**
     * gzip outer-magic disambiguation: a `.gz` whose extension already carries the tar
     * intent (`.tar.gz`) is a compressed tar. Otherwise the leading bytes are inflated
     * and probed for a POSIX/GNU tar header — a hit means the payload is a tar stream
     * (tarball renamed without a `.tar` hint); a miss means the payload is a genuine
     * single-file blob.
     */
    private fun gzipKind(header: ByteArray, fileName: String?): ArchiveFormat {
        // A matching compound extension settles it without decompressing anything.
        if (extension(fileName) == ArchiveFormat.TAR_GZ) return ArchiveFormat.TAR_GZ
        return if (peekCompressedTar(header, "gzip")) ArchiveFormat.TAR_GZ else ArchiveFormat.GZIP
    }

    /** bzip2 counterpart of [gzipKind]; probes the leading block the same way. */
    private fun bzipKind(header: ByteArray, fileName: String?): ArchiveFormat {
        if (extension(fileName) == ArchiveFormat.TAR_BZ2) return ArchiveFormat.TAR_BZ2
        return if (peekCompressedTar(header, "bzip2")) ArchiveFormat.TAR_BZ2 else ArchiveFormat.BZIP2
    }

    /** xz counterpart of [gzipKind]; probes the leading block the same way. */
    private fun xzKind(header: ByteArray, fileName: String?): ArchiveFormat {
        if (extension(fileName) == ArchiveFormat.TAR_XZ) return ArchiveFormat.TAR_XZ
        return if (peekCompressedTar(header, "xz")) ArchiveFormat.TAR_XZ else ArchiveFormat.XZ
    }

    /**
     * Best-effort tar probe over the start of a compressed stream. Only the first
     * 512-byte block is decompressed; any decoder or I/O failure — a truncated or
     * corrupt stream caught mid-block included — degrades to `false`.
     */
    private fun peekCompressedTar(header: ByteArray, codec: String): Boolean = try {
        val source = ByteArrayInputStream(header)
        val decoded = when (codec) {
            "gzip" -> GZIPInputStream(source)
            "bzip2" -> BZip2CompressorInputStream(source)
            "xz" -> XZCompressorInputStream(source)
            else -> null
        }
        // An unknown codec name yields null here, and so false.
        decoded?.use { stream ->
            val buffer = ByteArray(512)
            var filled = 0
            // A single read may return fewer bytes than asked, so reading repeats until the block
            // is full or the stream ends.
            while (filled < buffer.size) {
                val read = stream.read(buffer, filled, buffer.size - filled)
                if (read <= 0) break
                filled += read
            }
            // Only the decoded bytes are passed on, so unfilled zeros at the end of the buffer
            // never count toward the checksum.
            filled >= 256 && looksLikeTar(buffer.copyOf(filled))
        } ?: false
    } catch (_: Exception) {
        false
    }

    /**
     * Does this (uncompressed) block look like a tar header? POSIX and GNU tar carry a
     * "ustar" magic at offset 257; ancient v7 tar does not, so as a fallback also accept
     * a structurally-valid checksum over the first 512-byte block.
     */
    fun looksLikeTar(header: ByteArray): Boolean {
        if (header.size >= 257 + 5) {
            if (String(header.copyOfRange(257, 257 + 5), Charsets.US_ASCII).startsWith("ustar")) {
                return true
            }
        }
        return header.size >= 512 && tarChecksumOk(header)
    }

    private fun tarChecksumOk(block: ByteArray): Boolean {
        if (block.size < 512) return false
        // The sum is at most 512 × 255 = 130560, which fits an Int.
        var sum = 0
        for (i in 0 until 512) {
            // The checksum field itself counts as eight spaces (8 × 0x20 = 256). An all-zero block
            // therefore sums to 256, yet its stored field trims to nothing and is rejected.
            val byte = if (i in 148..155) 0x20 else block[i].toInt() and 0xFF // checksum field counted as spaces
            sum += byte
        }
        val stored = String(block.copyOfRange(148, 156), Charsets.US_ASCII)
            .trim('\u0000', ' ', '\t')
            .takeIf { it.isNotEmpty() } ?: return false
        // The stored value is octal, so "0001234" parses to 668. Any non-octal character makes the
        // check fail.
        return stored.trimEnd().toIntOrNull(8) == sum
    }

    /** Format implied by the file extension, or null if the name has no known archive suffix. */
    fun extension(fileName: String?): ArchiveFormat? {
        if (fileName.isNullOrBlank()) return null
        // Lowercasing with the root locale keeps the ASCII suffix matches independent of the
        // device language.
        val name = fileName.substringAfterLast('/').substringAfterLast('\\').lowercase(Locale.ROOT)
        return when {
            // Compound suffixes must be tested before ".gz", ".bz2", ".xz" and ".tar", or
            // "a.tar.gz" would map to GZIP.
            name.endsWith(".tar.gz") || name.endsWith(".tgz") || name.endsWith(".taz") -> ArchiveFormat.TAR_GZ
            name.endsWith(".tar.bz2") || name.endsWith(".tbz2") || name.endsWith(".tbz") || name.endsWith(".tar.bz") -> ArchiveFormat.TAR_BZ2
            name.endsWith(".tar.xz") || name.endsWith(".txz") -> ArchiveFormat.TAR_XZ
            name.endsWith(".tar") -> ArchiveFormat.TAR
            name.endsWith(".7z") -> ArchiveFormat.SEVEN_Z
            name.endsWith(".zip") || name.endsWith(".zipx") || name.endsWith(".cbz") -> ArchiveFormat.ZIP
            name.endsWith(".gz") -> ArchiveFormat.GZIP
            name.endsWith(".bz2") || name.endsWith(".bzip2") -> ArchiveFormat.BZIP2
            name.endsWith(".xz") -> ArchiveFormat.XZ
            // RAR4 vs RAR5 can only be told apart from the header.
            name.endsWith(".rar") || name.endsWith(".cbr") -> null
            else -> null
        }
    }

    /**
     * Base name of an archive for naming its output folder — strips a known
     * multi-part suffix first (so `a.tar.gz` → `a`, not `a.tar`), then the last
     * extension: `site.tar.gz` → `site`, `notes.zip` → `notes`, `archive.7z` →
     * `archive`. Directory components and Windows separators are ignored, and a
     * name reduced to nothing (blank, directories-only) falls back to `"archive"`.
     */
    fun archiveBaseName(fileName: String): String {
        val name = fileName.substringAfterLast('/').substringAfterLast('\\')
        if (name.isBlank()) return "archive"
        val lower = name.lowercase(Locale.ROOT)
        // Matching uses the lowercased name, but the suffix is dropped from the original, so
        // "Site.TAR.GZ" gives "Site".
        for (suffix in listOf(".tar.gz", ".tar.bz2", ".tar.xz", ".tar.bz", ".tgz", ".tbz2", ".tbz", ".txz", ".taz")) {
            if (lower.endsWith(suffix)) {
                val base = name.dropLast(suffix.length)
                return base.ifBlank { "archive" }
            }
        }
        val dot = name.lastIndexOf('.')
        return when {
            dot > 0 -> name.substring(0, dot).ifBlank { "archive" }
            // A dot-file such as ".zip" has no base before the dot, so it falls back to "archive".
            // A name without a dot is kept whole.
            dot == 0 -> "archive"
            else -> name
        }
    }

    /**
     * Output file name for a single-file stream (.gz/.bz2/.xz): the source name with
     * the matching compression extension dropped. `x.gz`→`x`, `lib.a.bz2`→`lib.a`.
     */
    fun singleFileOutputName(fileName: String, format: ArchiveFormat): String {
        val name = fileName.substringAfterLast('/').substringAfterLast('\\').ifBlank { "file" }
        val lower = name.lowercase(Locale.ROOT)
        val suffixLen = when (format) {
            // The suffix test ignores case while the original casing is kept, so "Data.GZ" gives
            // "Data". A name without the matching suffix is returned unchanged.
            ArchiveFormat.GZIP -> if (lower.endsWith(".gz")) 3 else 0
            ArchiveFormat.BZIP2 -> when {
                lower.endsWith(".bz2") -> 4
                lower.endsWith(".bzip2") -> 6
                else -> 0
            }
            ArchiveFormat.XZ -> if (lower.endsWith(".xz")) 3 else 0
            else -> 0
        }
        val trimmed = if (suffixLen > 0) name.dropLast(suffixLen) else name
        // A name that was only the suffix, such as ".gz", becomes "output".
        return trimmed.ifBlank { "output" }
    }

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean {
        // A header shorter than the prefix never matches.
        if (size < prefix.size) return false
        for (i in prefix.indices) if (this[i] != prefix[i]) return false
        return true
    }
}
