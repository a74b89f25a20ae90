package com.dalrono.unpack.detect

import com.dalrono.unpack.archive.TestArchives
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FormatDetectorTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun detect(header: ByteArray, name: String) = FormatDetector.detect(header, name)

    @Test fun magicWinsOverTheExtensionWhichWinsOverTheDefault() {
        val zip = TestArchives.zip(tmp.newFile("a.zip")).readBytes()
        assertEquals(Detection(ArchiveFormat.ZIP, DetectionSource.MAGIC), detect(zip, "misnamed.7z"))
        assertEquals(Detection(ArchiveFormat.TAR_BZ2, DetectionSource.EXTENSION), detect(ByteArray(0), "x.TBZ2"))
        assertEquals(ArchiveFormat.TAR_GZ, detect(ByteArray(0), "x.tar.gz").format)
        val fallback = detect("plain text".toByteArray(), "notes")
        assertEquals(ArchiveFormat.ZIP to DetectionSource.DEFAULT, fallback.format to fallback.source)
        assertEquals(ArchiveFormat.RAR4, detect("Rar!\u001a\u0007\u0000".toByteArray(), "a").format)
        assertEquals(ArchiveFormat.RAR5, detect("Rar!\u001a\u0007\u0001\u0000".toByteArray(), "a.rar").format)
    }

    @Test fun probesCompressedStreamsForATar() {
        val tgz = TestArchives.tar(tmp.newFile("a.tgz"), ::GZIPOutputStream).readBytes()
        assertEquals(ArchiveFormat.TAR_GZ, detect(tgz, "renamed.gz").format)
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(ByteArray(2048) { 'a'.code.toByte() }) } }
        assertEquals(ArchiveFormat.GZIP, detect(gz.toByteArray(), "a.gz").format)
        val tar = TestArchives.tar(tmp.newFile("a.tar")).readBytes()
        assertTrue(FormatDetector.looksLikeTar(tar))
        // A v7 header has no "ustar" magic; its checksum alone makes it a tar.
        val v7 = tar.copyOf(512).also { it.fill(0, 257, 265) }
        val sum = v7.indices.sumOf { if (it in 148..155) 32 else v7[it].toInt() and 0xFF }
        "%06o\u0000 ".format(sum).toByteArray().copyInto(v7, 148)
        assertTrue(FormatDetector.looksLikeTar(v7))
        assertFalse(FormatDetector.looksLikeTar(ByteArray(512)))
    }

    @Test fun baseAndOutputNames() {
        assertEquals("Site", FormatDetector.archiveBaseName("dir/Site.TAR.GZ"))
        assertEquals("lib.a", FormatDetector.archiveBaseName("lib.a.zip"))
        assertEquals("archive", FormatDetector.archiveBaseName(".zip"))
        assertEquals("README", FormatDetector.archiveBaseName("README"))
        assertEquals("Data", FormatDetector.singleFileOutputName("Data.GZ", ArchiveFormat.GZIP))
        assertEquals("x", FormatDetector.singleFileOutputName("x.bzip2", ArchiveFormat.BZIP2))
        assertEquals("output", FormatDetector.singleFileOutputName(".xz", ArchiveFormat.XZ))
    }
}
