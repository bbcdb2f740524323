package com.weldemex.v3.eslive.canvas

import android.graphics.Canvas
import com.weldemex.v3.eslive.entity.PaintData

/**
 * An outlined ellipse inside the box of two corner points; any other count of points draws
 * nothing.
 */
class CircleShape(width: Int, height: Int) : Shape(width, height) {

    override fun draw(body: PaintData.Body, canvas: Canvas, brushThickness: Float) {
        val points = body.points ?: return
        if (points.size != 2) {
            return
        }
        canvas.drawOval(box(points[0], points[1]), strokePaint(body, brushThickness))
    }
}
