/*
 * Draws one archive entry as a full-width toggle row. Taps anywhere on the row go to onToggle, and
 * the row shows the path, an encryption mark and the file size.
 */
package com.dalrono.unpack.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrono.unpack.archive.ArchiveEntry

// One listed entry: checkbox, path, lock when encrypted, size for files.
@Composable
internal fun EntryRow(entry: ArchiveEntry, checked: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox) { onToggle() }.padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onCheckedChange null, the checkbox only mirrors checked. The row's toggleable
        // handles every tap, so one tap toggles once.
        Checkbox(checked = checked, onCheckedChange = null, modifier = Modifier.padding(12.dp))
        // Directories get a trailing slash. The weighted text takes the width left by the icon and
        // size, and long paths are cut with an ellipsis.
        Text(
            if (entry.isDirectory) entry.path + "/" else entry.path,
            Modifier.weight(1f),
            fontFamily = Ink.mono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (entry.encrypted) Icon(Icons.Filled.Lock, contentDescription = "Encrypted", tint = Ink.tape)
        // The size is left out for directories.
        if (!entry.isDirectory) Text(UiHelpers.formatSize(entry.size), Modifier.padding(start = 8.dp), color = Ink.muted)
    }
}
