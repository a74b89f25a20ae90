/*
 * Renders an opened archive from UnpackUiState. A header shows the name, format, file count and
 * total size, taken from an ArchiveListing built over the state's entries. Below it come optional
 * notes, a listing error and a password row, then a select-all toggle, the lazily built entry list
 * and the Extract button. Every user action goes straight to a callback, and nothing here changes
 * state itself. DestSheet is drawn over the bottom of the same Box when state.showDestSheet is
 * true.
 */
package com.dalrono.unpack.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrono.unpack.archive.ArchiveEntry
import com.dalrono.unpack.archive.ArchiveListing

// An open archive: its facts, the password row when needed, the selectable entry list, Extract,
// and the destination sheet above it all while it shows.
@Composable
internal fun ReadyScreen(state: UnpackUiState, callbacks: UnpackCallbacks) {
    // Without a detection result, the screen returns before drawing anything, leaving the area
    // blank. The listing wraps the same name, detection and entries for its derived counts.
    val listing = ArchiveListing(state.fileName, state.detection ?: return, state.entries)
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(state.fileName, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        "${listing.format.displayName} · ${listing.fileCount} files · " +
                            UiHelpers.formatSize(listing.totalSize),
                        color = Ink.muted,
                    )
                }
                IconButton(onClick = callbacks.onCloseArchive) { Icon(Icons.Filled.Close, contentDescription = "Close") }
            }
            // Detection notes are shown in the tape colour and the listing error in the danger
            // colour, each only when non-null.
            listing.detection.notes?.let { Text(it, color = Ink.tape) }
            state.listingError?.let { Text(it, color = Ink.danger) }
            // The password row shows when the archive cannot be listed without a password, and
            // also when listed entries are encrypted.
            if (state.needsPasswordToList || listing.anyEncrypted) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = state.password,
                        onValueChange = callbacks.onPasswordChange,
                        modifier = Modifier.weight(1f),
                        label = { Text("Password") },
                        singleLine = true,
                        visualTransformation = if (state.hidePassword) PasswordVisualTransformation() else VisualTransformation.None,
                        trailingIcon = { IconButton(onClick = callbacks.onToggleHidePassword) { PasswordRowIcon(state)() } },
                    )
                    Button(onClick = callbacks.onUnlock) { Text("Unlock") }
                }
            }
            // The whole row toggles, and the checkbox only displays state.allFilesSelected;
            // onToggleAll decides what selecting all does.
            Row(
                Modifier.toggleable(state.allFilesSelected, role = Role.Checkbox) { callbacks.onToggleAll() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = state.allFilesSelected, onCheckedChange = null, modifier = Modifier.padding(12.dp))
                Text("Select all")
            }
            val entries = state.entries
            // The row is invoked from a lambda: the class's own bridge method can't stand in for
            // the composable function type at run time.
            val row = EntryListItemContent(entries, state, callbacks)
            LazyColumn(Modifier.weight(1f)) {
                items(
                    count = entries.size,
                    key = EntryListKeyLambda({ (it as ArchiveEntry).path }, entries),
                    contentType = EntryListContentTypeLambda({ EntryListNoContentType(it as ArchiveEntry) }, entries),
                ) { index -> row(this, index) }
            }
            // Extract stays disabled until at least one file is selected.
            Button(onClick = callbacks.onExtractClick, Modifier.fillMaxWidth(), enabled = state.selectedFiles.isNotEmpty()) {
                Text("Extract")
            }
        }
        // Drawn after the column inside the Box, the sheet lies over the list at the bottom edge
        // instead of pushing it up.
        if (state.showDestSheet) DestSheet(state, callbacks, Modifier.align(Alignment.BottomCenter))
    }
}

// Where the selected files go: the destination, its folder name, and the actions on it.
@Composable
private fun DestSheet(state: UnpackUiState, callbacks: UnpackCallbacks, modifier: Modifier) {
    Surface(
        modifier.fillMaxWidth(),
        color = Ink.surface2,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        shadowElevation = 8.dp,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(state.destLabel, fontFamily = Ink.mono)
            // A note is added under the destination label when state.destNextToArchive is set.
            if (state.destNextToArchive) Text("Next to the archive", color = Ink.muted)
            OutlinedTextField(
                value = state.folderName,
                onValueChange = callbacks.onFolderNameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Folder name") },
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = callbacks.onChooseFolder) { Text("Browse…") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = callbacks.onDismissDest) { Text("Cancel") }
                // Extract here is enabled only when state.destUsedTree is true and the folder name
                // is not blank; otherwise Browse or Cancel are the only ways on.
                Button(onClick = callbacks.onConfirmDest, enabled = state.destUsedTree && state.folderName.isNotBlank()) {
                    Text("Extract here")
                }
            }
        }
    }
}
