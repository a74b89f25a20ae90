/*
 * Lists and extracts archives by dispatching on the detected format to a ZIP, 7z, TAR-family,
 * single-file compressor or RAR handler, and each handler reopens the source from scratch.
 * Extraction first runs a listing pass to learn the file entries and byte totals. The format
 * handler then walks the archive again and hands each wanted entry's stream to a shared writeEntry
 * closure. That closure applies path checks, conflict resolution, counting and progress reporting.
 * Password failures from the libraries are recognised by message and class name and raised as
 * PasswordRequired, which listing turns into a flag and extraction rethrows; other failures become
 * readable error strings.
 */
package com.dalrono.unpack.archive

import com.dalrono.unpack.detect.ArchiveFormat
import com.dalrono.unpack.detect.Detection
import com.dalrono.unpack.detect.FormatDetector
import com.github.junrar.Archive
import com.github.junrar.exception.UnsupportedRarV5Exception
import com.github.junrar.rarfile.FileHeader
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.SeekableByteChannel
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.io.inputstream.ZipInputStream
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream

/**
 * Orchestrates listing and extraction for every supported format.
 *
 * The engine works over an [OpenableSource]: each listing / extraction pass reopens the
 * underlying stream from scratch instead of loading the archive into memory.
 */
object ArchiveEngine {

    /**
     * 64 KiB; used as the detection header length, the buffering size for every opened stream and
     * the chunk size of copyStream.
     */
    const val BUFFER = 64 * 1024

    // ---- detection helpers --------------------------------------------------------------

    /** Reads up to [max] bytes from [input]. */
    fun readAtMost(input: InputStream, max: Int): ByteArray {
        // Loops because a single read may return fewer bytes than asked; stops at end of stream or
        // once max bytes are in.
        val buf = ByteArray(max)
        var read = 0
        while (read < max) {
            val n = input.read(buf, read, max - read)
            if (n <= 0) break
            read += n
        }
        // Only trims when the stream ended early, e.g. max 65536 and a 100-byte file gives a
        // 100-byte copy; a full read returns the buffer itself.
        return if (read == buf.size) buf else buf.copyOf(read)
    }

    /** Detects a file on disk without loading it fully. */
    fun detectFrom(file: File, displayName: String = file.name): Detection {
        // Only the first BUFFER bytes are read, so detection must work from magic bytes and the
        // name, not the whole file.
        val head = file.inputStream().use { readAtMost(it, BUFFER) }
        return FormatDetector.detect(head, displayName)
    }

    /** Detects from an already-read header. */
    fun detectFrom(header: ByteArray, displayName: String): Detection =
        FormatDetector.detect(header, displayName)

    // ---- listing ------------------------------------------------------------------------

    suspend fun list(
        file: File,
        displayName: String = file.name,
        detection: Detection? = null,
        password: CharArray? = null,
    ): ArchiveListing = list(FileSource(file, displayName), detection ?: detectFrom(file, displayName), password)

    /**
     * Never throws for format or password problems: every failure is folded into an ArchiveListing
     * with an error string and, where fitting, needsPasswordToList set.
     */
    suspend fun list(
        source: OpenableSource,
        detection: Detection,
        password: CharArray? = null,
    ): ArchiveListing {
        // Formats the detector marks as not extractable get an empty listing carrying the
        // detector's notes as the error.
        if (!detection.format.canExtract) {
            return ArchiveListing(source.displayName, detection, emptyList(),
                error = detection.notes)
        }
        return try {
            when (detection.format) {
                // ZIP and RAR handlers read sequentially from openStream, while 7z needs a
                // seekable channel.
                ArchiveFormat.ZIP -> listZip(source, detection, password)
                ArchiveFormat.SEVEN_Z -> list7z(source, detection, password)
                // All four TAR variants share one lister; tarStream picks the decompressor from
                // detection.format.
                ArchiveFormat.TAR,
                ArchiveFormat.TAR_GZ,
                ArchiveFormat.TAR_BZ2,
                ArchiveFormat.TAR_XZ -> listTar(source, detection)
                // Single-file compressors have no directory, so they list one synthetic entry.
                ArchiveFormat.GZIP,
                ArchiveFormat.BZIP2,
                ArchiveFormat.XZ -> listSingle(source, detection)
                ArchiveFormat.RAR4, ArchiveFormat.RAR5 -> listRar(source, detection, password)
                ArchiveFormat.UNKNOWN -> ArchiveListing(source.displayName, detection,
                    emptyList(), error = detection.notes ?: "Unsupported format.")
            }
        } catch (e: PasswordRequired) {
            // PasswordRequired comes from zipStream, sevenZ or rarArchive when the library rejects
            // the password.
            ArchiveListing(source.displayName, detection, emptyList(),
                needsPasswordToList = true, error = e.message)
        } catch (e: Exception) {
            // zip4j reports a missing or wrong password from getNextEntry, while listing.
            ArchiveListing(source.displayName, detection, emptyList(),
                needsPasswordToList = isPasswordProblem(e),
                error = humanError(e, detection.format, password != null))
        }
    }

