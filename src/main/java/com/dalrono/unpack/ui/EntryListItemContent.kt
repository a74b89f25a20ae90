/*
 * Renders one lazy list item by index: it looks up the entry, marks it checked when its path is
 * among the selected paths, and passes EntryRow a toggle lambda.
 */
package com.dalrono.unpack.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalrono.unpack.archive.ArchiveEntry

// Row content for one archive entry; tapping it toggles the entry's selection.
internal class EntryListItemContent(
    private val items: List<ArchiveEntry>,
    private val state: UnpackUiState,
    private val callbacks: UnpackCallbacks,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val checked = entry.path in state.selected
        // Remembered per entry and callbacks, so recompositions reuse one lambda.
        val onToggle = remember(entry, callbacks) { { callbacks.onToggleSelect(entry.path) } }
        EntryRow(entry = entry, checked = checked, onToggle = onToggle)
    }
}
