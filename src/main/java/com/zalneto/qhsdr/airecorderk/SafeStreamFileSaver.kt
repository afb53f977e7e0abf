/*
 * Saves a streamed byte sequence to a ".part" file in the given directory, then moves it to the
 * final name when the transfer completes. Callers queue writes and flushes on an unbounded
 * channel, and a single writer coroutine drains it in order, so bytes and flush requests keep
 * their submission order. complete() closes the channel, waits for the writer and then moves the
 * file. abort() or close() cancels the writer and keeps the .part file for a later resume unless
 * asked to delete it. The byte counter, the last error and the completed/aborted flags are shared
 * between caller threads and the writer, and ensureOpen() rejects further calls once the saver is
 * finished or has failed.
 */
package com.zalneto.qhsdr.airecorderk

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * 64 KiB (65536 bytes), used both for the output buffer and as the default read buffer in
 * appendFrom.
 */
private const val DEFAULT_BUFFER_SIZE = 64 * 1024

/**
 * 适用于接收来自服务器的字节流，将其保存到本地文件。
 *
 * 功能：
 * - 将收到的字节流写入到"<filename>.part"临时文件中；
 * - 完成后原子重命名为"<filename>"；失败时保留.part以便续传；
 * - 提供写入进度回调、错误回调和完成回调；
 * - 通过单写协程与无界Channel，避免 UI 线程阻塞；
 * - 支持续传（基于当前.part文件长度）
 * - 支持服务端回传的起始偏移进行对齐（截断或报错）；
 */
