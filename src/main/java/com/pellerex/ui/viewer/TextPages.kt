package com.pellerex.ui.viewer

import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/** Lays text out at a width and cuts it into pages of whole lines that fit a height. */
internal object TextPages {
    fun layout(text: String, paint: TextPaint, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width.coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .build()

    /** Every page holds at least one line, so a line taller than the page still advances. */
    fun split(text: String, paint: TextPaint, width: Int, height: Int): List<String> {
        if (text.isEmpty()) return listOf("")
        val layout = layout(text, paint, width)
        val pages = mutableListOf<String>()
        var line = 0
        while (line < layout.lineCount) {
            val top = layout.getLineTop(line)
            var end = line
            while (end + 1 < layout.lineCount && layout.getLineBottom(end + 1) - top <= height) end++
            pages += text.substring(layout.getLineStart(line), layout.getLineEnd(end))
            line = end + 1
        }
        return pages
    }
}
