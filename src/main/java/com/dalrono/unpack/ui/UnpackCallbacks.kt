package com.dalrono.unpack.ui

import com.dalrono.unpack.archive.ConflictAction

/** Callback bundle — every callback defaults to a no-op. */
data class UnpackCallbacks(
    val onOpenPicker: () -> Unit = {},
    val onCloseArchive: () -> Unit = {},
    val onToggleSelect: (barePath: String) -> Unit = {},
    val onToggleAll: () -> Unit = {},
    val onPasswordChange: (String) -> Unit = {},
    val onToggleHidePassword: () -> Unit = {},
    val onUnlock: () -> Unit = {},
    val onExtractClick: () -> Unit = {},
    val onChooseFolder: () -> Unit = {},
    val onFolderNameChange: (String) -> Unit = {},
    val onConfirmDest: () -> Unit = {},
    val onDismissDest: () -> Unit = {},
    val onCancelExtract: () -> Unit = {},
    val onAnswerConflict: (action: ConflictAction, applyToAll: Boolean) -> Unit = { _, _ -> },
    val onDone: () -> Unit = {},
    val onDismissError: () -> Unit = {},
)