    // ---- extraction ---------------------------------------------------------------------

    /**
     * Extracts [source] into [dest].
     *
     * @param selected set of entry paths to extract; null = all.
     * @param password password for encrypted archives; null = none.
     * @param conflict called when a destination file exists.
     * @param cancelled polled between entries and during long writes.
     * @param onProgress receives progress updates.
     */
    @Suppress("ReturnCount", "LongMethod", "CyclomaticComplexMethod")
    suspend fun extract(
        source: OpenableSource,
        detection: Detection,
        selected: Set<String>?,
        dest: DestStore,
        password: CharArray?,
        conflict: ConflictHandler,
        cancelled: () -> Boolean,
        onProgress: (ProgressUpdate) -> Unit,
    ): ExtractResult {
        // Checked again here because extract can be called directly, without a prior list call.
        if (!detection.format.canExtract) {
            return ExtractResult(0, 0, 0, 0, listOf(detection.notes ?: "Unsupported format."))
        }

        // Gather totals for progress.
        val listing = list(source, detection, password)
        if (listing.needsPasswordToList) {
            // Thrown rather than returned so the caller can ask for a password and retry.
            throw PasswordRequired("This archive needs a password before its contents can be listed.")
        }
        // A partial listing, with entries but also an error, still proceeds to extraction.
        if (listing.error != null && listing.entries.isEmpty()) {
            return ExtractResult(0, 0, 0, 0, listOf(listing.error))
        }
        // Directories are never counted; with a selection, only selected file paths are kept,
        // matched against the normalized paths from the listing.
        val entries = listing.entries.filter { e ->
            if (selected == null) !e.isDirectory else selected.contains(e.path) && !e.isDirectory
        }
        // Entries with unknown size (-1, e.g. non-gzip single files) are left out of the byte
        // total, so progress can show bytes without a known end.
        val totalBytes = entries.filter { it.size >= 0 }.sumOf { it.size }
        // Handlers compare their own normalized entry names against this set, so both sides must
        // use normalizeEntryPath the same way.
        val wanted: Set<String> = entries.map { it.path }.toSet()

        // Counters live in extract's frame and are updated only through the writeEntry closure
        // below.
        var extracted = 0
        var skipped = 0
        var renamed = 0
        var invalid = 0
        var processed = 0
        var bytesDone = 0L
        val errors = mutableListOf<String>()

        // Each update carries the current path, entries handled so far against the total entry
        // count, and bytes written against totalBytes.
        fun report(path: String) = onProgress(
            ProgressUpdate(path, processed, entries.size, bytesDone, totalBytes),
        )

        // Writes one entry's content to disk, with the shared guard / conflict / progress
        // handling. Never closes the passed stream (the format handlers do that).
        suspend fun writeEntry(path: String, size: Long, input: InputStream) {
            // A cancelled run skips the entry silently, without counting it as processed.
            if (cancelled()) return
            // Null means the path was rejected as unsafe (it is counted as invalid and not
            // written); an empty list means nothing to write, such as a name that reduces to no
            // segments.
            val original = PathGuard.safeSegments(path)
            if (original == null) {
                invalid++; processed++; report(path); return
            }
            if (original.isEmpty()) {
                processed++; return
            }

            var segments = original
            // The conflict handler is asked only when the target already exists, and it sees the
            // display form of the safe segments.
            if (dest.exists(segments)) {
                when (conflict.resolve(PathGuard.displayPath(segments))) {
                    ConflictAction.SKIP -> { skipped++; processed++; report(path); return }
                    // A renamed write goes to fresh segments from uniqueSegments, so overwrite =
                    // true below cannot clobber the existing file.
                    ConflictAction.RENAME -> { segments = dest.uniqueSegments(segments); renamed++ }
                    ConflictAction.OVERWRITE -> {}
                }
            }

            // Parent folders are created on demand since directory entries themselves are never
            // written.
            if (segments.size > 1) dest.createDirectory(segments.dropLast(1))

            try {
                // Only the output is closed here; the input belongs to the format handler, which
                // may reuse it for the next entry (ZIP, TAR).
                dest.openWrite(segments, overwrite = true).use { out ->
                    copyStream(input, out, path, cancelled) { p, n ->
                        bytesDone += n; report(p)
                    }
                }
                // A cancel seen right after the copy leaves the entry uncounted as extracted or
                // processed.
                if (cancelled()) return
                extracted++
            } catch (e: Exception) {
                // Cancelled comes from copyStream; other exceptions are recorded per file and
                // extraction continues with the next entry.
                if (e is Cancelled) return // a cancelled copy is no file error
                errors.add("${PathGuard.displayPath(segments)}: ${e.message ?: e.javaClass.simpleName}")
            }
            processed++
            report(path)
        }

        try {
            when (detection.format) {
                // ::writeEntry is passed as the handler callback, so every format shares the same
                // guard, conflict and progress logic.
                ArchiveFormat.ZIP -> extractZip(source, password, wanted, cancelled, ::writeEntry)
                ArchiveFormat.SEVEN_Z -> extract7z(source, password, wanted, cancelled, ::writeEntry)
                ArchiveFormat.TAR, ArchiveFormat.TAR_GZ, ArchiveFormat.TAR_BZ2, ArchiveFormat.TAR_XZ ->
                    extractTar(source, detection.format, wanted, cancelled, ::writeEntry)
                // The selection is not passed here: a single-file archive is always written as its
                // one output.
                ArchiveFormat.GZIP, ArchiveFormat.BZIP2, ArchiveFormat.XZ ->
                    extractSingle(source, detection, cancelled, ::writeEntry)
                ArchiveFormat.RAR4, ArchiveFormat.RAR5 ->
                    extractRar(source, password, wanted, cancelled, ::writeEntry)
                ArchiveFormat.UNKNOWN -> errors.add("Unsupported format.")
            }
        } catch (e: PasswordRequired) {
            // Rethrown ahead of the generic catch so the password prompt flow in the caller still
            // sees it.
            throw e
        } catch (e: Exception) {
            // A handler failure ends the pass but keeps the counts of entries already written.
            errors.add(humanError(e, detection.format, password != null))
        }

        // The cancelled flag is read once more at the end so the result reports whether the run
        // was stopped.
        return ExtractResult(
            extracted,
            skipped,
            renamed,
            invalid,
            errors,
            cancelled(),
            "",
        )
    }

