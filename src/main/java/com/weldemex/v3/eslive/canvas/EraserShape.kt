package com.weldemex.v3.eslive.canvas

import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.weldemex.v3.eslive.entity.PaintData

/**
 * Wipes the pixels under the points back to transparent, so the view's background (the board's
 * colour or the page image) shows again.
 */
class EraserShape(width: Int, height: Int) : LineShape(width, height) {

    override fun paint(body: PaintData.Body, brushThickness: Float): Paint {
        val paint = strokePaint(body, brushThickness)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        return paint
    }
}
