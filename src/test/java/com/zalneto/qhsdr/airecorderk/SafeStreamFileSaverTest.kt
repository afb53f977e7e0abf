/*
 * Exercises SafeStreamFileSaver, which streams bytes into name.part and renames that file to name
 * on complete. The tests cover resuming from a leftover .part, cutting back to a remote start
 * offset, and a write failure that must end a pending flushAndSync with the IOException.
 * Dispatchers.Unconfined is passed as the main dispatcher so that dispatched work runs in the
 * calling coroutine.
 */
package com.zalneto.qhsdr.airecorderk

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SafeStreamFileSaverTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own empty temp
     * directory.
     */
    private val dir: File = Files.createTempDirectory("saver").toFile()

    /**
     * Every saver in a test writes a.opus in the same directory. Resume defaults to true, so an
     * existing .part is reopened.
     */
    private fun saver(resume: Boolean = true) =
        SafeStreamFileSaver(dir, "a.opus", mainDispatcher = Dispatchers.Unconfined, resumeIfPartExists = resume)

    @Test
    fun writesThroughPartAndResumesFromIt() = runBlocking {
        val first = saver()
        first.append(byteArrayOf(1, 2, 3))
        first.flushAndSync()
        first.close()
        // An interrupted transfer leaves only the .part.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(dir, "a.opus.part").readBytes())
        assertFalse(File(dir, "a.opus").exists())

        val resumed = saver()
        // The resume offset equals the length of the .part the first saver left behind: 3 bytes.
        assertEquals(3L, resumed.resumeOffset)
        // off = 1 and len = 2 take 4 and 5 from {9, 4, 5}, so the finished file is 1, 2, 3, 4, 5.
        resumed.append(byteArrayOf(9, 4, 5), off = 1, len = 2)
        val done = resumed.complete()
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), done.readBytes())
        assertFalse(File(dir, "a.opus.part").exists())
    }

    @Test
    fun restartAtAnEarlierOffsetCutsTheQueuedBytes() = runBlocking {
        val s = saver(resume = false)
        s.append(byteArrayOf(1, 2, 3, 4, 5))
        // Of the five queued bytes only 1 and 2 survive, and the offset 2 is returned. The later 9
        // then lands at offset 2.
        assertEquals(2L, s.prepareForRemoteStart(2))
        s.append(byteArrayOf(9))
        assertArrayEquals(byteArrayOf(1, 2, 9), s.complete().readBytes())
    }

    @Test
    fun flushEndsWhenTheWriterFails() = runBlocking {
        val fail = CountDownLatch(1)
        // The progress callback blocks on the latch and then throws, so the writer fails only
        // after flushAndSync is already waiting.
        val s = SafeStreamFileSaver(dir, "c.opus", onProgress = { _ -> fail.await(); throw IOException("disk full") },
            mainDispatcher = Dispatchers.Unconfined)
        s.append(byteArrayOf(1))
        // UNDISPATCHED enters flushAndSync before countDown runs. The timeout would end the wait
        // with a TimeoutCancellationException, which fails the IOException check.
        val flush = async(start = CoroutineStart.UNDISPATCHED) { runCatching { withTimeout(5000) { s.flushAndSync() } } }
        fail.countDown()
        assertTrue(flush.await().exceptionOrNull() is IOException)
    }

    @Test
    fun alignsToTheRemoteStart() = runBlocking {
        // Ten bytes, 0 to 9, exist before the saver opens, so it resumes at offset 10.
        File(dir, "a.opus.part").writeBytes(ByteArray(10) { it.toByte() })
        val s = saver()
        // A sender starting earlier cuts the .part back; one starting later would leave a hole.
        assertEquals(4L, s.prepareForRemoteStart(4))
        assertEquals(4L, File(dir, "a.opus.part").length())
        // After the cut the .part holds 4 bytes, so 6 lies past its end and is refused. The file
        // keeps its 4 bytes, as the final content shows.
        assertTrue(runCatching { s.prepareForRemoteStart(6) }.exceptionOrNull() is IOException)
        s.append(byteArrayOf(42))
        assertArrayEquals(byteArrayOf(0, 1, 2, 3, 42), s.complete().readBytes())

        // Without resume, an old .part is started over.
        File(dir, "b.opus.part").writeBytes(byteArrayOf(7, 7))
        val fresh = SafeStreamFileSaver(dir, "b.opus", mainDispatcher = Dispatchers.Unconfined, resumeIfPartExists = false)
        fresh.append(byteArrayOf(8))
        // The old 7, 7 are dropped, not kept in front of the new byte.
        assertArrayEquals(byteArrayOf(8), fresh.complete().readBytes())
    }
}
