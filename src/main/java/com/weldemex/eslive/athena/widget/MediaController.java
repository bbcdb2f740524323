/*
 * Drives an overlay control bar for the live room. setAnchorView must run first: it inflates the
 * bar into the anchor hidden, wires the three buttons to the listeners, and finds the buttons that
 * the enable and performClick methods dereference. show makes the bar visible and re-arms mFadeOut
 * on the main-thread handler, hide cancels it, and each fires its listener only on a real change
 * of visibility. mOrientation, taken from the context and then from updateStatus, decides which
 * orientation the full screen button asks for.
 */
package com.weldemex.eslive.athena.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldemex.eslive.R;

/**
 * The live room's control bar: full screen, screen switch and video curtain buttons, shown in the
 * anchor view and hidden again after a timeout.
 */
public class MediaController {
    /**
     * Milliseconds the bar stays up after show() before mFadeOut hides it.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted and removed as the same instance, so removeCallbacks cancels exactly the pending
     * fade.
     */
    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private View mRoot;
    private Button mFullScreenButton;
    private Button mScreenSwitchButton;
    private Button mVideoCurtainButton;
    /**
     * Keeps onShown and onHidden to one call per change, however often show or hide runs.
     */
    private boolean mShowing;
    private int mOrientation;

    private OnShownListener mOnShownListener;
    private OnHiddenListener mOnHiddenListener;
    private OnScreenChangeListener mOnScreenChangeListener;
    private OnVideoCurtainListener mOnVideoCurtainListener;
    private OnScreenSwitchListener mOnScreenSwitchListener;

    // showProgress and useFastForward go unused: a live room has no progress bar, no fast-forward
    public MediaController(Context context, boolean showProgress, boolean useFastForward) {
        mContext = context;
        // Used as the starting orientation until updateStatus reports one.
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public void setAnchorView(ViewGroup anchor) {
        mRoot = LayoutInflater.from(mContext).inflate(R.layout.media_controller, anchor, false);
        mFullScreenButton = mRoot.findViewById(R.id.media_controller_full_screen);
        mScreenSwitchButton = mRoot.findViewById(R.id.media_controller_screen_switch);
        mVideoCurtainButton = mRoot.findViewById(R.id.media_controller_video_curtain);
        mFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnScreenChangeListener != null) {
                    // Landscape asks for portrait and anything else asks for landscape;
                    // mOrientation itself changes only through updateStatus.
                    mOnScreenChangeListener.onChange(mOrientation == Configuration.ORIENTATION_LANDSCAPE
                            ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
                }
                // Re-arms the timeout so the bar stays up after the tap.
                show();
            }
        });
        mScreenSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnScreenSwitchListener != null) {
                    mOnScreenSwitchListener.onSwitch();
                }
            }
        });
        mVideoCurtainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnVideoCurtainListener != null) {
                    mOnVideoCurtainListener.onSwitch();
                }
            }
        });
        // Hidden at first, matching mShowing being false.
        mRoot.setVisibility(View.GONE);
        anchor.addView(mRoot);
        // Labels the full screen button for the starting orientation now that the button exists.
        updateStatus(mOrientation);
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the bar; it hides itself after timeout ms (0 keeps it until hide()).
     */
    public void show(int timeout) {
        // Before setAnchorView mRoot is null, so nothing appears, but the fade is still scheduled.
        if (!mShowing && mRoot != null) {
            mRoot.setVisibility(View.VISIBLE);
            mShowing = true;
            if (mOnShownListener != null) {
                mOnShownListener.onShown();
            }
        }
        // Removing first makes repeated calls restart the countdown instead of stacking fades.
        mHandler.removeCallbacks(mFadeOut);
        if (timeout != 0) {
            mHandler.postDelayed(mFadeOut, timeout);
        }
    }

    public void hide() {
        // Cancelled even when already hidden, so a pending fade cannot fire after an explicit
        // hide.
        mHandler.removeCallbacks(mFadeOut);
        if (mShowing && mRoot != null) {
            mRoot.setVisibility(View.GONE);
            mShowing = false;
            if (mOnHiddenListener != null) {
                mOnHiddenListener.onHidden();
            }
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Follows the screen's orientation: the full screen button then asks for the other one.
     */
    public void updateStatus(int orientation) {
        mOrientation = orientation;
        // Before setAnchorView the button is null; the stored orientation is applied when
        // setAnchorView builds the bar.
        if (mFullScreenButton != null) {
            mFullScreenButton.setText(orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? R.string.media_controller_exit_full_screen : R.string.media_controller_full_screen);
        }
    }

    public void screenSwitchPerformClick() {
        mScreenSwitchButton.performClick();
    }

    public void setScreenSwitchEnabled(boolean enabled) {
        // A disabled button ignores taps, but its listener stays set.
        mScreenSwitchButton.setEnabled(enabled);
    }

    public void setVideoCurtainEnabled(boolean enabled) {
        mVideoCurtainButton.setEnabled(enabled);
    }

    public void setOnShownListener(OnShownListener listener) {
        mOnShownListener = listener;
    }

    public void setOnHiddenListener(OnHiddenListener listener) {
        mOnHiddenListener = listener;
    }

    public void setOnScreenChangeListener(OnScreenChangeListener listener) {
        mOnScreenChangeListener = listener;
    }

    public void setOnVideoCurtainListener(OnVideoCurtainListener listener) {
        mOnVideoCurtainListener = listener;
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        mOnScreenSwitchListener = listener;
    }

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    public interface OnScreenChangeListener {
        /**
         * requestedOrientation is a Configuration.ORIENTATION_ value: the orientation the button
         * asks to switch to.
         */
        void onChange(int requestedOrientation);
    }

    public interface OnVideoCurtainListener {
        void onSwitch();
    }

    public interface OnScreenSwitchListener {
        void onSwitch();
    }
}
