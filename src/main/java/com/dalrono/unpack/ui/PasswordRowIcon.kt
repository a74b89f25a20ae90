/*
 * Draws the password field's visibility icon, reading hidePassword from the UI state on each
 * composition.
 */
package com.dalrono.unpack.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class PasswordRowIcon(private val state: UnpackUiState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // While the password is hidden the open eye shows, and once shown the crossed-out eye.
        Icon(
            if (state.hidePassword) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
            contentDescription = "Show or hide password",
            tint = Ink.muted,
        )
    }
}
