/*
 * Base class for board shapes. Subclasses implement draw; realX and realY scale a point's
 * fractions by the size given at construction, box orders two corners, and strokePaint gives an
 * anti-aliased, round-capped outline in the stroke's colour.
 */
package com.weldemex.v3.eslive.canvas

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.weldemex.v3.eslive.entity.PaintData

/**
 * A shape drawn from a stroke's points, which are fractions of width and height.
 */
abstract class Shape(val width: Int, val height: Int) {

    abstract fun draw(body: PaintData.Body, canvas: Canvas, brushThickness: Float)

    /**
     * For example, x 0.25 on a width of 800 gives 200.
     */
    protected fun realX(point: PaintData.Point): Float = point.x * width

    protected fun realY(point: PaintData.Point): Float = point.y * height

    // the box between two corner points
    protected fun box(a: PaintData.Point, b: PaintData.Point): RectF = RectF(
        minOf(realX(a), realX(b)), minOf(realY(a), realY(b)), maxOf(realX(a), realX(b)), maxOf(realY(a), realY(b))
    )

    protected fun strokePaint(body: PaintData.Body, brushThickness: Float): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = brushThickness
        paint.color = parseColor(body.color)
        return paint
    }

    protected fun parseColor(color: String?): Int {
        // Other strings go to Color.parseColor, which throws on a format it does not accept.
        return if (color.isNullOrEmpty()) DEFAULT_COLOR else Color.parseColor(color)
    }

    companion object {
        val DEFAULT_COLOR = Color.argb(255, 248, 248, 248)
    }
}
