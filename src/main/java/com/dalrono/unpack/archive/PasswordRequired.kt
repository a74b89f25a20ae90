package com.dalrono.unpack.archive

import java.io.IOException

/** Signals that an archive needs a password. */
class PasswordRequired(message: String) : IOException(message)