    // ---- ZIP ----------------------------------------------------------------------------

    private fun listZip(
        source: OpenableSource,
        detection: Detection,
        password: CharArray?,
    ): ArchiveListing {
        // The whole ZIP is read through sequentially via local headers; zip4j needs the password
        // up front to step past encrypted entries.
        val entries = mutableListOf<ArchiveEntry>()
        source.openStream().use { raw ->
            zipStream(raw, password).use { zis ->
                while (true) {
                    // nextEntry returns null at the end of the entries, which ends the loop.
                    val h = zis.nextEntry ?: break
                    // A null file name becomes an empty path, which PathGuard later sees as empty
                    // or invalid.
                    val name = h.fileName.orEmpty()
                    // Treats a name with a trailing slash as a directory even when the header flag
                    // does not say so.
                    val isDir = h.isDirectory || name.endsWith("/")
                    entries.add(
                        ArchiveEntry(
                            path = normalizeEntryPath(name),
                            isDirectory = isDir,
                            size = h.uncompressedSize,
                            compressedSize = h.compressedSize,
                            encrypted = h.isEncrypted,
                        ),
                    )
                }
            }
        }
        // Sizes come straight from the local header and may be unknown for streamed entries.
        return ArchiveListing(source.displayName, detection, entries)
    }

