/*
 * Runs SafDestStore and suggestedSubfolder under Robolectric against a documents provider that
 * installLocalDocuments backs with a temporary folder. Written files are checked directly on disk
 * under that folder.
 */
package com.dalrono.unpack.archive

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.dalrono.unpack.prefs.Prefs
import com.dalrono.unpack.stubs.LocalDocumentsProvider
import com.dalrono.unpack.stubs.installLocalDocuments
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Storage Access Framework side, over the documents stand-in. */
@RunWith(RobolectricTestRunner::class)
class SafTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun safDestStoreCreatesFoldersOverwritesAndFindsFreeNames() {
        val root = tmp.newFolder("tree")
        val docs = installLocalDocuments(root)
        // The store writes under the tree's out/a subfolder, so files appear in root/out/a.
        val store = SafDestStore(context, docs.treeUri(), listOf("out", "a"))
        store.createDirectory(listOf("d"))
        store.openWrite(listOf("d", "n.txt"), overwrite = true).use { it.write("one".toByteArray()) }
        // The second write with overwrite replaces the first, leaving only "two".
        store.openWrite(listOf("d", "n.txt"), overwrite = true).use { it.write("two".toByteArray()) }
        assertEquals(mapOf("d/n.txt" to "two"), TestArchives.tree(File(root, "out/a")))
        // n.txt now exists and gets a number; m.txt is free and comes back unchanged.
        assertEquals(listOf("d", "n (1).txt"), store.uniqueSegments(listOf("d", "n.txt")))
        assertEquals(listOf("d", "m.txt"), store.uniqueSegments(listOf("d", "m.txt")))
        // The label joins the tree folder's name with the subfolder segments.
        assertEquals("tree/out/a", store.destLabel)
    }

    @Test fun suggestsNextToTheArchiveThenTheLastTreeThenNothing() {
        val root = tmp.newFolder("tree")
        val docs = installLocalDocuments(root)
        val prefs = Prefs(context)
        val outside = Uri.fromFile(File(tmp.root, "x.zip"))
        // With no remembered tree and an archive outside the provider, no tree is suggested, and
        // the subfolder is the archive name without .zip.
        assertEquals(SuggestedDest(null, listOf("x"), "Choose a folder", false), suggestedSubfolder(context, outside, "x.zip", prefs))
        prefs.lastTreeUri = docs.treeUri()
        prefs.lastTreeLabel = "Tree"
        assertEquals(SuggestedDest(docs.treeUri(), listOf("x"), "Tree/x", false), suggestedSubfolder(context, outside, "x.zip", prefs))
        val inside = docs.documentUri(File(root, "sub/y.tar.gz").apply { parentFile!!.mkdirs(); writeText("") })!!
        // An archive inside the tree is placed next to itself. The subfolder path is its folder
        // plus its name without .tar.gz, the label uses folder names, and the last flag is true.
        assertEquals(SuggestedDest(docs.treeUri(), listOf("sub", "y"), "tree/sub/y", true), suggestedSubfolder(context, inside, "y.tar.gz", prefs))
        // A tree of "sub" does not hold "subway", whose name merely begins the same.
        val subTree = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, LocalDocumentsProvider.ROOT_ID + "sub")
        prefs.lastTreeUri = subTree
        val sibling = docs.documentUri(File(root, "subway/z.zip").apply { parentFile!!.mkdirs(); writeText("") })!!
        // The remembered tree and its stored label are used instead, just as for an outside
        // archive.
        assertEquals(SuggestedDest(subTree, listOf("z"), "Tree/z", false), suggestedSubfolder(context, sibling, "z.zip", prefs))
    }
}
