/*
 * Draws an outlined rectangle for a blackboard path whose two points are opposite corners. One
 * constructor keeps a near-white 18.75 stroke, and the other overrides the color and width. No
 * Path object is needed, because drawRect takes the corners directly.
 */
package com.weldemex.eslive.athena.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.weldemex.eslive.athena.entity.BlackboardPath;
import com.weldemex.eslive.athena.entity.Point;
import com.weldemex.eslive.athena.util.BizTool;

public class RectPaint implements BasePaint {

    private Paint mPaint;

    private Canvas mCanvas;

    private BlackboardPath mBlackboardPath;

    public RectPaint(int color, float paintStrokeWidth, Canvas canvas, BlackboardPath blackboardPath) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(18.75F);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.argb(255, 248, 248, 248));
        mPaint.setColor(color);
        mPaint.setStrokeWidth(paintStrokeWidth);

        mCanvas = canvas;
        mBlackboardPath = blackboardPath;
    }

    public RectPaint(Canvas canvas, BlackboardPath blackboardPath) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(18.75F);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.argb(255, 248, 248, 248));

        mCanvas = canvas;
        mBlackboardPath = blackboardPath;
    }

    @Override
    public void draw() {
        int pointsSize = mBlackboardPath.getPoints().size();
        // Any count other than exactly two points draws nothing, so a three-point path is skipped.
        // For points (10, 20) and (30, 40), the rectangle spans from getRealX(10), getRealY(20) to
        // getRealX(30), getRealY(40).
        if (mBlackboardPath != null && pointsSize == 2) {
            Point startPoint = mBlackboardPath.getPoints().get(0);
            Point endPoint = mBlackboardPath.getPoints().get(1);

            mCanvas.drawRect(BizTool.getRealX(startPoint.getX()), BizTool.getRealY(startPoint.getY())
                    , BizTool.getRealX(endPoint.getX()), BizTool.getRealY(endPoint.getY()), mPaint);
        }
    }
}
