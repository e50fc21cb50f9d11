/*
 * Recognises plain-text files and decodes their bytes into a string with normalised newlines. The
 * charset comes from a byte-order mark or from strict trial decoding.
 */
package com.pellerex.ui.viewer

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object TextDocument {
    /**
     * 10 shl 20 is 10,485,760 bytes.
     */
    const val MAX_BYTES = 10 shl 20
    /**
     * "text/plain; charset=utf-8" matches once its parameters are cut off. A null MIME type does
     * not match.
     */
    fun supports(name: String, mime: String?) =
        name.endsWith(".txt", true) || mime?.substringBefore(';')?.trim().equals("text/plain", true)

    @Throws(CharacterCodingException::class)
    fun decode(bytes: ByteArray, encoding: String = "自动"): String {
        require(bytes.size <= MAX_BYTES) { "暂支持 10 MiB 以内的 TXT 文档" }
        // Decoders report bad input instead of replacing it, so invalid UTF-8 throws and falls
        // back to GB18030.
        val text = when (encoding) {
            "自动" -> when {
                bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> read(bytes, "UTF-16")
                bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> read(bytes, "UTF-16")
                else -> runCatching { read(bytes, "UTF-8") }.getOrElse { read(bytes, "GB18030") }
            }
            else -> read(bytes, encoding)
        }
        require('\u0000' !in text) { "无法作为 TXT 阅读，请检查文件或切换编码" }
        // CRLF is replaced before a lone CR, so "a\r\nb\rc" becomes "a\nb\nc" with no doubled
        // breaks.
        return text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
    }

    @Throws(CharacterCodingException::class)
    private fun read(bytes: ByteArray, name: String) = Charset.forName(name).newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()
}
