/*
 * Shows how an extraction ended: it picks a title and colour from the result, lists the counts and
 * each failure message, and returns through onDone when OK is pressed.
 */
package com.dalrono.unpack.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Outcome of an extraction: counts, each failure, and where the files went.
@Composable
internal fun DoneScreen(state: UnpackUiState, callbacks: UnpackCallbacks) {
    val result = state.result
    // Cancellation is tested first, so a cancelled result never reads as Done. A missing result
    // also gets Done, with no counts below it.
    val (title, color) = when {
        result?.cancelled == true -> "Cancelled" to Ink.tape
        result == null || result.ok -> "Done" to Ink.accent
        else -> "Finished with errors" to Ink.danger
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, color = color)
        if (result != null) {
            Text("Extracted: ${result.extracted}")
            Text("Skipped: ${result.skipped}")
            Text("Renamed: ${result.renamed}")
            Text("Refused: ${result.refused}")
            // Each failure message gets its own line in the danger colour.
            result.failed.forEach { Text(it, color = Ink.danger) }
            // The destination line appears only when the label has non-blank text.
            if (result.destLabel.isNotBlank()) Text("To: ${result.destLabel}", fontFamily = Ink.mono, color = Ink.muted)
        }
        Button(onClick = callbacks.onDone) { Text("OK") }
    }
}