class SafeStreamFileSaver(
    private val dir: File,
    private val fileName: String,
    private val onProgress: ((bytesWritten: Long) -> Unit)? = null,
    private val onError: ((Throwable) -> Unit)? = null,
    private val onComplete: ((File) -> Unit)? = null,
    // 回调所用的调度器，默认Dispatchers.Main.immediate
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    // 写线程通道
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    // 通道容量（当前未使用，写队列为无界Channel）
    channelCapacity: Int = 64,
    // 是否在写入前对数据进行拷贝（当上游可能复用/覆写缓冲区时必须为true）
    private val copyOnAppend: Boolean = true,
    // 是否在构造时读取现有.part文件长度作为续传点（true 会从文件长度追加）
    private val resumeIfPartExists: Boolean = true,
) : Closeable {

    /** 对外暴露的最终文件引用（完成后才有效）。 */
    val finalFile: File = File(dir, fileName)

    /** 临时写入文件：完成后原子重命名为finalFile。 */
    val partFile: File = File(dir, "$fileName.part")

    // 单写线程作用域（使用SupervisorJob，便于错误隔离）
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher + CoroutineName("FileSaver-$fileName"))

    // 写队列：使用无界Channel避免发送端阻塞
    private val channel = Channel<WriteOp>(Channel.UNLIMITED)

    // 记录成功写入的总字节数（用于进度与续传点）
    private val _bytesWritten = AtomicLong(0L)

    // 防止多次完成/关闭
    private val completed = AtomicBoolean(false)
    private val aborted = AtomicBoolean(false)

    /**
     * Volatile because the writer coroutine sets it on the IO dispatcher while caller threads read
     * it in ensureOpen, complete and the flushAndSync completion handler.
     */
    @Volatile
    private var lastError: Throwable? = null

    /** 当前已写入字节数（从.part末尾开始计数）；也可用于计算续传offset。 */
    val bytesWritten: Long get() = _bytesWritten.get()

    /** 当前可用于续传的起始偏移（通常等于.part文件长度或上次写入位置）。 */
    val resumeOffset: Long get() = _bytesWritten.get()

    /**
     * Queue items that the writer handles strictly in order. A Flush carries a signal for
     * flushAndSync, or null for flushAsync.
     */
    private sealed class WriteOp {
        // off and len are passed straight to write. On the copying path off is 0 and len is the
        // copy's size.
        data class Bytes(val data: ByteArray, val off: Int, val len: Int): WriteOp()
        // 用户可选的强制flush（看业务需要，多数情况下可以不显式flush）
        data class Flush(val signal: CompletableDeferred<Unit>?) : WriteOp()
    }

    // 写线程：从Channel中顺序写文件，并做进度回调。
    private val writerJob: Job

    /**
     * The directory is created and the starting length fixed before the writer starts, so the
     * counter is correct before the first append.
     */
    init {
        // 保证目录存在
        if (!dir.exists()) {
            // Failure throws from the constructor, before the writer coroutine is launched.
            if (!dir.mkdirs()) throw IOException("Failed to create dir: ${dir.absolutePath}")
        }

        // 依据 resumeIfPartExists 决定是否基于现有.part追加，否则创建一个干净文件
        val startingLen = if (resumeIfPartExists && partFile.exists()) partFile.length() else 0L
        // Example: a 1000-byte .part with resume enabled starts the counter at 1000, and a
        // following 500-byte append reports progress 1500.
        _bytesWritten.set(startingLen)
        // Only this coroutine touches the output stream, so all file writes are serialized without
        // locks.
        writerJob = scope.launch {
            var fos: BufferedOutputStream? = null
            // With startingLen 0 an existing .part is emptied first, so it is cleared when
            // resumeIfPartExists is false. The file is always opened in append mode.
            try {
                // startingLen > 0 时以追加方式打开.part文件，否则截断后从头写入
                if (startingLen == 0L) FileOutputStream(partFile).close()
                // Append mode places new bytes after any resumed content.
                fos = BufferedOutputStream(FileOutputStream(partFile, /*append=*/true), DEFAULT_BUFFER_SIZE)

                // Suspends for each item and ends once the channel is closed and every queued item
                // has been taken.
                for (op in channel) {
                    when (op) {
                        is WriteOp.Bytes -> {
                            fos.write(op.data, op.off, op.len)
                            // Counts bytes handed to the buffered stream, not bytes known to be on
                            // disk.
                            val newSize = _bytesWritten.addAndGet(op.len.toLong())
                            // The writer waits for the callback to return on the main dispatcher,
                            // so progress values arrive in order and a slow callback delays later
                            // writes.
                            onProgress?.let { cb -> withContext(mainDispatcher) { cb(newSize) } }
                        }
                        is WriteOp.Flush -> {
                            // Pushes buffered bytes to the file stream first, so the waiter is
                            // released only after all earlier appends are written out.
                            fos.flush()
                            op.signal?.complete(Unit)
                        }
                    }
                }
                // Channel关闭后，做一次最终flush
                fos.flush()
            } catch (t: Throwable) {
                // Any write failure is kept, so later calls fail in ensureOpen and complete()
                // rethrows it.
                lastError = t
                onError?.let { cb -> withContext(mainDispatcher) { cb(t) } }
            } finally {
                // Close errors are swallowed so they do not replace the recorded error.
                try { fos?.close() } catch (_: Throwable) {}
            }
        }
    }

    /** 追加一段字节到.part（推荐用法）；内部默认拷贝，避免上游覆写导致的数据竞争。 */
    fun append(data: ByteArray, off: Int = 0, len: Int = data.size) {
        // Throws IllegalStateException after complete, abort or an earlier writer failure.
        ensureOpen()
        // 按需拷贝（默认true）
        // 使用 Channel.trySend(op)，失败时才启动协程兜底发送（不丢数据）。
        if (copyOnAppend) {
            // Example: off=10, len=100 copies bytes 10..109 into a new 100-byte array. A range
            // beyond data.size throws here.
            val buf = data.copyOfRange(off, off + len)  //拷贝后投递到队列
            val op = WriteOp.Bytes(buf, 0, buf.size)
            // 入列失败则启动一个协程兜底发送，直到成功（Unlimited 下一般不会失败）
            val res = channel.trySend(op)
            // With an unlimited channel, trySend fails only when the channel is closed or
            // cancelled.
            if (res.isFailure) scope.launch { channel.send(op) }
        } else {
            // 不拷贝：上游必须保证使用期间不复用/修改该buffer
            val op = WriteOp.Bytes(data, off, len)
            // The caller must not change data until the writer has written this range.
            val res = channel.trySend(op)
            if (res.isFailure) scope.launch { channel.send(op) }
        }
    }

    /** 不建议的零拷贝入口：仅当你能保证上游不会再修改data区间时使用。 */
    fun appendUnsafeNoCopy(data: ByteArray, off: Int = 0, len: Int = data.size) {
        ensureOpen()
        // Skips copying whatever copyOnAppend is set to.
        val op = WriteOp.Bytes(data, off, len)
        if (!channel.trySend(op).isSuccess) {
            scope.launch { channel.send(op) }
        }
    }

    /** 从 InputStream 直接追加，返回读取的总字节数。 */
    suspend fun appendFrom(input: InputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long =
        withContext(ioDispatcher) {
            var total = 0L
            val buf = ByteArray(bufferSize)
            var n: Int
            // Stops at end of stream (-1) and also on a read that returns 0.
            while (input.read(buf).also { n = it } > 0) {
                // Every chunk reuses buf, so the copy made by append with copyOnAppend set is what
                // keeps queued chunks intact.
                append(buf, 0, n)
                total += n
            }
            total
        }

    /** 触发一次“异步落盘（非强制）”，如需等待写出请使用 [flushAndSync]. */
    fun flushAsync() {
        ensureOpen()
        // Queued behind earlier appends and returns without waiting for the flush.
        if (!channel.trySend(WriteOp.Flush(null)).isSuccess) {
            scope.launch { channel.send(WriteOp.Flush(null)) }
        }
    }

    /** 强制立即落盘，但不等待系统写入硬件。 */
    suspend fun flushAndSync() {
        ensureOpen()
        val signal = CompletableDeferred<Unit>()
        // If the writer ends before reaching this flush, because of an error or abort, the signal
        // fails, so await cannot hang.
        val handle = writerJob.invokeOnCompletion { cause ->
            signal.completeExceptionally(cause ?: lastError ?: IllegalStateException("Writer stopped"))
        }
        try {
            // Fails if the channel is already closed.
            channel.send(WriteOp.Flush(signal))
            signal.await()
            // 这里仅保證流缓冲写出，不做fd.sync()。
        } catch (t: Throwable) {
            signal.completeExceptionally(t)
            throw t
        } finally {
            // Removes the handler so a later writer completion does not touch this signal.
            handle.dispose()
        }
    }

    /**
     * 完成传输：关闭写入、原子重命名.part为finalFile，并触发回调。
     * 若环境不支持原子移动（AtomicMoveNotSupportedException），则退化为 rename+copy fallback。
     */
    suspend fun complete(): File = withContext(ioDispatcher) {
        // Once aborted, the saver can no longer complete.
        if (aborted.get()) throw IllegalStateException("Saver already aborted")
        // Only the first call moves the file; repeated calls return finalFile at once.
        if (completed.getAndSet(true)) return@withContext finalFile

        // 关闭Channel，等待写线程把缓冲区全部排空
        channel.close()
        // Joining ensures every queued byte is written and the stream is closed before the move.
        writerJob.join()

        // 如写过程出错，直接把错误抛出（保留.part便于续传）
        lastError?.let { throw it }

        try {
            // Replaces any existing final file.
            atomicMove(partFile.toPath(), finalFile.toPath())
            onComplete?.let { cb -> withContext(mainDispatcher) { cb(finalFile) } }
        } catch (t: Throwable) {
            // A failed move is recorded and reported, and the .part file may still be present.
            lastError = t
            onError?.let { cb -> withContext(mainDispatcher) { cb(t) } }
            throw t
        }
        finalFile
    }

    /** 放弃本次写入；deletePart为true时尝试删除.part，默认保留以便后续续传。 */
    fun abort(deletePart: Boolean = false) {
        // Runs only once. Closing the channel and cancelling the scope stop the writer and any
        // pending fallback sends.
        if (aborted.getAndSet(true)) return
        runCatching { channel.close() }
        scope.cancel()
        if (deletePart) {
            runCatching { partFile.delete() }
        }
    }

    /**
     * Keeps the .part file so a later saver can resume from it.
     */
    override fun close() = abort(deletePart = false)

    /** 按服务端给出的起始偏移对齐我们的起点，防止出现“空洞”。 */
    suspend fun prepareForRemoteStart(remoteStart: Long): Long = withContext(ioDispatcher) {
        ensureOpen()
        // Flushing first makes resumeOffset cover every append queued before this call.
        flushAndSync()
        val local = resumeOffset
        // Example with local=1000: remoteStart 1000 returns 1000, 600 truncates to 600 and returns
        // 600, 1500 throws IOException, and -5 throws IllegalArgumentException.
        when {
            remoteStart == local -> local
            remoteStart < 0 -> throw IllegalArgumentException("remoteStart < 0")
            remoteStart < local -> {
                // 服务器要求回退到更早位置：直接截断.part到remoteStart（丢弃尾部）
                truncatePartTo(remoteStart)
                // Truncation alone leaves the counter unchanged, so it is reset here for later
                // appends and progress.
                _bytesWritten.set(remoteStart)
                remoteStart
            }
            else -> {
                // remoteStart > local，意味着我们对齐不足，禁止扩展造成空洞
                if (remoteStart == 0L) {
                    truncatePartTo(0)
                    _bytesWritten.set(0L)
                    0L
                } else {
                    throw IOException("Remote start ($remoteStart) > local resumeOffset ($local); would create a hole.")
                }
            }
        }
    }

    /** 将.part文件截断到指定长度，用于对齐起点。 */
    suspend fun truncatePartTo(length: Long) {
        // Opens the file separately from the writer's stream. It does not update the counter, so
        // callers must do that, as prepareForRemoteStart does.
        withContext(ioDispatcher) {
            ensureOpen()
            // 使用 RandomAccessFile 截断，并通过 fd.sync 落盘
            java.io.RandomAccessFile(partFile, "rw").use { raf ->
                require(length >= 0) { "length < 0" }
                // Only shrinking is allowed, so no unwritten gap is created.
                if (length > raf.length()) {
                    throw IOException("Cannot extend file via truncate; length=$length > current=${raf.length()}")
                }
                raf.setLength(length)
                // Forces the new length to storage before returning.
                raf.fd.sync()
            }
        }
    }

    /**
     * Checks run in order: completed, then aborted, then a stored writer error, which is wrapped
     * as the cause.
     */
    private fun ensureOpen() {
        check(!completed.get()) { "Saver already completed" }
        check(!aborted.get()) { "Saver already aborted" }
        lastError?.let { throw IllegalStateException("Saver failed previously", it) }
    }

    private fun atomicMove(src: Path, dest: Path) {
        try {
            Files.move(src, dest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // 部分文件系统不支持原子移动，退化为重命名或复制+删除源
            val sf = src.toFile()
            // Fallback order: delete the destination, try a plain rename, and only if that fails
            // copy then delete the source.
            val df = dest.toFile()
            // 先删除目标（REPLACE_EXISTING语义）
            if (df.exists()) df.delete()
            // 尝试直接renameTo（某些文件系统会支持）
            if (sf.renameTo(df)) return
            // 拷贝实现
            java.io.FileInputStream(sf).channel.use { inCh ->
                java.io.FileOutputStream(df, /*append=*/false).channel.use { outCh ->
                    outCh.transferFrom(inCh, 0, Long.MAX_VALUE)
                }
            }
            // If this delete fails, the final file is already fully written but the exception is
            // still thrown.
            if (!sf.delete()) {
                throw IOException("Failed to delete temp after copy: ${sf.absolutePath}")
            }
        }
    }

    /**
     * fromPath uses defaults for everything but the callbacks it takes, and create forwards every
     * constructor parameter.
     */
    companion object {
        /** 便捷的文件构造工厂方法 */
        fun fromPath(
            dirPath: String,
            fileName: String,
            onProgress: ((Long) -> Unit)? = null,
            onError: ((Throwable) -> Unit)? = null
        ) = SafeStreamFileSaver(File(dirPath), fileName, onProgress, onError)

        /**
         * 可指定全部参数的工厂方法。
         */
        fun create(
            dirPath: String,
            fileName: String,
            onProgress: ((Long) -> Unit)? = null,
            onError: ((Throwable) -> Unit)? = null,
            onComplete: ((File) -> Unit)? = null,
            mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
            ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
            channelCapacity: Int = 64,
            copyOnAppend: Boolean = true,
            resumeIfPartExists: Boolean = true
        ) = SafeStreamFileSaver(
            dir = File(dirPath),
            fileName = fileName,
            onProgress = onProgress,
            onError = onError,
            onComplete = onComplete,
            mainDispatcher = mainDispatcher,
            ioDispatcher = ioDispatcher,
            channelCapacity = channelCapacity,
            copyOnAppend = copyOnAppend,
            resumeIfPartExists = resumeIfPartExists
        )
    }
}
