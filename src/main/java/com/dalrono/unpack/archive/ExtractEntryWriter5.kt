package com.dalrono.unpack.archive

import java.io.InputStream

import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.LongRef

/** Writes one extracted entry via [ArchiveEngine.writeEntry]. */
internal class ExtractEntryWriter5(
    private val cancelled: () -> Boolean,
    private val refused: IntRef,
    private val filesDone: IntRef,
    private val dest: DestStore,
    private val conflict: ConflictHandler,
    private val skipped: IntRef,
    private val renamed: IntRef,
    private val extracted: IntRef,
    private val failed: MutableList<String>,
    private val onProgress: (ProgressUpdate) -> Unit,
    private val wanted: MutableList<ArchiveEntry>,
    private val bytesDone: LongRef,
    private val bytesTotal: Long,
    private val copyListener: (String, Int) -> Unit
) : suspend (String, Long, InputStream) -> Unit {
    /**
     * Each IntRef is passed as one shared holder, so writeEntry's changes reach the caller. Their
     * order must match writeEntry exactly, because a swap between same-typed counters compiles
     * silently.
     */
    override suspend fun invoke(
        norm: String,
        size: Long,
        input: InputStream
    ): Unit = ArchiveEngine.writeEntry(cancelled, refused, filesDone, dest, conflict, skipped, renamed, extracted, failed, onProgress, wanted, bytesDone, bytesTotal, copyListener, norm, size, input)
}
