/*
 * Drives ArchiveEngine end to end on archives built by TestArchives or copied from fixtures. list
 * runs the engine's listing. extract detects the format from the first 4096 bytes at most, then
 * extracts into a FileDestStore. roundTrip checks that listing and extraction both yield exactly
 * FILES.
 */
package com.dalrono.unpack.archive

import com.dalrono.unpack.archive.TestArchives.FILES
import com.dalrono.unpack.detect.ArchiveFormat
import java.io.File
import kotlinx.coroutines.runBlocking
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** ArchiveEngine over plain files, as a caller of the engine uses it (FileSource, FileDestStore). */
class ArchiveEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Builds a ConflictHandler that answers from the given pairs. getValue throws for any path not
     * listed, so the default handler, which has no answers, fails the test on any conflict.
     */
    private fun answer(vararg answers: Pair<String, ConflictAction>) = object : ConflictHandler {
        val asked = mutableListOf<String>()
        override suspend fun resolve(relativePath: String): ConflictAction {
            asked += relativePath
            return answers.toMap().getValue(relativePath)
        }
    }

    private fun list(archive: File, password: String? = null) = runBlocking { ArchiveEngine.list(archive, password = password?.toCharArray()) }

    private fun extract(
        source: OpenableSource,
        into: File = tmp.newFolder(),
        password: String? = null,
        selected: Set<String>? = null,
        conflict: ConflictHandler = answer(),
        cancelled: () -> Boolean = { false },
    ): ExtractResult = runBlocking {
        // Detection reads at most 4096 bytes from a stream that use then closes; the source
        // itself, not that stream, is handed to extract.
        val detection = ArchiveEngine.detectFrom(source.openStream().use { ArchiveEngine.readAtMost(it, 4096) }, source.displayName)
        ArchiveEngine.extract(source, detection, selected, FileDestStore(into), password?.toCharArray(), conflict, cancelled) {}
    }

    /** Lists [archive] as [format] with the files of [FILES], and extracts exactly them. */
    private fun roundTrip(archive: File, format: ArchiveFormat, password: String? = null) {
        val listing = list(archive, password)
        assertEquals(format, listing.format)
        // Only files are compared, since the tar archives also carry a docs/ folder entry.
        assertEquals(FILES.keys, listing.entries.filter { !it.isDirectory }.map { it.path }.toSet())
        val out = tmp.newFolder()
        assertTrue(extract(FileSource(archive), out, password).ok)
        assertEquals(FILES, TestArchives.tree(out))
    }

    @Test fun readsZipSevenZAndRar4() {
        roundTrip(TestArchives.zip(tmp.newFile("a.zip")), ArchiveFormat.ZIP)
        roundTrip(TestArchives.sevenZ(tmp.newFile("a.7z")), ArchiveFormat.SEVEN_Z)
        roundTrip(TestArchives.fixture("a.rar", tmp.root), ArchiveFormat.RAR4)
        val bytes = TestArchives.sevenZ(tmp.newFile("b.7z")).readBytes()
        val out = tmp.newFolder()
        assertEquals(2, extract(BytesSource(bytes, "b.7z"), out).extracted)
        assertEquals(FILES, TestArchives.tree(out))
    }

    @Test fun readsEveryTarFlavour() {
        roundTrip(TestArchives.tar(tmp.newFile("a.tar")), ArchiveFormat.TAR)
        roundTrip(TestArchives.tar(tmp.newFile("a.tgz"), ::GzipCompressorOutputStream), ArchiveFormat.TAR_GZ)
        roundTrip(TestArchives.tar(tmp.newFile("a.tar.bz2"), ::BZip2CompressorOutputStream), ArchiveFormat.TAR_BZ2)
        roundTrip(TestArchives.tar(tmp.newFile("a.tar.xz")) { XZCompressorOutputStream(it) }, ArchiveFormat.TAR_XZ)
    }

    @Test fun singleFileStreamsGiveOneEntryNamedWithoutTheSuffix() {
        val cases = mapOf(
            TestArchives.single(tmp.newFile("log.txt.gz"), "gz text", ::GzipCompressorOutputStream) to ArchiveFormat.GZIP,
            TestArchives.single(tmp.newFile("log.txt.bz2"), "bz2 text", ::BZip2CompressorOutputStream) to ArchiveFormat.BZIP2,
            TestArchives.single(tmp.newFile("log.txt.xz"), "xz text") { XZCompressorOutputStream(it) } to ArchiveFormat.XZ,
        )
        for ((file, format) in cases) {
            val listing = list(file)
            assertEquals(format, listing.format)
            // The entry name is the file name minus its compression suffix, so log.txt.gz lists as
            // log.txt.
            assertEquals(listOf("log.txt"), listing.entries.map { it.path })
            val out = tmp.newFolder()
            extract(FileSource(file), out)
            // The expected text is rebuilt from the extension: log.txt.gz has extension gz, which
            // matches the "gz text" written into it.
            assertEquals(mapOf("log.txt" to "${file.extension} text"), TestArchives.tree(out))
        }
        // mapOf keeps insertion order, so the first key is the gzip file; its total size of 7 is
        // the uncompressed length of "gz text".
        assertEquals(7L, list(cases.keys.first()).totalSize)
    }

    @Test fun passwordsForZipAnd7z() {
        val aes = TestArchives.zip(tmp.newFile("aes.zip"), password = "secret", method = EncryptionMethod.AES)
        val locked = list(aes)
        // An AES zip without a password reports that it needs one, and a wrong password gets its
        // own message.
        assertTrue(locked.needsPasswordToList)
        assertEquals("This archive is password-protected.", locked.error)
        assertEquals("Wrong password.", list(aes, "nope").error)
        roundTrip(aes, ArchiveFormat.ZIP, "secret")
        assertTrue(list(aes, "secret").anyEncrypted)
        roundTrip(TestArchives.zip(tmp.newFile("std.zip"), password = "secret"), ArchiveFormat.ZIP, "secret")

        val sevenZ = TestArchives.fixture("pw.7z", tmp.root)
        assertTrue(list(sevenZ).needsPasswordToList)
        // pw.7z has its header encrypted, so even a wrong password leaves it unlistable.
        assertTrue(list(sevenZ, "nope").needsPasswordToList)
        roundTrip(sevenZ, ArchiveFormat.SEVEN_Z, "secret")
        // Extracting without a password must throw PasswordRequired; reaching the next line means
        // it did not.
        try {
            extract(FileSource(sevenZ))
            throw AssertionError("extracting without the password must ask for it")
        } catch (_: PasswordRequired) {
        }
        val dataOnly = TestArchives.fixture("pwdata.7z", tmp.root)
        // pwdata.7z lists without a password, but every file entry is flagged encrypted.
        assertTrue(list(dataOnly).entries.filter { !it.isDirectory }.all { it.encrypted })
        roundTrip(dataOnly, ArchiveFormat.SEVEN_Z, "secret")
    }

    @Test fun rar5DamagedAndUnknownFilesEndInAMessage() {
        val rar5 = File(tmp.root, "new.rar").apply { writeBytes("Rar!\u001a\u0007\u0001\u0000".toByteArray() + ByteArray(32)) }
        assertEquals("RAR5 is not supported. This app can open RAR 1.5–4.x only.", list(rar5).error)
        val tgz = TestArchives.tar(tmp.newFile("full.tar.gz"), ::GzipCompressorOutputStream).readBytes()
        // Keeping only the first half of a valid tar.gz makes a truncated stream, which must give
        // a listing error and a failed extraction.
        val damaged = File(tmp.root, "cut.tar.gz").apply { writeBytes(tgz.copyOf(tgz.size / 2)) }
        assertNotNull(list(damaged).error)
        assertFalse(extract(FileSource(damaged)).ok)
        val unknown = File(tmp.root, "noise.bin").apply { writeBytes(ByteArray(600) { (it * 7).toByte() }) }
        val listing = list(unknown)
        // Bytes in no recognised format list as empty, and extraction writes nothing instead of
        // throwing.
        assertTrue(listing.entries.isEmpty())
        assertEquals(0, extract(FileSource(unknown)).extracted)
    }

    @Test fun extractsTheSelectionAndRefusesUnsafePaths() {
        val zip = TestArchives.zip(tmp.newFile("m.zip"), FILES + mapOf("../up.txt" to "x", "/abs.txt" to "y", "C:/win.txt" to "z"))
        val out = File(tmp.root, "out")
        // Of the four selected names, only hello.txt is safe, and docs/notes.md is not selected.
        // So 1 file is extracted and the 3 unsafe names are refused. The out folder does not exist
        // beforehand.
        val result = extract(FileSource(zip), out, selected = setOf("hello.txt", "../up.txt", "/abs.txt", "C:/win.txt"))
        assertEquals(1 to 3, result.extracted to result.refused)
        assertEquals(mapOf("hello.txt" to "hello world\n"), TestArchives.tree(out))
        assertFalse(File(tmp.root, "up.txt").exists())
    }

    @Test fun conflictsOverwriteSkipOrRename() {
        val zip = TestArchives.zip(tmp.newFile("c.zip"), FILES + ("keep.txt" to "new"))
        val out = tmp.newFolder()
        File(out, "docs").mkdirs()
        for (name in listOf("hello.txt", "docs/notes.md", "keep.txt")) File(out, name).writeText("old")
        val handler = answer("hello.txt" to ConflictAction.OVERWRITE, "docs/notes.md" to ConflictAction.SKIP, "keep.txt" to ConflictAction.RENAME)
        val result = extract(FileSource(zip), out, conflict = handler)
        // Three entries collide. Skipping docs/notes.md leaves 2 written: hello.txt over the old
        // file and keep.txt as keep (1).txt. The renamed file counts as both extracted and
        // renamed.
        assertEquals(listOf(2, 1, 1), listOf(result.extracted, result.skipped, result.renamed))
        assertEquals(mapOf("hello.txt" to "hello world\n", "docs/notes.md" to "old", "keep.txt" to "old", "keep (1).txt" to "new"), TestArchives.tree(out))
    }

    @Test fun cancelStopsBeforeTheNextEntry() {
        val zip = TestArchives.zip(tmp.newFile("k.zip"))
        val out = tmp.newFolder()
        var calls = 0
        // The first check returns false because calls is 0, and every later check returns true;
        // the test expects the engine to stop with nothing written.
        val result = extract(FileSource(zip), out, cancelled = { calls++ > 0 })
        assertTrue(result.cancelled)
        assertFalse(result.ok)
        assertTrue(TestArchives.tree(out).isEmpty())
    }
}
