/*
 * Draws one laid-out page of text and turns touches into page-turn requests. display() lays out
 * text only once the view has a width, so callers redo it from onResize, which fires on each real
 * size change. onTurn receives 1 for the next page and -1 for the previous one.
 */
package com.pellerex.ui.viewer

import android.content.Context
import android.graphics.Canvas
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

internal class TextPageView(context: Context) : View(context) {
    private var page: StaticLayout? = null
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    var onTurn: (Int) -> Unit = {}
    var onResize: () -> Unit = {}

    init {
        isClickable = true
        isSaveEnabled = false
    }

    fun display(text: String, paint: TextPaint) {
        page = if (width > 0) TextPages.layout(text, paint, width) else null
        contentDescription = text
        invalidate()
    }

    fun clear() {
        page = null
        contentDescription = null
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) onResize()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // Clipping keeps lines that run past the view height from drawing outside it.
        canvas.clipRect(0, 0, width, height)
        page?.draw(canvas)
        canvas.restore()
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val deltaX = event.x - downX
                val deltaY = event.y - downY
                // A horizontal swipe beyond touch slop turns pages: a swipe to the left (negative
                // deltaX) goes forward and a swipe to the right goes back, while mostly vertical
                // moves do nothing.
                if (abs(deltaX) > slop && abs(deltaX) > abs(deltaY)) {
                    onTurn(if (deltaX < 0f) 1 else -1)
                } else if (abs(deltaX) <= slop && abs(deltaY) <= slop) {
                    performClick()
                    onTurn(if (event.x < width / 2f) -1 else 1)
                }
            }
        }
        return true
    }
}
