/*
 * Draws a stroke as a path through its scaled points, using the paint from paint(); subclasses
 * override paint() to change how the same path is painted.
 */
package com.weldemex.v3.eslive.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.weldemex.v3.eslive.entity.PaintData

/**
 * Strokes the points as one polyline.
 */
open class LineShape(width: Int, height: Int) : Shape(width, height) {

    override fun draw(body: PaintData.Body, canvas: Canvas, brushThickness: Float) {
        // A missing points list draws nothing; an empty list draws an empty path.
        canvas.drawPath(path(body.points ?: return), paint(body, brushThickness))
    }

    protected open fun paint(body: PaintData.Body, brushThickness: Float): Paint {
        return strokePaint(body, brushThickness)
    }

    private fun path(points: List<PaintData.Point>): Path {
        val path = Path()
        if (points.isEmpty()) {
            return path
        }
        path.moveTo(realX(points[0]), realY(points[0]))
        // a single point is drawn as a dot
        if (points.size == 1) {
            // The zero-length segment shows only because strokePaint gives the stroke round caps.
            path.lineTo(realX(points[0]), realY(points[0]))
        }
        for (index in 1 until points.size) {
            path.lineTo(realX(points[index]), realY(points[index]))
        }
        return path
    }
}
