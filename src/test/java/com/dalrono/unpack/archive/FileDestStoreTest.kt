/*
 * Checks FileDestStore's search for a free name and its refusal to write outside its root folder.
 */
package com.dalrono.unpack.archive

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileDestStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun freeNamesNumberTheStemBeforeTheLastExtension() {
        val root = tmp.newFolder()
        val store = FileDestStore(root)
        assertEquals(listOf("d", "a.txt"), store.uniqueSegments(listOf("d", "a.txt")))
        for (name in listOf("d/a.txt", "d/a (1).txt", "b.tar.gz", ".env")) File(root, name).apply { parentFile.mkdirs() }.writeText("")
        // a.txt and a (1).txt both exist, so the next free number is 2.
        assertEquals(listOf("d", "a (2).txt"), store.uniqueSegments(listOf("d", "a.txt")))
        // Only the last extension is split off, so the number goes between b.tar and .gz.
        assertEquals(listOf("b.tar (1).gz"), store.uniqueSegments(listOf("b.tar.gz")))
        // A name whose only dot comes first has no extension, so the number goes at the end.
        assertEquals(listOf(".env (1)"), store.uniqueSegments(listOf(".env")))
    }

    @Test fun refusesPathsOutsideItsFolder() {
        val store = FileDestStore(tmp.newFolder())
        // A .. segment throws SecurityException, even with overwrite allowed.
        assertThrows(SecurityException::class.java) { store.openWrite(listOf("..", "x"), overwrite = true) }
    }
}
