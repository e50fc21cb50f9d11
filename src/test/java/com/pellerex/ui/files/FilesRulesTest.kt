/*
 * Unit checks for helpers behind the file screens: folder move targets, text decoding and
 * pagination, and the encrypted disk cache for video blocks.
 */
package com.pellerex.ui.files

import android.text.TextPaint
import com.pellerex.data.model.Folder
import com.pellerex.playback.CachedVideoReader
import com.pellerex.playback.PlaybackDiskCache
import com.pellerex.playback.VideoBlockSource
import com.pellerex.playback.VideoCacheIdentity
import com.pellerex.ui.viewer.TextDocument
import com.pellerex.ui.viewer.TextPages
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesRulesTest {
    @Test
    fun moveTargetsShowPathsAndLeaveOutTheMovedSubtreeAndBrokenChains() {
        // Folder 4 points at a missing parent, and 5 and 6 point at each other, so neither chain
        // reaches the root.
        val folders = listOf(
            Folder(1, "A", null), Folder(2, "B", 1), Folder(3, "C", 2),
            Folder(4, "orphan", 99), Folder(5, "loop", 6), Folder(6, "loop2", 5),
        )
        // Labels are root-first paths; the orphan and loop entries do not appear.
        assertEquals(
            listOf("根目录", "根目录 / A", "根目录 / A / B", "根目录 / A / B / C"),
            folderMoveTargets(folders).map { it.label },
        )
        // Excluding B also drops its child C, leaving the root (null id) and A.
        assertEquals(listOf(null, 1L), folderMoveTargets(folders, excludedFolderId = 2).map { it.id })
    }

    @Test
    fun textDocumentDetectsEncodingsNormalisesLinesAndRefusesBinary() {
        // CRLF and a lone CR both become LF.
        assertEquals("中文\n行\n", TextDocument.decode("中文\r\n行\r".toByteArray()))
        assertEquals("简体", TextDocument.decode("简体".toByteArray(charset("GB18030"))))
        // FF FE is the UTF-16LE byte order mark; it selects the charset and is not part of the
        // result.
        assertEquals("字", TextDocument.decode(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "字".toByteArray(Charsets.UTF_16LE)))
        // C3 28 is invalid UTF-8. With the encoding forced, the decode error surfaces as it is
        // rather than as the friendly message.
        assertTrue(runCatching { TextDocument.decode(byteArrayOf(0xC3.toByte(), 0x28), "UTF-8") }.exceptionOrNull() is CharacterCodingException)
        // A zero byte in the middle marks the input as binary under automatic detection.
        assertEquals("无法作为 TXT 阅读，请检查文件或切换编码", runCatching { TextDocument.decode(byteArrayOf(65, 0, 66)) }.exceptionOrNull()?.message)
        // A file is supported either by its extension, whatever its case, or by a text/plain MIME
        // type that carries parameters.
        assertTrue(TextDocument.supports("a.TXT", null) && TextDocument.supports("a", "text/plain; charset=utf-8"))
    }

    @Test
    fun textPagesCoverTheWholeTextInPagesThatFit() {
        val paint = TextPaint().apply { textSize = 20f }
        val text = (1..120).joinToString("\n") { "line $it" }
        // 120 lines at 20 px cannot fit on one 200 px page, so more than one page is expected.
        val pages = TextPages.split(text, paint, 300, 200)
        assertTrue(pages.size > 1)
        // Joining the pages must give back the exact text, with nothing dropped or repeated at
        // page breaks.
        assertEquals(text, pages.joinToString(""))
        // The trailing newline is trimmed because it would add an empty line and overstate the
        // page height.
        pages.forEach { assertTrue(TextPages.layout(it.trimEnd('\n'), paint, 300).height <= 200) }
    }

    @Test
    fun videoBlocksAreKeptEncryptedOnDiskAndServedFromThereNextTime() {
        val video = ByteArray(10_000).also(Random(3)::nextBytes)
        val identity = VideoCacheIdentity("http://s/", 1, 2, video.size.toLong(), "t", 3)
        val cache = PlaybackDiskCache(Files.createTempDirectory("blocks").toFile())
        var opens = 0
        val source = object : VideoBlockSource {
            override fun open(start: Long, length: Int) =
                ByteArrayInputStream(video, start.toInt(), length).also { opens++ }
            override fun close() = Unit
        }
        val key = ByteArray(32) { it.toByte() }
        fun readAll(blockKey: ByteArray): ByteArray {
            val out = ByteArray(video.size)
            // With 4096 as the block size argument, 10,000 bytes make ceil(10000 / 4096) = 3
            // blocks, hence three source opens.
            CachedVideoReader(identity, blockKey, cache, source, {}, 4096).use { reader ->
                var position = 0
                // readAt may return fewer bytes than asked for, so reading continues from where it
                // stopped.
                while (position < out.size) position += reader.readAt(position.toLong(), out, position, out.size - position)
            }
            return out
        }
        assertArrayEquals(video, readAll(key))
        assertEquals(3, opens)
        assertArrayEquals(video, readAll(key))
        // The second pass with the same key reads every block from disk, so opens stay at 3.
        assertEquals(3, opens)
        // Another key cannot read the stored blocks: they are fetched again.
        assertArrayEquals(video, readAll(ByteArray(32)))
        // Three more opens, one per block.
        assertEquals(6, opens)
    }
}
