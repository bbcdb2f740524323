/*
 * Erases part of the blackboard by stroking the path's points over it in a fixed dark color with
 * an anti-aliased stroke. Both constructors only store the target canvas and path, so nothing is
 * drawn until draw is called. draw then builds a polyline from the points using BizTool's
 * coordinate mapping.
 */
package com.weldemex.eslive.athena.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.weldemex.eslive.athena.entity.BlackboardPath;
import com.weldemex.eslive.athena.entity.Point;
import com.weldemex.eslive.athena.util.BizTool;

public class EraserPaint implements BasePaint{

    private Canvas mCanvas;

    private Path mPath;

    private Paint mPaint;

    private BlackboardPath mBlackboardPath;

    public EraserPaint(Canvas canvas, BlackboardPath blackboardPath) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(37.5F);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#202123"));

        mPath = new Path();
        mCanvas = canvas;
        mBlackboardPath = blackboardPath;
    }

    /**
     * Applies the same defaults as the other constructor, then replaces the 37.5 stroke width with
     * paintStrokeWidth. The color stays fixed, since this constructor takes no color.
     */
    public EraserPaint(float paintStrokeWidth, Canvas canvas, BlackboardPath blackboardPath) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(37.5F);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#202123"));

        mPath = new Path();
        mPaint.setStrokeWidth(paintStrokeWidth);
        mCanvas = canvas;
        mBlackboardPath = blackboardPath;
    }

    @Override
    public void draw() {
        int pointsSize = mBlackboardPath.getPoints().size();
        if (mBlackboardPath != null && pointsSize > 0) {
            Point startPoint = mBlackboardPath.getPoints().get(0);

            // The path is a field and is not reset here, so each draw call adds another contour of
            // the same points. With points A, B and C the path becomes moveTo A, lineTo B, lineTo
            // C, which is two segments.
            mPath.moveTo(BizTool.getRealX(startPoint.getX()), BizTool.getRealY(startPoint.getY()));

            for (int index = 1; index < pointsSize; ++index) {
                mPath.lineTo(BizTool.getRealX(mBlackboardPath.getPoints().get(index).getX())
                        , BizTool.getRealY(mBlackboardPath.getPoints().get(index).getY()));
            }

            mCanvas.drawPath(mPath, mPaint);
        }
    }
}
