package com.dalrono.unpack.archive

import java.io.IOException

/** Thrown for RAR5 archives; only RAR 1.5–4.x can be opened. */
class UnsupportedRar5 : IOException("RAR5 is not supported. This app can open RAR 1.5–4.x only.")
