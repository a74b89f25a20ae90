package com.dalrono.unpack.archive

import java.io.IOException

/** Thrown when extraction is cancelled. */
class Cancelled : IOException("Cancelled")
