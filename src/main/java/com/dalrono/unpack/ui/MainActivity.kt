/*
 * Takes archive files from launch or reuse intents and from the in-app pickers, and passes each
 * one to the activity-scoped view model as a content Uri through `vm.open`. The Compose tree only
 * reads `vm.state` and sends every user action back to a view-model method. The activity owns only
 * what needs it: the two picker launchers and the two back handlers. The launching intent is
 * handled before `setContent`.
 */
package com.dalrono.unpack.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Single-activity host for the whole app.
 *
 * One [UnpackViewModel] instance is scoped to this activity, so its state
 * survives configuration changes (rotation).
 *
 * Incoming files arrive two ways and both are surfaced to the VM as a content
 * [Uri]:
 *  - from inside the app via the SAF picker ([rememberLauncherForActivityResult]
 *    on [ActivityResultContracts.OpenDocument]), and
 *  - from other apps via an intent (`ACTION_VIEW` / `ACTION_SEND`), handled in
 *    [handleIntent] and also re-fed on [onNewIntent] when the activity is
 *    reused.
 */
class MainActivity : ComponentActivity() {

    /** Shared, config-change-surviving model. All UI reads and acts on this. */
    private val vm: UnpackViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen() // must run before super.onCreate() per the AndroidX API contract.
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars.
        enableEdgeToEdge()
        // Handle the launching intent before rendering, so the first frame can
        // already reflect the opened archive.
        handleIntent(intent)
        setContent { App() }
    }

    /**
     * Re-dispatch when the activity is reused. [setIntent] keeps later
     * [getIntent] calls from seeing the stale intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Runs the same path as onCreate, so a file opened or shared while the activity already
        // exists reaches `vm.open` without the activity being recreated.
        handleIntent(intent)
    }

    /** Extract a content [Uri] (and try to keep persistable read) from the intent. */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // Any other action, or a VIEW or SEND intent without a Uri, gives null, and the elvis
        // return ends quietly. For example, a plain launcher start opens nothing.
        val uri = when (intent.action) {
            // Files / "Open with" → ACTION_VIEW carries the file in intent.data.
            Intent.ACTION_VIEW -> intent.data
            // Share sheets → ACTION_SEND carries it in the EXTRA_STREAM extra,
            // with the API-33 typed accessor variant.
            Intent.ACTION_SEND -> {
                // The overload that takes a Class argument exists only from API 33, so older
                // devices fall back to the untyped, deprecated call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_STREAM)
                }
            }
            else -> null
        } ?: return
        // Request a persistable grant so the URI stays readable after the
        // temporary grant expires. Only some providers honour this and it can
        // throw; wrap so an un-grantable URI doesn't crash.
        try {
            // Only read access is requested, which is all that opening an archive from this Uri
            // needs.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: SecurityException) {
            // Not all providers support persistable grants — safe to ignore;
            // the VM still reads the URI as long as the temporary grant lives.
        }
        // Reached whether or not the persistable grant succeeded, so opening never depends on it.
        vm.open(uri)
    }

    /**
     * Top-level composition wiring all user actions into [vm].
     *
     * Owns the two SAF [androidx.activity.result.ActivityResultLauncher]s and
     * the two custom back gestures.
     */
    @Composable
    private fun App() {
        // Whole-app UI state; collected lifecycle-aware so we don't emit while
        // the activity is stopped.
        val state by vm.state.collectAsStateWithLifecycle()

        // SAF file picker, accepting any type (`*/*`).
        val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            // Null means the user cancelled — not an error, just nothing to do.
            if (uri != null) vm.open(uri)
        }

        // SAF directory tree picker, used for the extract flow and the
        // destination sheet's "Browse…".
        val treeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
            // Null means the user cancelled the picker.
            uri?.let(vm::onTreePicked)
        }

        // ---------- OS back gestures ----------
        // Navigation state is the single `state.screen` enum, so back must
        // route through it ourselves. The dest sheet is checked first (it
        // overlays Ready), then the "leave the archive" gesture.
        BackHandler(enabled = state.showDestSheet) { vm.dismissDest() }
        // This handler is off whenever the sheet shows, so only one of the two handlers is ever
        // enabled. On Home, Loading and Extracting neither is enabled, and back falls through to
        // the default activity behaviour. During extraction, stopping goes through onCancel
        // instead.
        BackHandler(enabled = !state.showDestSheet && state.screen in setOf(ScreenKind.Ready, ScreenKind.Done, ScreenKind.Error)) {
            vm.closeArchive()
        }

        // Most callbacks are plain method references into the view model. Only opening a file,
        // browsing and extracting are lambdas, because they must start the activity-owned
        // launchers.
        UnpackApp(
            state = state,
            callbacks = UnpackCallbacks(
                onOpenPicker = { openLauncher.launch(arrayOf("*/*")) },
                onCloseArchive = vm::closeArchive,
                onToggleSelect = vm::toggle,
                onToggleAll = vm::toggleAll,
                onPasswordChange = vm::setPassword,
                onToggleHidePassword = vm::toggleHidePassword,
                onUnlock = vm::unlock,
                onExtractClick = {
                    // If a destination is already picked, skip the tree picker;
                    // otherwise open the SAF tree.
                    vm.onExtractClick()
                    if (!vm.state.value.destUsedTree) {
                        // Reads `vm.state.value` directly rather than the composed `state`. It
                        // therefore sees the value current after `onExtractClick` returns, not the
                        // snapshot from the last recomposition. When a destination is already
                        // ready, no picker opens.
                        treeLauncher.launch(null)
                    }
                },
                onChooseFolder = {
                    // Open the SAF directory picker directly (the destination
                    // sheet's "Browse…").
                    treeLauncher.launch(null)
                },
                onFolderNameChange = vm::setFolderName,
                onConfirmDest = vm::confirmDest,
                onDismissDest = vm::dismissDest,
                onCancelExtract = vm::cancelExtract,
                onAnswerConflict = vm::answerConflict,
                onDone = vm::done,
                onDismissError = vm::dismissError,
            ),
        )
    }
}
