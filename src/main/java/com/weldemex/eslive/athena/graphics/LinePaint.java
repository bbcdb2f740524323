/*
 * Draws a line stroke from a blackboard path onto a shared canvas by joining its points in order.
 * The two-argument constructor uses a near-white color and an 18.75 width. The other constructor
 * sets those same defaults and then overrides them with the given color and width.
 */
package com.weldemex.eslive.athena.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.weldemex.eslive.athena.entity.BlackboardPath;
import com.weldemex.eslive.athena.entity.Point;
import com.weldemex.eslive.athena.util.BizTool;

public class LinePaint implements BasePaint{

    private Paint mPaint;

    private Path mPath;

    private Canvas mCanvas;

    private BlackboardPath mBlackboardPath;

    public LinePaint(Canvas canvas, BlackboardPath blackboardPath) {
        mPath = new Path();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(18.75F);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.argb(255, 248, 248, 248));

        mCanvas = canvas;
        mBlackboardPath = blackboardPath;
    }

    public LinePaint(int color, float paintStrokeWidth, Canvas canvas, BlackboardPath blackboardPath) {
        mPath = new Path();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(18.75F);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.argb(255, 248, 248, 248));
        mPaint.setColor(color);
        mPaint.setStrokeWidth(paintStrokeWidth);

        mCanvas = canvas;
        mBlackboardPath = blackboardPath;
    }

    @Override
    public void draw() {
        int pointsSize = mBlackboardPath.getPoints().size();
        if (mBlackboardPath != null && pointsSize > 0) {
            Point startPoint = mBlackboardPath.getPoints().get(0);

            // Only the first point starts a contour, so a single-point path gives a moveTo with no
            // segments. Each later point adds one lineTo after BizTool maps it to canvas
            // coordinates, so four points give three segments.
            mPath.moveTo(BizTool.getRealX(startPoint.getX()), BizTool.getRealY(startPoint.getY()));

            for (int index = 1; index < pointsSize; ++index) {
                mPath.lineTo(BizTool.getRealX(mBlackboardPath.getPoints().get(index).getX())
                        , BizTool.getRealY(mBlackboardPath.getPoints().get(index).getY()));
            }

            // Stroke style means only the outline of the polyline is painted, never a filled area.
            mCanvas.drawPath(mPath, mPaint);
        }
    }
}
