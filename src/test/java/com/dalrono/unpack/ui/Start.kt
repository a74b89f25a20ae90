package com.dalrono.unpack.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=Start …`), not a test: the plain test run leaves
 * it out. Starts MainActivity in Robolectric and does the phone's part:
 *  -Darchive=FILE  hands FILE over by ACTION_VIEW (default), ACTION_SEND (-Dvia=send), or, with
 *                  -Dvia=pick, starts from the launcher and gives FILE to the "Open archive" picker;
 *                  without it, a plain launcher start.
 *  -Dfolder=DIR    the folder the documents stand-in serves and the folder picker answers with
 *                  (default: FILE's folder).
 *  -Dsteps="A;B"   taps the control with text or description A, or types with `Label=text`.
 * After the start and each step it prints `== <n> <screen>` and the screen's texts, and writes
 * target/screens/<n>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val archive = System.getProperty("archive")?.let { File(it).absoluteFile }
        val folder = System.getProperty("folder")?.let(::File) ?: archive?.parentFile ?: File("target/documents")
        val via = System.getProperty("via", "view")
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        AppDriver.launch(compose, archive, via, folder).use { driver ->
            val scenario = driver.scenario
            fun show(n: Int, state: UnpackUiState) {
                println("== $n ${state.screen}")
                driver.texts().forEach(::println)
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(screens, "$n.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
            show(0, driver.settle())
            val all = if (archive != null && via == "pick") listOf("Open archive") + steps else steps
            all.forEachIndexed { i, step -> show(i + 1, driver.step(step)) }
        }
    }
}
