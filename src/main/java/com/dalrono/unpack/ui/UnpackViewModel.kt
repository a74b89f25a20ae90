/*
 * Manages one archive at a time through loading, listing, file selection, destination choice,
 * extraction and result, and publishes everything the UI shows as a single immutable state in a
 * StateFlow. open and unlock list the archive off the main thread, then select every file entry;
 * toggle and toggleAll edit that selection. onExtractClick, onTreePicked, setFolderName and
 * confirmDest build the destination, and confirmDest hands off to startExtract. Background
 * coroutines compare archiveUri with the URI they started with and drop their result if another
 * archive was opened meanwhile. During extraction, a pending conflict suspends the engine until
 * answerConflict or cancelExtract completes the shared deferred.
 */
package com.dalrono.unpack.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalrono.unpack.archive.ArchiveEngine
import com.dalrono.unpack.archive.ConflictAction
import com.dalrono.unpack.archive.ConflictHandler
import com.dalrono.unpack.archive.ExtractResult
import com.dalrono.unpack.archive.PasswordRequired
import com.dalrono.unpack.archive.ProgressUpdate
import com.dalrono.unpack.archive.SafDestStore
import com.dalrono.unpack.archive.SafIo
import com.dalrono.unpack.archive.suggestedSubfolder
import com.dalrono.unpack.detect.FormatDetector
import com.dalrono.unpack.prefs.Prefs
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds all state for one open archive and drives the select → ask destination →
 * extract flow. The picked archive's SAF URI is kept in [archiveUri]; the chosen
 * destination is a [destTree] (SAF tree) plus a [destSubfolder] chain of
 * path components.
 */
class UnpackViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = Prefs(app)

    /**
     * Seeded with the last remembered tree label, so the destination sheet can show it before any
     * archive is listed.
     */
    private val _state = MutableStateFlow(
        UnpackUiState(fallbackTreeLabel = prefs.lastTreeLabel),
    )
    /**
     * Read-only view of the same flow; every change goes through _state.
     */
    val state: StateFlow<UnpackUiState> = _state

    /**
     * Also serves as a staleness token: each coroutine keeps the URI it started with and discards
     * its result when this no longer matches, for example after closeArchive sets it to null.
     */
    private var archiveUri: Uri? = null
    /**
     * Null means no destination is known, and confirmDest then refuses to start.
     */
    private var destTree: Uri? = null

    /** Subfolder path components below [destTree]; the last one is the folder name. */
    private var destSubfolder: List<String> = emptyList()

    /** Apply-to-all conflict choice, session-wide while one extraction runs. */
    private var applyAllConflict: ConflictAction? = null
    /** Suspends extraction until the user answers a conflict prompt. */
    private var conflictDeferred: CompletableDeferred<ConflictAction>? = null
    /**
     * Kept so that opening another archive, closing, or cancelling can stop a running extraction.
     */
    private var extractJob: Job? = null
    /** The running extraction's own cancel flag; each run gets a new one. */
    private var cancelled = AtomicBoolean(false)

    // -------------------------------------------------------------- open archive

    fun open(uri: Uri) {
        // The flag is set as well as cancelling the job, because the engine polls the flag and may
        // not reach a suspension point soon.
        extractJob?.cancel()
        cancelled.set(true)
        applyAllConflict = null
        // A pending conflict answer is dropped without being completed; the job cancelled above is
        // the one that would await it.
        conflictDeferred = null
        archiveUri = uri
        // Runs on the calling thread before the coroutine, so the loading screen can show the name
        // at once.
        val fileName = SafIo.displayName(getApplication(), uri)
        _state.update {
            it.copy(
                screen = ScreenKind.Loading,
                fileName = fileName,
                entries = emptyList(),
                selected = emptySet(),
                listingError = null,
                needsPasswordToList = false,
                password = "",
                destLabel = "",
                destUsedTree = false,
                destNextToArchive = false,
                folderName = FormatDetector.archiveBaseName(fileName),
                showDestSheet = false,
                progress = null,
                result = null,
                conflictName = null,
                errorTitle = null,
                errorMessage = null,
            )
        }
        // The state update above has already published Loading, so the UI switches immediately
        // while the slow work runs here.
        viewModelScope.launch {
            val app = getApplication<Application>()
            val header = try {
                withContext(Dispatchers.IO) { SafIo.readHeader(app, uri) }
            } catch (e: Exception) {
                // An archive that can't be read at all ends on the error screen.
                if (archiveUri == uri) showError("Couldn't open $fileName", e.message ?: e.javaClass.simpleName)
                // If the error happened after another archive was opened, no error screen appears
                // and the newer archive's state stays untouched.
                return@launch
            }
            // Detection uses both the header bytes and the file name, before any full listing.
            val detection = ArchiveEngine.detectFrom(header, fileName)
            val listing = withContext(Dispatchers.IO) {
                // The password was just reset to empty, so passwordOrNull gives null here, and an
                // encrypted listing reports needsPasswordToList instead of using a stale password.
                ArchiveEngine.list(SafIo.openable(app, uri, fileName), detection, passwordOrNull())
            }
            // Another archive was opened (or this one closed) while this one was being listed.
            if (archiveUri != uri) return@launch
            // ---- default the destination for this archive
            val dest = suggestedSubfolder(
                context = app,
                archiveUri = uri,
                archiveName = fileName,
                prefs = prefs,
            )
            // The suggested destination may have no tree, in which case destTree stays null and
            // confirmDest does nothing until a folder is picked.
            destTree = dest.treeUri
            destSubfolder = dest.subfolder
            // ---- select every file
            val allFiles = listing.entries.filter { !it.isDirectory }.map { it.path }.toSet()
            // Only file paths are put into the selection, so directories never count as selected;
            // for entries a/, a/x.txt and b.txt the selection is {a/x.txt, b.txt}.
            _state.update {
                it.copy(
                    screen = ScreenKind.Ready,
                    fileName = listing.fileName,
                    folderName = dest.subfolder.lastOrNull()
                        ?: FormatDetector.archiveBaseName(fileName),
                    detection = listing.detection,
                    entries = listing.entries,
                    selected = allFiles,
                    listingError = listing.error,
                    needsPasswordToList = listing.needsPasswordToList,
                    fallbackTreeLabel = prefs.lastTreeLabel,
                    destLabel = dest.label,
                    destUsedTree = dest.treeUri != null,
                    destNextToArchive = dest.nextToArchive,
                )
            }
        }
    }

    /** Retry listing with the typed password. */
    fun unlock() {
        // Unlocking needs a detection from an earlier open; without one it returns without
        // changing state.
        val uri = archiveUri ?: return
        val detection = _state.value.detection ?: return
        // The old listing error is cleared so the Loading screen does not show it again after a
        // retry.
        _state.update { it.copy(screen = ScreenKind.Loading, listingError = null) }
        viewModelScope.launch {
            val app = getApplication<Application>()
            val fileName = _state.value.fileName
            val listing = withContext(Dispatchers.IO) {
                ArchiveEngine.list(
                    SafIo.openable(app, uri, fileName),
                    detection,
                    passwordOrNull(),
                )
            }
            // The same staleness check as in open, so a retry that finishes after another archive
            // was opened is ignored.
            if (archiveUri != uri) return@launch
            val allFiles = listing.entries.filter { !it.isDirectory }.map { it.path }.toSet()
            // The selection is reset to every file in the new listing, discarding choices made
            // against the previous, possibly partial, listing.
            _state.update {
                it.copy(
                    screen = ScreenKind.Ready,
                    detection = listing.detection,
                    entries = listing.entries,
                    selected = allFiles,
                    listingError = listing.error,
                    needsPasswordToList = listing.needsPasswordToList,
                )
            }
        }
    }

    fun closeArchive() {
        // The flag is set before the job is cancelled, so an engine loop that checks it stops even
        // if cancellation has not reached it yet.
        cancelled.set(true)
        extractJob?.cancel()
        archiveUri = null
        destTree = null
        // Replaces the whole state instead of copying it, so every archive-specific field returns
        // to its default; the fallback label is read from prefs again.
        _state.value = UnpackUiState(fallbackTreeLabel = prefs.lastTreeLabel)
    }

    // ----------------------------------------------------------------- checkboxes

    /** Checking a folder selects all its descendants; unchecking deselects them. */
    fun toggle(path: String) {
        val state = _state.value
        // Paths not in the listing are ignored.
        val entry = state.entries.firstOrNull { it.path == path } ?: return
        if (!entry.isDirectory) {
            _state.update {
                val selected = it.selected.toMutableSet()
                // add returns false when the path is already present, so one call toggles the
                // file.
                if (!selected.add(path)) selected.remove(path)
                it.copy(selected = selected)
            }
        } else {
            // Trimming and then adding one slash makes "docs" and "docs/" give the same prefix
            // "docs/", and stops "docs2/a" from matching.
            val prefix = path.trimEnd('/') + "/"
            val descendants = state.entries
                .filter { !it.isDirectory && it.path.startsWith(prefix) }
                .map { it.path }
            _state.update {
                val selected = it.selected.toMutableSet()
                // A folder with no file descendants never counts as selected, and toggling it adds
                // nothing, so the call has no effect.
                val allSelected = descendants.isNotEmpty() && selected.containsAll(descendants)
                // If every descendant is selected they are all removed; if only some are, the rest
                // are added. For docs/a and docs/b with only docs/a selected, a click selects
                // both.
                if (allSelected) selected.removeAll(descendants.toSet())
                else selected.addAll(descendants)
                it.copy(selected = selected)
            }
        }
    }

    fun toggleAll() {
        _state.update { st ->
            val all = st.entries.filter { !it.isDirectory }.map { it.path }.toSet()
            // When the state reports every file selected, the selection is cleared; otherwise
            // every file entry is selected and directories stay out.
            val next = if (st.allFilesSelected) emptySet() else all
            st.copy(selected = next)
        }
    }

    // ------------------------------------------------------------------ password

    fun setPassword(value: String) = _state.update { it.copy(password = value) }
    /**
     * Only flips a display flag; the stored password is unchanged.
     */
    fun toggleHidePassword() = _state.update { it.copy(hidePassword = !it.hidePassword) }

    // ---------------------------------------------------------- extract: dest

    fun onExtractClick() {
        // The sheet opens only with at least one selected file and a detected format that reports
        // it can extract.
        val st = _state.value
        if (st.selectedFiles.isEmpty()) return
        val fmt = st.format ?: return
        if (!fmt.canExtract) return
        _state.update { it.copy(showDestSheet = true) }
    }

    fun dismissDest() {
        _state.update { it.copy(showDestSheet = false) }
    }

    /**
     * Replaces the innermost folder name; intermediate components are kept.
     * Only the label shown in the UI changes, storage is not touched.
     */
    fun setFolderName(value: String) {
        // Slashes and backslashes become spaces so the name stays one path component; "a/b"
        // becomes "a b".
        val leaf = value.replace('/', ' ').replace('\\', ' ').trim()
        // With ["Downloads", "old"] and "new" the result is ["Downloads", "new"]; with an empty
        // list, dropLast gives an empty list, so the result is just ["new"].
        destSubfolder = destSubfolder.dropLast(1) + leaf
        val label = if (destTree != null) {
            // The label is built from the remembered tree label, or "folder" when that is blank,
            // followed by every subfolder component.
            val rootLabel = prefs.lastTreeLabel.ifBlank { "folder" }
            if (destSubfolder.isEmpty()) rootLabel
            else rootLabel + "/" + destSubfolder.joinToString("/")
        } else {
            // With no tree chosen the existing label is kept unchanged.
            _state.value.destLabel
        }
        _state.update {
            it.copy(folderName = leaf, destLabel = label)
        }
    }

    /**
     * The SAF folder picker returned a tree. Persist its grant, remember it as
     * the last-used tree and make it the destination.
     */
    fun onTreePicked(treeUri: Uri) {
        // The grant is persisted and the tree saved in prefs, so the same tree can be offered
        // again as the default later.
        val app = getApplication<Application>()
        SafIo.persistTree(app, treeUri)
        val label = SafIo.treeLabel(app, treeUri)
        prefs.lastTreeUri = treeUri
        prefs.lastTreeLabel = label
        destTree = treeUri
        // A blank folder name falls back to the archive's base name, so the leaf is never empty.
        val leaf = _state.value.folderName.ifBlank {
            FormatDetector.archiveBaseName(_state.value.fileName)
        }
        // Any intermediate components from the suggested destination are dropped; the leaf now
        // sits directly under the picked tree.
        destSubfolder = listOf(leaf)
        _state.update {
            it.copy(
                fallbackTreeLabel = label,
                destLabel = "$label/$leaf",
                destUsedTree = true,
                destNextToArchive = false,
                folderName = leaf,
                showDestSheet = true,
            )
        }
    }

    /** Confirms the destination and starts extracting. */
    fun confirmDest() {
        val state = _state.value
        // A blank folder name also blocks starting, because it becomes the last component of the
        // destination path.
        if (destTree == null || state.folderName.isBlank()) return
        _state.update { it.copy(showDestSheet = false) }
        startExtract()
    }

    // ---------------------------------------------------------------- extraction

    private fun startExtract() {
        val uri = archiveUri ?: return
        val tree = destTree ?: return
        val detection = _state.value.detection ?: return
        val selected = _state.value.selected
        // Per-run state is reset so a previous cancel or apply-to-all answer does not affect this
        // run; an earlier run still winding down keeps its own cancel flag.
        cancelled = AtomicBoolean(false)
        // Captured in a local so this run's lambda keeps polling its own flag, even after a later
        // run replaces the field.
        val runCancelled = cancelled
        applyAllConflict = null
        _state.update {
            it.copy(
                screen = ScreenKind.Extracting,
                progress = ProgressUpdate(
                    currentPath = "",
                    filesDone = 0,
                    filesTotal = selected.size,
                    bytesDone = 0,
                    bytesTotal = 0,
                ),
                conflictName = null,
            )
        }
        // the folder name from the dialog becomes the last path component
        destSubfolder = if (destSubfolder.isEmpty()) {
            // The confirmed folder name replaces the leaf just before use, so any edit made since
            // setFolderName is what reaches the destination.
            listOf(_state.value.folderName)
        } else {
            destSubfolder.dropLast(1) + _state.value.folderName
        }
        val conflictHandler = object : ConflictHandler {
            override suspend fun resolve(relativePath: String): ConflictAction {
                // Once the user chose apply-to-all, later conflicts are answered without
                // prompting.
                applyAllConflict?.let { return it }
                val deferred = CompletableDeferred<ConflictAction>()
                conflictDeferred = deferred
                // Setting conflictName is what shows the prompt; the engine stays suspended on
                // await until the deferred is completed.
                _state.update { it.copy(conflictName = relativePath) }
                return deferred.await()
            }
        }
        extractJob = viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                val result = withContext(Dispatchers.IO) {
                    val destStore = SafDestStore(
                        context = app,
                        treeUri = tree,
                        subfolder = destSubfolder,
                    )
                    // The result is copied with the destination store's own label, so the done
                    // screen shows where the files went.
                    ArchiveEngine.extract(
                        source = SafIo.openable(app, uri, _state.value.fileName),
                        detection = detection,
                        selected = selected,
                        dest = destStore,
                        password = passwordOrNull(),
                        conflict = conflictHandler,
                        cancelled = { runCancelled.get() },
                        onProgress = { p -> _state.update { it.copy(progress = p) } },
                    ).copy(destLabel = destStore.destLabel)
                }
                _state.update {
                    it.copy(screen = ScreenKind.Done, result = result, conflictName = null)
                }
            } catch (e: PasswordRequired) {
                // A missing or wrong password sends the user back to the ready screen with the
                // message as the listing error, where they can type one.
                _state.update {
                    it.copy(screen = ScreenKind.Ready, listingError = e.message, showDestSheet = false)
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not caught by the general handler
                // below and reported as a failed extraction.
                throw e
            } catch (e: Exception) {
                // Any other failure ends on the done screen with zero counts and the exception
                // message as the only failure entry.
                _state.update {
                    it.copy(
                        screen = ScreenKind.Done,
                        result = ExtractResult(
                            extracted = 0, skipped = 0, renamed = 0, refused = 0,
                            failed = listOf(e.message ?: e.javaClass.simpleName),
                        ),
                    )
                }
            }
        }
    }

    // ------------------------------------------------------------------ conflicts

    fun answerConflict(action: ConflictAction, applyAll: Boolean) {
        // Stored before the deferred is completed, so the next conflict the resumed engine meets
        // already sees the apply-to-all answer.
        if (applyAll) applyAllConflict = action
        _state.update { it.copy(conflictName = null) }
        conflictDeferred?.complete(action)
        conflictDeferred = null
    }

    fun cancelExtract() {
        // The engine polls the cancelled flag, which is separate from job cancellation. The flag is
        // therefore set as well as cancelling the job.
        cancelled.set(true)
        extractJob?.cancel()
        // If no result has been published yet, the cancelled summary shows all counts as zero.
        val partial = (_state.value.result ?: ExtractResult(0, 0, 0, 0))
            .copy(cancelled = true)
        _state.update { it.copy(screen = ScreenKind.Done, result = partial, conflictName = null) }
        // A suspended conflict prompt is answered with SKIP so the engine does not stay waiting.
        conflictDeferred?.complete(ConflictAction.SKIP)
        conflictDeferred = null
    }

    /**
     * Finishing from the done screen fully resets state in the same way as closing.
     */
    fun done() = closeArchive()

    /** User tapped Dismiss/OK on the error dialog. */
    fun dismissError() = closeArchive()

    /** Shows the error screen with the given title and message. */
    fun showError(title: String, message: String) {
        // Only the screen and error fields change; the rest of the state stays as it was.
        _state.update {
            it.copy(
                screen = ScreenKind.Error,
                errorTitle = title,
                errorMessage = message,
            )
        }
    }

    fun versionLine(): String = "EzUnzip 0.3 (a24f9441)"

    /**
     * An empty password means none; each call returns a new CharArray built from the current
     * state.
     */
    private fun passwordOrNull(): CharArray? {
        val pw = _state.value.password
        return if (pw.isEmpty()) null else pw.toCharArray()
    }
}