    private suspend fun extractZip(
        source: OpenableSource,
        password: CharArray?,
        wanted: Set<String>,
        cancelled: () -> Boolean,
        write: suspend (String, Long, InputStream) -> Unit,
    ) {
        // Same sequential walk as listZip; the ZipInputStream itself is handed to write, and
        // reading it ends at the current entry's data.
        source.openStream().use { raw ->
            zipStream(raw, password).use { zis ->
                while (true) {
                    val h = zis.nextEntry ?: break
                    // Checked after advancing, so a cancel stops before the next entry is written.
                    if (cancelled()) return
                    val name = normalizeEntryPath(h.fileName.orEmpty())
                    if (h.isDirectory || name.endsWith("/")) continue
                    // Unselected entries are skipped by moving on; zip4j skips their remaining
                    // data on the next nextEntry call.
                    if (name !in wanted) continue
                    write(name, h.uncompressedSize, zis)
                }
            }
        }
    }

    /** Opens a ZIP stream; a password failure here surfaces as [PasswordRequired]. */
    private fun zipStream(raw: InputStream, password: CharArray?): ZipInputStream {
        // Only the constructor's ZipException is mapped here; password errors raised later from
        // nextEntry reach list's generic catch.
        return try {
            // The raw stream is buffered with BUFFER before zip4j reads it.
            ZipInputStream(raw.buffered(BUFFER), password)
        } catch (e: ZipException) {
            if (isPasswordProblem(e)) throw PasswordRequired("Wrong or missing ZIP password.")
            throw e
        }
    }

    // ---- 7z -----------------------------------------------------------------------------

    private suspend fun list7z(
        source: OpenableSource,
        detection: Detection,
        password: CharArray?,
    ): ArchiveListing = source.withChannel { ch ->
        // 7z headers sit at the end of the file; the channel seeks to them.
        val entries = mutableListOf<ArchiveEntry>()
        // generateSequence stops at the first null from nextEntry, which is the end of the
        // archive.
        sevenZ(ch, password).use { sz ->
            for (e in generateSequence { sz.nextEntry }) {
                // Directory sizes are forced to 0 and negative file sizes are clamped to 0, so 7z
                // never reports an unknown size.
                val path = normalizeEntryPath(e.name)
                entries.add(
                    ArchiveEntry(
                        path = path,
                        isDirectory = e.isDirectory,
                        size = if (e.isDirectory) 0L else e.size.coerceAtLeast(0L),
                        encrypted = e.contentMethods?.any { it.method == SevenZMethod.AES256SHA256 } == true,
                    ),
                )
            }
        }
        // Returned as the lambda's value, which withChannel passes back as the listing.
        ArchiveListing(source.displayName, detection, entries)
    }

    private suspend fun extract7z(
        source: OpenableSource,
        password: CharArray?,
        wanted: Set<String>,
        cancelled: () -> Boolean,
        write: suspend (String, Long, InputStream) -> Unit,
    ) {
        // Each call to withChannel opens a new channel, so listing and extraction read the 7z file
        // independently.
        source.withChannel { ch ->
            sevenZ(ch, password).use { sz ->
                while (true) {
                    // Leaves the whole withChannel block, closing the SevenZFile on the way out.
                    if (cancelled()) return@withChannel
                    val e = sz.nextEntry ?: break
                    val path = normalizeEntryPath(e.name)
                    if (e.isDirectory || path !in wanted) continue
                    // getInputStream gives the stream for this entry, and the size passed is the
                    // stored entry size.
                    write(path, e.size, sz.getInputStream(e))
                }
            }
        }
    }

