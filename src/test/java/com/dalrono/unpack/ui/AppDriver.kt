package com.dalrono.unpack.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.dalrono.unpack.stubs.LocalDocumentsProvider
import com.dalrono.unpack.stubs.installLocalDocuments
import java.io.File
import kotlinx.coroutines.job
import org.robolectric.Shadows.shadowOf

/**
 * Drives MainActivity as a user does: taps and types through Compose, plays the pickers' part
 * (every file picker answers [pick], every folder picker the served folder's tree) and waits until
 * the app's work is done: listing, extraction, or a prompt showing.
 */
class AppDriver(
    private val compose: ComposeTestRule,
    val scenario: ActivityScenario<MainActivity>,
    val docs: LocalDocumentsProvider,
    private val pick: Uri?,
) : AutoCloseable {
    override fun close() = scenario.close()

    companion object {
        /**
         * Serves [folder] as the document tree and starts MainActivity: with [archive] handed over
         * by ACTION_VIEW (`view`) or ACTION_SEND (`send`), or from the launcher (no archive, or
         * `pick`, where the file picker answers with it). The archive goes as a document of the
         * tree when it lies inside [folder], else as a file:// Uri.
         */
        fun launch(compose: ComposeTestRule, archive: File?, via: String, folder: File): AppDriver {
            val context = ApplicationProvider.getApplicationContext<Application>()
            // The view models' factory is a process-wide singleton that keeps the first Application;
            // each Robolectric test has a new one, which the app's view model must get.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            val docs = installLocalDocuments(folder)
            val uri = archive?.let { docs.documentUri(it) ?: Uri.fromFile(it.absoluteFile) }
            val intent = when {
                uri == null || via == "pick" -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                via == "send" -> Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri)
                else -> Intent(Intent.ACTION_VIEW, uri)
            }.setClass(context, MainActivity::class.java).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            return AppDriver(compose, ActivityScenario.launch(intent), docs, uri).also { it.settle() }
        }
    }

    val state: UnpackUiState
        get() {
            var s: UnpackUiState? = null
            scenario.onActivity { s = ViewModelProvider(it)[UnpackViewModel::class.java].state.value }
            return s!!
        }

    fun settle(): UnpackUiState {
        val end = System.currentTimeMillis() + 120_000
        while (true) {
            compose.waitForIdle()
            answerPickers()
            compose.waitForIdle()
            val s = state
            // Busy while the view model has work running (an extraction still winding down after it
            // was stopped included), unless a conflict prompt waits for the user.
            var working = false
            scenario.onActivity { working = ViewModelProvider(it)[UnpackViewModel::class.java].viewModelScope.coroutineContext.job.children.any() }
            val busy = working && s.conflictName == null
            if (!busy || System.currentTimeMillis() > end) return s
            Thread.sleep(20)
        }
    }

    private fun answerPickers() {
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            while (true) {
                val started = shadow.nextStartedActivityForResult ?: break
                val data = when (started.intent.action) {
                    Intent.ACTION_OPEN_DOCUMENT -> pick?.let { Intent().setData(it) }
                    Intent.ACTION_OPEN_DOCUMENT_TREE -> Intent().setData(docs.treeUri()).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                    )
                    else -> null
                }
                shadow.receiveResult(started.intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            }
        }
    }

    /** Hands [archive] to the running activity by ACTION_VIEW, as another app does (onNewIntent). */
    fun handOver(archive: File) = scenario.onActivity {
        val started = it.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, docs.documentUri(archive)))
        it.intent = started // ActivityScenario knows its activity by the intent that started it.
    }

    /** Taps the control whose text or content description is [label]. */
    fun tap(label: String): UnpackUiState {
        compose.onAllNodes((hasText(label) or hasContentDescription(label)) and hasClickAction()).onFirst().performClick()
        return settle()
    }

    /** Types [text] into the field labelled [label], in place of what it held. */
    fun type(label: String, text: String): UnpackUiState {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        return settle()
    }

    /** A step of the start command: `Label=text` types, anything else taps. */
    fun step(step: String): UnpackUiState =
        if ('=' in step) type(step.substringBefore('='), step.substringAfter('=')) else tap(step)

    /** The screen's texts, field contents and content descriptions, in drawing order. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            val config = node.config
            config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            config.getOrNull(SemanticsProperties.Text)?.let { t -> out += t.map { it.text } }
            config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out.filter { it.isNotBlank() }
    }
}
