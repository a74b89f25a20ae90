package com.dalrono.unpack.ui

/**
 * Top-level screen discriminator; routes the body composable rendered.
 */
enum class ScreenKind { Home, Loading, Ready, Extracting, Done, Error }