    /**
     * Internal, not private, so code in the same module can open a 7z with the same password
     * handling.
     */
    internal fun sevenZ(ch: SeekableByteChannel, password: CharArray?): SevenZFile {
        return try {
            val builder = SevenZFile.builder().setSeekableByteChannel(ch)
            // The password is set only when given; without it an encrypted header fails during
            // get().
            if (password != null) builder.setPassword(password)
            builder.get()
        } catch (e: Exception) {
            // A wrong password decodes the encrypted header into garbage, which fails as corrupt data.
            if (isPasswordProblem(e) || password != null) throw PasswordRequired("Wrong or missing 7z password.")
            // Without a password and with no password-like message, the original exception
            // propagates for humanError to describe.
            throw e
        }
    }

    // ---- TAR / compressed TAR ----------------------------------------------------------

    private fun listTar(source: OpenableSource, detection: Detection): ArchiveListing {
        // TAR has no central index, so listing decompresses and reads through the whole archive.
        val entries = mutableListOf<ArchiveEntry>()
        source.openStream().use { raw ->
            tarStream(raw, detection.format).use { tis ->
                while (true) {
                    val e = tis.nextEntry ?: break
                    // Links and device/FIFO entries are listed as empty files.
                    val isSpecial = e.isCharacterDevice || e.isBlockDevice || e.isFIFO
                    if (e.isSymbolicLink || e.isLink || isSpecial) {
                        entries.add(
                            ArchiveEntry(
                                path = normalizeEntryPath(e.name),
                                isDirectory = false,
                                size = 0L,
                            ),
                        )
                    } else {
                        entries.add(
                            ArchiveEntry(
                                path = normalizeEntryPath(e.name),
                                isDirectory = e.isDirectory,
                                size = e.size,
                            ),
                        )
                    }
                }
            }
        }
        // TAR sizes come from the headers and are known for every regular entry.
        return ArchiveListing(source.displayName, detection, entries)
    }

    private suspend fun extractTar(
        source: OpenableSource,
        format: ArchiveFormat,
        wanted: Set<String>,
        cancelled: () -> Boolean,
        write: suspend (String, Long, InputStream) -> Unit,
    ) {
        // Reads the archive through again in the same order as listTar.
        source.openStream().use { raw ->
            tarStream(raw, format).use { tis ->
                while (true) {
                    val e = tis.nextEntry ?: break
                    if (cancelled()) return
                    val path = normalizeEntryPath(e.name)
                    // Entries listed as empty special files are skipped here, so they are never
                    // written even when selected.
                    val isSpecial = e.isSymbolicLink || e.isLink || e.isCharacterDevice ||
                        e.isBlockDevice || e.isFIFO
                    if (e.isDirectory || isSpecial) continue
                    if (path !in wanted) continue
                    // The stream is shared across entries; writeEntry never closes it, which keeps
                    // the next nextEntry call working.
                    write(path, e.size, tis) // tis reads exactly this entry's bytes
                }
            }
        }
    }

    /**
     * Decompression is chained under TarArchiveInputStream, so the TAR reader always sees plain
     * TAR bytes.
     */
    private fun tarStream(raw: InputStream, format: ArchiveFormat): TarArchiveInputStream {
        // The buffer sits under the decompressor, so the compressed input is what gets read in
        // BUFFER chunks.
        val buffered = raw.buffered(BUFFER)
        val decoded: InputStream = when (format) {
            ArchiveFormat.TAR_GZ -> GzipCompressorInputStream(buffered)
            ArchiveFormat.TAR_BZ2 -> BZip2CompressorInputStream(buffered)
            ArchiveFormat.TAR_XZ -> XZCompressorInputStream(buffered)
            else -> buffered
        }
        return TarArchiveInputStream(decoded)
    }

    // ---- single-file GZIP / BZIP2 / XZ -------------------------------------------------

    private fun listSingle(source: OpenableSource, detection: Detection): ArchiveListing {
        // The output name is derived from the source's display name by the detector, e.g. by
        // dropping the compression suffix.
        val outName = FormatDetector.singleFileOutputName(source.displayName, detection.format)
        // The stored uncompressed size is only cheaply known for gzip (last 4 bytes, mod 2^32).
        val size = if (source is FileSource) estimateUncompressed(source.file, detection.format) else -1L
        val entry = ArchiveEntry(
            path = outName,
            isDirectory = false,
            size = size,
        )
        return ArchiveListing(source.displayName, detection, listOf(entry))
    }

