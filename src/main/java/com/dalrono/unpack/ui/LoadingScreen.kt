/*
 * Centres an indeterminate spinner in the accent colour above the archive's file name. It takes
 * only state and offers no actions, so nothing on this screen can cancel the load.
 */
package com.dalrono.unpack.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shown while the archive is read and listed.
@Composable
internal fun LoadingScreen(state: UnpackUiState) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = Ink.accent)
        Spacer(Modifier.height(16.dp))
        Text(state.fileName, fontFamily = Ink.mono, color = Ink.muted)
    }
}
