package com.weldemex.eslive.athena.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The blackboard: as high as its container and as wide as the board's bitmap at that height, so
 * the live room slides it horizontally across the container.
 */
public class BlackboardView extends ImageView {

    public BlackboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Drawable board = getDrawable();
        int width = board == null ? MeasureSpec.getSize(widthMeasureSpec)
                : height * board.getIntrinsicWidth() / board.getIntrinsicHeight();
        setMeasuredDimension(width, height);
    }
}