    /** Returns the uncompressed size if it can be cheaply read from the file tail, else -1. */
    private fun estimateUncompressed(file: File, format: ArchiveFormat): Long {
        // Non-gzip formats and files shorter than 4 bytes have no readable size field.
        if (format != ArchiveFormat.GZIP || file.length() < 4) return -1L
        // Files of Int.MAX_VALUE bytes or more also get -1.
        if (file.length() >= Int.MAX_VALUE) return -1L
        file.inputStream().use { fis ->
            fis.channel.position(file.length() - 4)
            val b = ByteArray(4)
            // A short read also gives -1.
            if (fis.read(b) != 4) return -1L
            // Little-endian, the ISIZE field: uncompressed size mod 2^32.
            return ((b[0].toLong() and 0xFF) or
                ((b[1].toLong() and 0xFF) shl 8) or
                ((b[2].toLong() and 0xFF) shl 16) or
                ((b[3].toLong() and 0xFF) shl 24))
        }
    }

    /**
     * Writes exactly one output per run, without looking at the selection or wanted set.
     */
    private suspend fun extractSingle(
        source: OpenableSource,
        detection: Detection,
        cancelled: () -> Boolean,
        write: suspend (String, Long, InputStream) -> Unit,
    ) {
        val outName = FormatDetector.singleFileOutputName(source.displayName, detection.format)
        // Checked once before opening; cancellation during the copy is handled by copyStream.
        if (cancelled()) return
        source.openStream().use { raw ->
            val decoded: InputStream = when (detection.format) {
                // Each branch buffers the raw stream before handing it to the decompressor.
                ArchiveFormat.GZIP -> GzipCompressorInputStream(raw.buffered(BUFFER))
                ArchiveFormat.BZIP2 -> BZip2CompressorInputStream(raw.buffered(BUFFER))
                ArchiveFormat.XZ -> XZCompressorInputStream(raw.buffered(BUFFER))
                else -> raw
            }
            // Size -1 is passed because the uncompressed length is not known while streaming.
            decoded.use { write(outName, -1L, it) }
        }
    }

    // ---- RAR ----------------------------------------------------------------------------

    private fun listRar(
        source: OpenableSource,
        detection: Detection,
        password: CharArray?,
    ): ArchiveListing {
        // junrar parses all headers up front, so fileHeaders is a complete list once the Archive
        // is built.
        val entries = source.openStream().use { raw ->
            rarArchive(raw, password).use { archive ->
                archive.fileHeaders.map { fh ->
                    ArchiveEntry(
                        path = normalizeEntryPath(rarName(fh)),
                        isDirectory = fh.isDirectory,
                        size = fh.fullUnpackSize,
                        compressedSize = fh.fullPackSize,
                        encrypted = fh.isEncrypted,
                    )
                }
            }
        }
        return ArchiveListing(source.displayName, detection, entries)
    }

    /**
     * RAR entries are visited in header order; each gets its own stream, which is closed here
     * after writing.
     */
    private suspend fun extractRar(
        source: OpenableSource,
        password: CharArray?,
        wanted: Set<String>,
        cancelled: () -> Boolean,
        write: suspend (String, Long, InputStream) -> Unit,
    ) {
        source.openStream().use { raw ->
            rarArchive(raw, password).use { archive ->
                for (fh in archive.fileHeaders) {
                    if (cancelled()) return
                    val path = normalizeEntryPath(rarName(fh))
                    // Directories and unselected entries are skipped without opening a stream.
                    if (fh.isDirectory || path !in wanted) continue
                    archive.getInputStream(fh).use { input ->
                        write(path, fh.fullUnpackSize, input) // stream bounded by this entry
                    }
                }
            }
        }
    }

    private fun rarName(fh: FileHeader): String =
        fh.fileName ?: ""

