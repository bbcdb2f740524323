package com.weldemex.v3.eslive.canvas

import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.weldemex.v3.eslive.entity.PaintData

/**
 * Writes externs with its top-left at the first point, wrapped at the canvas width. The brush
 * thickness is the text size.
 */
class TextShape(width: Int, height: Int) : Shape(width, height) {

    override fun draw(body: PaintData.Body, canvas: Canvas, brushThickness: Float) {
        val points = body.points ?: return
        val text = body.externs ?: return
        if (points.isEmpty()) {
            return
        }
        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        paint.color = parseColor(body.color)
        paint.textSize = brushThickness
        val layout = StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false)
        canvas.save()
        canvas.translate(realX(points[0]), realY(points[0]))
        layout.draw(canvas)
        canvas.restore()
    }
}
