package com.dalrono.unpack.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalrono.unpack.archive.TestArchives
import com.dalrono.unpack.archive.TestArchives.FILES
import java.io.File
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a job of the app, run from MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val root by lazy { tmp.newFolder("docs") }
    private val zip by lazy { TestArchives.zip(File(root, "photos.zip")) }

    private var driver: AppDriver? = null

    /** Starts the app anew, as after a relaunch; the one before is closed first. */
    private fun app(archive: File? = zip, via: String = "view", folder: File = root): AppDriver {
        close()
        return AppDriver.launch(compose, archive, via, folder).also { driver = it }
    }

    @After fun close() {
        driver?.close()
        driver = null
    }

    private fun shows(text: String) = compose.onNodeWithText(text, substring = true).assertExists()

    @Test fun startShowsHomeAndTheRememberedFolder() {
        val folder = tmp.newFolder("remembered")
        app(TestArchives.zip(File(folder, "a.zip")), folder = folder).tap("Extract")
        assertEquals(ScreenKind.Home, app(archive = null).state.screen)
        shows("Open archive")
        shows("Last folder: remembered")
    }

    @Test fun openFromTheAppListsEveryFileTicked() {
        val s = app(via = "pick").tap("Open archive")
        assertEquals(ScreenKind.Ready, s.screen)
        assertEquals("photos.zip", s.fileName)
        assertEquals(FILES.keys, s.selected)
        shows("ZIP · 2 files")
        shows("docs/notes.md")
    }

    @Test fun openFromAnotherAppByViewSendAndANewIntent() {
        assertEquals("photos.zip", app(via = "send").state.fileName)
        val outside = TestArchives.sevenZ(tmp.newFile("other.7z"))
        val driver = app(archive = outside)
        assertEquals(FILES.keys, driver.state.selected)
        driver.handOver(zip)
        assertEquals("photos.zip", driver.settle().fileName)
    }

    @Test fun rar5SaysItIsNotSupported() {
        val rar5 = File(root, "new.rar").apply { writeBytes("Rar!\u001a\u0007\u0001\u0000".toByteArray() + ByteArray(32)) }
        assertEquals("RAR5 is not supported. This app can open RAR 1.5–4.x only.", app(rar5).state.listingError)
    }

    @Test fun ticksFilesFoldersAndAll() {
        val driver = app(TestArchives.tar(File(root, "t.tar")))
        assertEquals(setOf("docs/notes.md"), driver.tap("hello.txt").selected)
        assertEquals(emptySet<String>(), driver.tap("docs/").selected)
        compose.onNodeWithText("Extract").assertIsNotEnabled()
        assertEquals(FILES.keys, driver.tap("Select all").selected)
        assertEquals(emptySet<String>(), driver.tap("Select all").selected)
    }

    @Test fun passwordUnlocksListsAndExtracts() {
        val locked = TestArchives.zip(File(root, "locked.zip"), password = "secret", method = EncryptionMethod.AES)
        val driver = app(locked)
        assertTrue(driver.state.needsPasswordToList)
        driver.type("Password", "wrong")
        assertEquals("Wrong password.", driver.tap("Unlock").listingError)
        shows("Password")
        driver.type("Password", "secret")
        assertEquals(FILES.keys, driver.tap("Unlock").selected)
        driver.tap("Extract")
        assertEquals(ScreenKind.Done, driver.tap("Extract here").screen)
        assertEquals(FILES, TestArchives.tree(File(root, "locked")))
    }

    @Test fun destinationIsPickedRememberedAndSuggestedNextToTheArchive() {
        val driver = app()
        val s = driver.tap("Extract")
        assertTrue(s.showDestSheet && s.destUsedTree)
        assertEquals("docs/photos", s.destLabel)
        assertFalse(driver.tap("Cancel").showDestSheet)
        driver.tap("Extract")
        assertEquals("docs/a b", driver.type("Folder name", "a/b").destLabel)
        driver.type("Folder name", "elsewhere")
        assertEquals("docs/elsewhere", driver.tap("Browse…").destLabel)
        driver.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertFalse(driver.settle().showDestSheet)
        val again = app()
        assertTrue(again.state.destNextToArchive)
        shows("Extract")
        assertEquals("docs/photos", again.tap("Extract").destLabel)
        shows("Next to the archive")
    }

    @Test fun extractsIntoTheFolderAndRefusesUnsafePaths() {
        val unsafe = TestArchives.zip(File(root, "mixed.zip"), FILES + mapOf("../evil.txt" to "x", "/abs.txt" to "y"))
        val driver = app(unsafe)
        driver.tap("Extract")
        val result = driver.tap("Extract here").result!!
        assertEquals(2 to 2, result.extracted to result.refused)
        assertEquals(FILES, TestArchives.tree(File(root, "mixed")))
        assertFalse(File(root, "evil.txt").exists())
        shows("To: docs/mixed")
    }

    @Test fun conflictsOverwriteSkipRenameAndApplyToAll() {
        File(root, "photos/docs").mkdirs()
        File(root, "photos/hello.txt").writeText("old")
        File(root, "photos/docs/notes.md").writeText("old")
        val driver = app()
        driver.tap("Extract")
        assertEquals("hello.txt", driver.tap("Extract here").conflictName)
        assertEquals("docs/notes.md", driver.tap("Keep both").conflictName)
        assertEquals(ScreenKind.Done, driver.tap("Skip").screen)
        val tree = TestArchives.tree(File(root, "photos"))
        assertEquals(mapOf("hello.txt" to "old", "hello (1).txt" to "hello world\n", "docs/notes.md" to "old"), tree)
        driver.tap("OK")
        driver.tap("Open archive")
        driver.tap("Extract")
        driver.tap("Extract here")
        driver.tap("Apply to all")
        val result = driver.tap("Overwrite").result!!
        assertEquals(2 to 0, result.extracted to result.skipped)
        assertEquals("hello world\n", File(root, "photos/hello.txt").readText())
    }

    @Test fun cancelOrAnotherArchiveStopsTheExtraction() {
        File(root, "photos").mkdirs()
        File(root, "photos/hello.txt").writeText("old")
        val driver = app()
        driver.tap("Extract")
        driver.tap("Extract here")
        assertTrue(driver.tap("Cancel").result!!.cancelled)
        shows("Cancelled")
        assertFalse(File(root, "photos/docs/notes.md").exists())
        // An archive handed over mid-extraction stops it: no prompt of the old one reaches the new.
        File(root, "big").mkdirs()
        File(root, "big/last.txt").writeText("old")
        val big = app(TestArchives.zip(File(root, "big.zip"), mapOf("big.bin" to "0123456789".repeat(4_000_000), "last.txt" to "new")))
        big.tap("Extract")
        compose.onNodeWithText("Extract here").performClick()
        val end = System.currentTimeMillis() + 60_000
        while ((big.state.progress?.bytesDone ?: 0L) == 0L && System.currentTimeMillis() < end) Thread.sleep(1)
        big.handOver(zip)
        val s = big.settle()
        assertEquals("photos.zip" to null, s.fileName to s.conflictName)
    }

    @Test fun closeDoneAndBackReturnHome() {
        val driver = app()
        assertEquals(ScreenKind.Home, driver.tap("Close").screen)
        driver.tap("Open archive")
        driver.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(ScreenKind.Home, driver.settle().screen)
        driver.tap("Open archive")
        driver.tap("Extract")
        driver.tap("Extract here")
        assertEquals(ScreenKind.Home, driver.tap("OK").screen)
    }

    @Test fun unreadableArchiveShowsTheErrorScreen() {
        val driver = app(archive = File(root, "gone.zip"))
        assertEquals(ScreenKind.Error, driver.state.screen)
        shows("Couldn't open gone.zip")
        assertEquals(ScreenKind.Home, driver.tap("Try again").screen)
    }
}