    /**
     * The CharArray password is copied into a String because that is what this Archive constructor
     * takes.
     */
    private fun rarArchive(raw: InputStream, password: CharArray?): Archive {
        return try {
            if (password != null) {
                Archive(raw.buffered(BUFFER), String(password))
            } else {
                Archive(raw.buffered(BUFFER))
            }
        } catch (e: Exception) {
            // Mapped first so a RAR5 file gets its own message from humanError instead of a
            // generic read error.
            if (e is UnsupportedRarV5Exception) throw UnsupportedRar5()
            // Password-like failures are raised as PasswordRequired; any other failure propagates
            // unchanged.
            if (isPasswordProblem(e)) throw PasswordRequired("Wrong or missing RAR password.")
            throw e
        }
    }

    // ---- streaming copy with cancellation / progress -----------------------------------

    /**
     * Copies [input] to [out] in chunks, polling [cancelled] between chunks and throwing
     * [Cancelled] when it turns true. Never closes [out] nor [input]. Flushes [out] on
     * clean end.
     */
    private fun copyStream(
        input: InputStream,
        out: OutputStream,
        path: String,
        cancelled: () -> Boolean,
        onBytes: (String, Int) -> Unit,
    ) {
        // One BUFFER-sized chunk is reused for the whole copy.
        val buf = ByteArray(BUFFER)
        while (true) {
            // Polled before every read, so a cancel stops the copy within one chunk.
            if (cancelled()) throw Cancelled()
            val n = input.read(buf)
            // A read result of 0 is treated like end of stream.
            if (n <= 0) break
            out.write(buf, 0, n)
            // Progress is reported per chunk with the number of bytes just written.
            onBytes(path, n)
        }
        // Reached only when the copy ends without cancellation or error.
        out.flush()
    }

    /**
     * Normalizes an archive entry name for in-app listing/selection display: backslashes to
     * slashes and a single trailing "/" dropped. This is NOT a safety check — the returned
     * string can still be `..` or an absolute path; [PathGuard] decides safety at extraction
     * time.
     */
    fun normalizeEntryPath(name: String): String {
        // E.g. "dir\\sub\\" becomes "dir/sub"; "a//" becomes "a/", since only one slash is
        // dropped.
        val n = name.replace('\\', '/')
        // A bare "/" is kept so it does not turn into an empty path.
        return if (n.endsWith("/") && n != "/") n.dropLast(1) else n
    }

    /**
     * Walks the whole cause chain, since libraries often wrap the real password error inside
     * another exception.
     */
    private fun isPasswordProblem(e: Throwable): Boolean {
        var cur: Throwable? = e
        while (cur != null) {
            // Case-insensitive substring checks on the message and the class's simple name;
            // "encrypted" and "badcrc" also count as password problems.
            val msg = (cur.message ?: "").lowercase()
            val cls = cur.javaClass.simpleName.lowercase()
            if (msg.contains("password") ||
                msg.contains("wrong passphrase") ||
                msg.contains("encrypted") ||
                cls.contains("password") ||
                msg.contains("badcrc")
            ) return true
            cur = cur.cause
        }
        return false
    }

    /**
     * Checks run in a fixed order: the RAR5 case, then an explicit PasswordRequired, then the
     * message-based password test, then a per-format fallback.
     */
    private fun humanError(e: Exception, format: ArchiveFormat, hadPassword: Boolean): String {
        if (e is UnsupportedRar5) return "RAR5 is not supported. This app can open RAR 1.5–4.x only."
        if (e is PasswordRequired) return e.message ?: "Password required."
        if (isPasswordProblem(e)) {
            // hadPassword decides between reporting a wrong password and asking for one.
            return if (hadPassword) "Wrong password." else "This archive is password-protected."
        }
        // Uses the class name when the exception has no message.
        val msg = e.message ?: e.javaClass.simpleName
        return when (format) {
            ArchiveFormat.ZIP -> {
                "Couldn't read this as a ZIP ($msg). If the file is corrupt or in an unusual " +
                    "ZIP variant, try another tool."
            }
            else -> "Couldn't read this ${format.displayName} archive ($msg)."
        }
    }
}
