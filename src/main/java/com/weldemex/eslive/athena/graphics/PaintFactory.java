/*
 * Chooses the drawer for a blackboard path from its shapeType and passes on the caller's color,
 * stroke width and canvas.
 */
package com.weldemex.eslive.athena.graphics;

import android.graphics.Canvas;

import com.weldemex.eslive.athena.entity.BlackboardPath;

public class PaintFactory {

    private static final int ERASER = 0;

    private static final int LINE = 1;

    private static final int RECT = 2;

    private static final int CIRCLE = 3;

    private static final int TEXT = 4;

    private static final int IMAGE = 5;

    public static BasePaint createPaint(int color, float paintStrokeWidth, Canvas canvas, BlackboardPath blackboardPath) {
        // Stays null for 3 and 5, whose constants have no case, and for any unlisted value, so
        // callers must check the result before calling draw.
        BasePaint basePaint = null;
        switch (blackboardPath.getShapeType()) {
            case ERASER:
                // The eraser drawer takes no color and always uses its own.
                basePaint = new EraserPaint(paintStrokeWidth, canvas, blackboardPath);
                break;
            case LINE:
                basePaint = new LinePaint(color, paintStrokeWidth, canvas, blackboardPath);
                break;
            case RECT:
                basePaint = new RectPaint(color, paintStrokeWidth, canvas, blackboardPath);
                break;
            case TEXT:
                // For text, externs becomes the string to draw and paintStrokeWidth becomes the
                // text size.
                basePaint = new TextPaint(color, paintStrokeWidth, blackboardPath.getExterns(), canvas, blackboardPath);
                break;
        }

        return basePaint;
    }
}
