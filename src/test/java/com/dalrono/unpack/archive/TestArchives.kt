package com.dalrono.unpack.archive

import java.io.File
import java.io.OutputStream
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

/**
 * Archives for the tests, written by the libraries the app reads them with; those that no library
 * here writes (7z with password "secret", pw.7z with its header encrypted and pwdata.7z with only its
 * data, and a stored RAR4) are fixtures, all holding [FILES].
 */
object TestArchives {
    val FILES = mapOf("hello.txt" to "hello world\n", "docs/notes.md" to "notes here\n")

    fun zip(file: File, entries: Map<String, String> = FILES, password: String? = null, method: EncryptionMethod = EncryptionMethod.ZIP_STANDARD): File {
        ZipOutputStream(file.outputStream(), password?.toCharArray()).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipParameters().apply {
                    fileNameInZip = name
                    if (password != null) {
                        isEncryptFiles = true
                        encryptionMethod = method
                        aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                    }
                })
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return file
    }

    /** A tar of [FILES] with its folder entry, through [compress] (none for a plain tar). */
    fun tar(file: File, compress: (OutputStream) -> OutputStream = { it }): File {
        TarArchiveOutputStream(compress(file.outputStream())).use { out ->
            out.putArchiveEntry(TarArchiveEntry("docs/"))
            out.closeArchiveEntry()
            for ((name, text) in FILES) {
                val bytes = text.toByteArray()
                out.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                out.write(bytes)
                out.closeArchiveEntry()
            }
        }
        return file
    }

    fun sevenZ(file: File): File {
        SevenZOutputFile(file).use { out ->
            for ((name, text) in FILES) {
                out.putArchiveEntry(out.createArchiveEntry(File(name), name))
                out.write(text.toByteArray())
                out.closeArchiveEntry()
            }
        }
        return file
    }

    /** One compressed file holding [text]. */
    fun single(file: File, text: String, compress: (OutputStream) -> OutputStream): File {
        compress(file.outputStream()).use { it.write(text.toByteArray()) }
        return file
    }

    fun fixture(name: String, dir: File): File =
        File(dir, name).also { f -> javaClass.getResourceAsStream("/fixtures/$name")!!.use { f.writeBytes(it.readBytes()) } }

    /** Every file under [dir], by its path relative to it, with its text. */
    fun tree(dir: File): Map<String, String> =
        dir.walkTopDown().filter { it.isFile }.associate { it.relativeTo(dir).invariantSeparatorsPath to it.readText() }
}
