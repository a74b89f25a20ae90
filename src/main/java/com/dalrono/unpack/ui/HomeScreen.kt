/*
 * Centres the app name, in upper case and the accent colour, above the Open archive button, which
 * calls onOpenPicker. The label of the remembered folder goes below the button.
 */
package com.dalrono.unpack.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrono.unpack.R

// Start screen: the Open action, and the remembered folder when there is one.
@Composable
internal fun HomeScreen(state: UnpackUiState, callbacks: UnpackCallbacks) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The name is read from the app_name string resource and upper-cased on each composition.
        Text(stringResource(R.string.app_name).uppercase(), style = MaterialTheme.typography.titleLarge, color = Ink.accent)
        Spacer(Modifier.height(24.dp))
        Button(onClick = callbacks.onOpenPicker) { Text("Open archive") }
        // A blank label hides both the spacer and the line, so the button stays alone in the
        // centre.
        if (state.fallbackTreeLabel.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text("Last folder: ${state.fallbackTreeLabel}", color = Ink.muted, fontFamily = Ink.mono)
        }
    }
}
