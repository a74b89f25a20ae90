package com.dalrono.unpack.detect

/** Which signal decided the format. */
enum class DetectionSource { MAGIC, EXTENSION, DEFAULT }
