package com.weldemex.eslive.athena.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the main view or the floating view of the live room; the two swap places.
 */
public class LiveContainer extends FrameLayout {

    public LiveContainer(Context context) {
        super(context);
    }

    public LiveContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
