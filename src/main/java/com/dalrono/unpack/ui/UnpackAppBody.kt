/*
 * Builds the top-level UI: UnpackApp applies the theme and a full-size background surface, then
 * creates and immediately invokes an UnpackAppBody, which picks one screen from state.screen and
 * overlays an optional sample label. State and callbacks pass unchanged from UnpackApp into the
 * screens; only the loading screen takes state alone.
 */
package com.dalrono.unpack.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Screen router, with the sample label shown as a badge in the top end corner.
private class UnpackAppBody(
    private val state: UnpackUiState,
    private val callbacks: UnpackCallbacks,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The insets keep content clear of system bars and cutouts; TopStart applies to children
        // that set no alignment of their own.
        Box(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.TopStart,
        ) {
            when (state.screen) {
                ScreenKind.Home -> HomeScreen(state, callbacks)
                ScreenKind.Loading -> LoadingScreen(state)
                ScreenKind.Ready -> ReadyScreen(state, callbacks)
                ScreenKind.Extracting -> ExtractingScreen(state, callbacks)
                ScreenKind.Done -> DoneScreen(state, callbacks)
                ScreenKind.Error -> ErrorScreen(state, callbacks)
            }
            // Drawn after the screen inside the same Box, so the badge sits on top; a null label
            // draws nothing. The padding before clip makes an outer margin, and the padding after
            // background pads the text inside the tape color.
            state.sampleLabel?.let { label ->
                Text(
                    label,
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Ink.tape)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Ink.bg,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** The whole UI for one [state]: [UnpackTheme] around the screen router. */
@Composable
fun UnpackApp(state: UnpackUiState, callbacks: UnpackCallbacks) {
    UnpackTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Constructs a new body on each recomposition and calls it at once to emit its
            // content.
            UnpackAppBody(state, callbacks)()
        }
    }
}
