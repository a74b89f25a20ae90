/*
 * Shows a running extraction from state.progress as a bar, the current path, and file and byte
 * counts, and offers Cancel. While state.conflictName is set, it also shows a prompt whose three
 * buttons send the chosen ConflictAction and the apply-to-all flag back through onAnswerConflict.
 */
package com.dalrono.unpack.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dalrono.unpack.archive.ConflictAction

// Progress of a running extraction, with the name-conflict prompt while one waits for an answer.
@Composable
internal fun ExtractingScreen(state: UnpackUiState, callbacks: UnpackCallbacks) {
    val p = state.progress
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(state.fileName, style = MaterialTheme.typography.titleLarge)
        // Before any progress arrives, only the title and Cancel are shown.
        if (p != null) {
            // Bytes are preferred, then file counts, else zero; for example, bytesTotal 0 with 3
            // of 4 files gives 0.75.
            val fraction = when {
                p.bytesTotal > 0 -> p.bytesDone.toFloat() / p.bytesTotal
                p.filesTotal > 0 -> p.filesDone.toFloat() / p.filesTotal
                else -> 0f
            }
            // The clamp keeps the bar in range even if a done count passes its total.
            LinearProgressIndicator(progress = { fraction.coerceIn(0f, 1f) }, Modifier.fillMaxWidth(), color = Ink.accent)
            Text(p.currentPath, fontFamily = Ink.mono, maxLines = 1)
            Text("${p.filesDone} of ${p.filesTotal} files", color = Ink.muted)
            Text("${UiHelpers.formatSize(p.bytesDone)} of ${UiHelpers.formatSize(p.bytesTotal)}", color = Ink.muted)
        }
        OutlinedButton(onClick = callbacks.onCancelExtract) { Text("Cancel") }
        // The prompt sits under Cancel and disappears once the state clears conflictName.
        state.conflictName?.let { ConflictPrompt(it, callbacks) }
    }
}

@Composable
private fun ConflictPrompt(path: String, callbacks: UnpackCallbacks) {
    // Keyed on the path, the checkbox starts unticked again for each new conflicting name instead
    // of carrying over from the last one.
    var applyToAll by remember(path) { mutableStateOf(false) }
    Surface(color = Ink.surface2, shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text("$path already exists.", fontFamily = Ink.mono)
            Row(
                Modifier.toggleable(applyToAll, role = Role.Checkbox) { applyToAll = it },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = applyToAll, onCheckedChange = null, modifier = Modifier.padding(12.dp))
                Text("Apply to all")
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Each button sends its action with the current apply-to-all choice; RENAME is the
                // one labelled Keep both.
                TextButton(onClick = { callbacks.onAnswerConflict(ConflictAction.OVERWRITE, applyToAll) }) { Text("Overwrite") }
                TextButton(onClick = { callbacks.onAnswerConflict(ConflictAction.SKIP, applyToAll) }) { Text("Skip") }
                TextButton(onClick = { callbacks.onAnswerConflict(ConflictAction.RENAME, applyToAll) }) { Text("Keep both") }
            }
        }
    }
}
