/*
 * Centres the failure title and message held in the UI state and passes the Try again press to
 * onDismissError.
 */
package com.dalrono.unpack.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Title and message of a failure; Try again goes back to Home.
@Composable
internal fun ErrorScreen(state: UnpackUiState, callbacks: UnpackCallbacks) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null title or message shows as empty text, so the screen still renders even if only
        // the button has content.
        Text(state.errorTitle.orEmpty(), style = MaterialTheme.typography.titleLarge, color = Ink.danger)
        Text(state.errorMessage.orEmpty())
        Button(onClick = callbacks.onDismissError) { Text("Try again") }
    }
}
