/*
 * Draws a text label from a blackboard path at its first point, wrapping the text to the canvas
 * width.
 */
package com.weldemex.eslive.athena.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;

import com.weldemex.eslive.athena.entity.BlackboardPath;
import com.weldemex.eslive.athena.entity.Point;
import com.weldemex.eslive.athena.util.BizTool;

public class TextPaint implements BasePaint {

    /**
     * Fully qualified because this class's own name hides android.text.TextPaint.
     */
    private android.text.TextPaint mPaint;

    private Canvas mCanvas;

    private BlackboardPath mBlackboardPath;

    private String mText;

    public TextPaint(int color, float paintStrokeWidth, String text, Canvas canvas, BlackboardPath blackboardPath) {
        mPaint = new android.text.TextPaint(android.text.TextPaint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.argb(255, 248, 248, 248));
        mPaint.setColor(color);
        // The stroke width argument serves as the text size in pixels.
        mPaint.setTextSize(paintStrokeWidth);

        mText = text;
        mCanvas = canvas;
        mBlackboardPath = blackboardPath;
    }

    @Override
    public void draw() {
        if (mBlackboardPath != null && mBlackboardPath.getPoints().size() > 0) {
            Point startPoint = mBlackboardPath.getPoints().get(0);

            // Wraps at the full canvas width whatever x the text starts at, left-aligned, with
            // normal line spacing and no extra padding.
            StaticLayout staticLayout = new StaticLayout(mText, mPaint, mCanvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

            // Saving before the translate and restoring after keeps the offset from shifting later
            // drawings on the shared canvas. The layout draws at the origin, so the translation
            // puts its top-left corner at the mapped first point.
            mCanvas.save();
            mCanvas.translate(BizTool.getRealX(startPoint.getX()), BizTool.getRealY(startPoint.getY()));

            staticLayout.draw(mCanvas);

            mCanvas.restore();
        }
    }
}
