/*
 * Runs a live-class screen: it plays a stream with PLMediaPlayer on a SurfaceView, paints
 * blackboard strokes into a large offscreen bitmap, and lets the user swap which of two containers
 * fills the main frame and which floats as a small view. The protected methods play, setStatus,
 * syncLive, draw, slideBlackboard and clearBlackboard are its inputs, and player callbacks then
 * drive the loading overlay, retries and restarts. Surface callbacks and onResume re-enter
 * prepare, which builds one player per stop and otherwise only reattaches the display.
 * MediaController listeners handle rotation, the main/floating swap (finished inside mRoot's
 * hierarchy listener) and hiding the camera view, sharing the static CURRENT_MODE and
 * CAMERA_STATE.
 */
package com.weldemex.eslive.athena.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.entity.BlackboardPath;
import com.weldemex.eslive.athena.graphics.BasePaint;
import com.weldemex.eslive.athena.graphics.PaintFactory;
import com.weldemex.eslive.athena.util.Config;
import com.weldemex.eslive.athena.util.Constants;
import com.weldemex.eslive.athena.util.Utils;
import com.weldemex.eslive.athena.widget.LiveContainer;
import com.weldemex.eslive.athena.widget.MediaController;
import com.weldemex.eslive.athena.widget.ResourcePlayer;
import com.gyf.barlibrary.ImmersionBar;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.trello.navi.component.support.NaviAppCompatActivity;

import java.io.IOException;
import java.util.List;

public class PLMediaPlayerActivity extends NaviAppCompatActivity {
    private static final String TAG = "PLVideoViewActivity";
    private static final float SCREEN_RATIO = 0.75f;
    private static final long SYNC_PLAYER_TIME = 3000;
    private static final int VIDEO_IN_MAIN_MODE = 0;
    private static final int DOC_IN_MAIN_MODE = 1;
    /**
     * Static, so every instance of this activity shares it; the constructor resets it to
     * DOC_IN_MAIN_MODE, and onSwitch flips it between the two mode constants.
     */
    private static int CURRENT_MODE;
    private static final int CAMERA_OPEN = 1;
    private static final int CAMERA_CLOSE = 0;
    /**
     * Static like CURRENT_MODE; the video-curtain listener toggles it between CAMERA_OPEN and
     * CAMERA_CLOSE and uses it to pick between hiding and showing mLiveContainer.
     */
    private static int CAMERA_STATE;
    /**
     * Used in milliseconds twice: as the player's "timeout" option in getOptions, and by
     * tryConnect as the longest gap allowed since the first code -3 error.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mSubViewWidth;
    private int mSubViewHeight;
    /**
     * Width of the blackboard bitmap when scaled to the floating view's height; slideBlackboard
     * uses it when the video holds the main frame.
     */
    private int mSubViewBlackboardWidth;
    /**
     * Ratio of the portrait video frame height to the screen width; slideBlackboard multiplies the
     * bitmap width by it to get the bitmap's on-screen length in portrait.
     */
    private float mOrientBlackboardRatio;
    private int mBlackboardWidth;
    private int mBlackboardHeight;
    private int mVideoHeight;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Only taken inside onSwitch, so the remove-and-mode-flip steps of a swap run as one unit.
     */
    private final Object mSwitchLock = new Object();
    // 黑板移动的位置比例
    private float mBlackboardPosition = 0;
    /**
     * Created lazily by initBlackboard; mCanvas draws into it, and mBlackboardView is handed this
     * same bitmap after each change.
     */
    private Bitmap mBlackboardBitmap;
    private Canvas mCanvas;
    private MediaController mMediaController;
    protected ImageView mBlackboardView;
    private SurfaceView mSurfaceView;
    protected LiveContainer mMainViewContainer;
    private FrameLayout mMainViewFrame;
    private LiveContainer mLiveContainer;
    private RelativeLayout mRoot;
    private FrameLayout mControllerContainer;
    protected ResourcePlayer mResourcePlayer;
    // 聊天界面
    private ViewGroup mBottomLayout;
    private TextView mLiveTitleView;
    protected ProgressBar mChatLoadProgressBar;
    private Toolbar mToolBar;
    private View mLoadingView;
    private TextView mLoadTitleView;
    private Toast mToast = null;
    /**
     * Starts true so showToastTips shows nothing until onResume has run; onPause sets it back.
     */
    private boolean mIsActivityPaused = true;
    private AVOptions mAVOptions;
    /**
     * Set by stop() and cleared in onPrepared; start() uses it to choose between rebuilding the
     * player and resuming the existing one.
     */
    private boolean mIsStopped;
    /**
     * Set once tryConnect has declared a timeout, so later code -3 errors do nothing until the
     * retry click clears it.
     */
    private boolean isTimeout;
    private int mLiveStatus;
    private PLMediaPlayer mMediaPlayer;
    private String mVideoPath = null;
    /**
     * Despite the name it holds a System.currentTimeMillis() value: the time of the first code -3
     * error, or 0 when no attempt is being timed.
     */
    private long mTimeoutDuration;

    public PLMediaPlayerActivity() {
        // each new activity starts with the document in the main view and the camera open
        CURRENT_MODE = DOC_IN_MAIN_MODE;
        CAMERA_STATE = CAMERA_OPEN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .keyboardEnable(true)
                .init();
        setContentView(R.layout.athena_live_v1_layout);
        initView();
        initParams();
        mAVOptions = getOptions(getIntent());
        setMediaController();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActivityPaused = false;
        // An existing player is prepared again, and onPrepared starts it once ready; before play()
        // has built one nothing happens here.
        if (mMediaPlayer != null) {
            setPlayOnBuffering();
            mMediaPlayer.prepareAsync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActivityPaused = true;
        // Only pauses; the player and its surface stay in place so onResume can prepare it again.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImmersionBar.with(this).destroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The player is stopped and released here and not in onDestroy, which only tears down the
        // ImmersionBar setup.
        release();
        // abandon audio focus
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
    }

    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            prepare();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Only detaches the display, so the stream keeps its player and can be reattached when
            // surfaceCreated fires again.
            releaseWithoutStop();
        }
    };

    protected void initView() {
        mToolBar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);

        mMainViewFrame = findViewById(R.id.fl_live_container);
        mLiveContainer = findViewById(R.id.container_sub_view);
        mMainViewContainer = findViewById(R.id.container_main_view);
        mBottomLayout = findViewById(R.id.chat_content);
        mLiveTitleView = findViewById(R.id.tv_live_title);
        mChatLoadProgressBar = findViewById(R.id.pb_chat_load);
        mLoadingView = findViewById(R.id.vg_live_loadingView);
        mLoadTitleView = findViewById(R.id.tv_live_loadtitle);
        mSurfaceView = findViewById(R.id.SurfaceView);
        mSurfaceView.getHolder().addCallback(mCallback);
        mResourcePlayer = findViewById(R.id.resource_player);
        mBlackboardView = findViewById(R.id.bv_blackboard);
        mRoot = findViewById(R.id.rl_live_root);
        mControllerContainer = findViewById(R.id.vg_live_controller);
        // A tap on the main frame toggles the controller; when shown it is given 3000, the same
        // figure used for shows elsewhere in this file.
        mMainViewFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaController.isShowing()) {
                    mMediaController.hide();
                } else {
                    mMediaController.show(3000);
                }
            }
        });
    }

    private void initParams() {
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // The blackboard bitmap is five screen widths wide and one screen width tall, e.g. 5400 x
        // 1080 on a 1080-pixel-wide screen.
        mBlackboardWidth = getResources().getDisplayMetrics().widthPixels * 5;
        mBlackboardHeight = getResources().getDisplayMetrics().widthPixels;
        // Both global ratios come from the bitmap height divided by Constants.BLACKBOARD_RATIO,
        // the width one using five times that height to match the bitmap's 5:1 shape.
        Constants.RATIO_WIDTH = mBlackboardHeight * 5 / Constants.BLACKBOARD_RATIO;
        Constants.RATIO_HEIGHT = mBlackboardHeight / Constants.BLACKBOARD_RATIO;
        mOrientBlackboardRatio =
                (float) getResources().getDimensionPixelSize(R.dimen.live_video_height) / mScreenWidth;
        mSubViewWidth = getResources().getDimensionPixelOffset(R.dimen.sub_view_width);
        mSubViewHeight = getResources().getDimensionPixelOffset(R.dimen.sub_view_height);
        // Scales the bitmap width by the floating view's height: with 5400 x 1080 and a 150-pixel
        // sub view, 1080/150 = 7.2 and 5400/7.2 = 750, so it stays five times the sub view height.
        mSubViewBlackboardWidth = (int) (mBlackboardWidth / ((float) mBlackboardHeight / mSubViewHeight));
    }

    protected void setLiveTitle(String title) {
        mLiveTitleView.setText(title);
    }

    protected void setMediaController() {
        // Must run after initView, since the listeners below use mRoot, mControllerContainer and
        // the containers found there.
        mMediaController = new MediaController(getBaseContext(), false, false);
        mMediaController.setOnShownListener(new MediaController.OnShownListener() {
            @Override
            public void onShown() {
                getSupportActionBar().show();
                // In landscape the controller and action bar appear and disappear together with
                // the fullscreen flag, so the status bar shows only while the controls are up.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });
        mMediaController.setOnHiddenListener(new MediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                getSupportActionBar().hide();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });
        mMediaController.setOnScreenChangeListener(new MediaController.OnScreenChangeListener() {
            @Override
            public void onChange(int orientation) {
                int currentOrientation = getResources().getConfiguration().orientation;
                // Acts only when the requested orientation differs from the current configuration,
                // so a repeated request does not re-lay out the screen.
                if (orientation != currentOrientation) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        changeScreenToPortrait();
                        optimizeVideoRatio(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        changeScreenToLandscape();
                        optimizeVideoRatio(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    // Hands the view the same blackboard bitmap again after the layout change.
                    mBlackboardView.setImageBitmap(mBlackboardBitmap);
                }
            }
        });
        // Finishes a swap that onSwitch starts: removing a container from mRoot lands here, and
        // the handler moves the two containers between mMainViewFrame and mRoot.
        mRoot.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {

            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // The floating camera container was removed, so it becomes full size inside
                // mMainViewFrame, and the main container moves to mRoot at sub-view size, placed
                // at the position onSwitch saved in mSurfacePosition.
                if (child.getId() == R.id.container_sub_view) {
                    FrameLayout.LayoutParams majorLayoutParams =
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                    majorLayoutParams.setMargins(0, 0, 0, 0);
                    majorLayoutParams.gravity = Gravity.CENTER;
                    mLiveContainer.setLayoutParams(majorLayoutParams);
                    mLiveContainer.animate().x(0);
                    mLiveContainer.animate().y(0);
                    mMainViewFrame.addView(mLiveContainer);
                    // mRoot's listener only hears about its own direct children, so this removal
                    // from mMainViewFrame does not call back into this handler.
                    mMainViewFrame.removeView(mMainViewContainer);

                    RelativeLayout.LayoutParams suspendLayoutParams =
                            new RelativeLayout.LayoutParams(
                                    getResources().getDimensionPixelSize(R.dimen.sub_view_width),
                                    getResources().getDimensionPixelSize(R.dimen.sub_view_height));
                    mMainViewContainer.setLayoutParams(suspendLayoutParams);
                    mRoot.addView(mMainViewContainer);
                    mMainViewContainer.animate().x(mSurfacePosition[0]);
                    mMainViewContainer.animate().y(mSurfacePosition[1]);
                } else if (child.getId() == R.id.container_main_view) {
                    FrameLayout.LayoutParams majorLayoutParams =
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                    majorLayoutParams.setMargins(0, 0, 0, 0);
                    majorLayoutParams.gravity = Gravity.CENTER;
                    mMainViewContainer.setLayoutParams(majorLayoutParams);
                    mMainViewContainer.animate().x(0);
                    mMainViewContainer.animate().y(0);
                    mMainViewFrame.addView(mMainViewContainer);
                    mMainViewFrame.removeView(mLiveContainer);

                    RelativeLayout.LayoutParams suspendLayoutParams =
                            new RelativeLayout.LayoutParams(
                                    getResources().getDimensionPixelSize(R.dimen.sub_view_width),
                                    getResources().getDimensionPixelSize(R.dimen.sub_view_height));
                    mLiveContainer.setLayoutParams(suspendLayoutParams);
                    mRoot.addView(mLiveContainer);
                    mLiveContainer.animate().x(mSurfacePosition[0]);
                    mLiveContainer.animate().y(mSurfacePosition[1]);
                }
            }
        });
        mMediaController.setOnScreenSwitchListener(new MediaController.OnScreenSwitchListener() {
            @Override
            public void onSwitch() {
                synchronized (mSwitchLock) {
                    // The floating view's position must be saved before removeView, because the
                    // hierarchy listener reads mSurfacePosition while handling that removal.
                    if (CURRENT_MODE == DOC_IN_MAIN_MODE) {
                        mSurfacePosition[0] = mLiveContainer.getX();
                        mSurfacePosition[1] = mLiveContainer.getY();
                        mRoot.removeView(mLiveContainer);
                        CURRENT_MODE = VIDEO_IN_MAIN_MODE;
                    } else if (CURRENT_MODE == VIDEO_IN_MAIN_MODE) {
                        mSurfacePosition[0] = mMainViewContainer.getX();
                        mSurfacePosition[1] = mMainViewContainer.getY();
                        mRoot.removeView(mMainViewContainer);
                        CURRENT_MODE = DOC_IN_MAIN_MODE;
                    }
                    // After the swap the surface margins and the blackboard offset are worked out
                    // again for the new mode, and the toolbar and controls are raised above the
                    // newly added floating view.
                    optimizeVideoRatio(getRequestedOrientation());
                    slideBlackboard(mBlackboardPosition);
                    mToolBar.bringToFront();
                    mControllerContainer.bringToFront();
                }
            }
        });
        mMediaController.setOnVideoCurtainListener(new MediaController.OnVideoCurtainListener() {
            @Override
            public void onSwitch() {
                // Closing the camera from video-in-main mode first asks the controller to perform
                // a screen-switch click, so the document returns to the main frame before the
                // camera view is hidden; switching stays disabled until the camera is reopened.
                if (CAMERA_STATE == CAMERA_OPEN) {
                    if (CURRENT_MODE == DOC_IN_MAIN_MODE) {
                        mLiveContainer.setVisibility(View.INVISIBLE);
                    } else if (CURRENT_MODE == VIDEO_IN_MAIN_MODE) {
                        mMediaController.screenSwitchPerformClick();
                        mLiveContainer.setVisibility(View.INVISIBLE);
                    }
                    CAMERA_STATE = CAMERA_CLOSE;
                    mMediaController.setScreenSwitchEnabled(false);
                } else if (CAMERA_STATE == CAMERA_CLOSE) {
                    mLiveContainer.setVisibility(View.VISIBLE);
                    CAMERA_STATE = CAMERA_OPEN;
                    mMediaController.setScreenSwitchEnabled(true);
                }
            }
        });
        mMediaController.setAnchorView(mControllerContainer);
        mMediaController.show();
    }

    private void changeScreenToPortrait() {
        // 手机竖排模式，Video展示视频教育直播视频，Blackboard展示黑板上的涂鸦
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mBottomLayout.setVisibility(View.VISIBLE);

        // In portrait the main frame takes the live_video_height dimension and the chat area below
        // is visible.
        ViewGroup.LayoutParams lp = mMainViewFrame.getLayoutParams();
        lp.height = getResources().getDimensionPixelSize(R.dimen.live_video_height);
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mMainViewFrame.setLayoutParams(lp);

        optimizeSuspendViewPosition(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        slideBlackboard(mBlackboardPosition);
    }

    private void changeScreenToLandscape() {
        // 手机横排模式，Video展示视频教育直播视频，Blackboard展示黑板上的涂鸦
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mBottomLayout.setVisibility(View.GONE);

        // In landscape the main frame fills the screen and the chat area is removed from layout
        // with GONE.
        ViewGroup.LayoutParams lp = mMainViewFrame.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mMainViewFrame.setLayoutParams(lp);

        optimizeSuspendViewPosition(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        slideBlackboard(mBlackboardPosition);
    }

    private void optimizeVideoRatio(int currentOrientation) {
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && CURRENT_MODE == VIDEO_IN_MAIN_MODE) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
            // Sizes the surface to 4:3 inside the landscape width, using the dimensions stored by
            // initParams: with width 1080 and height 1920, 1080*4/3 = 1440 and (1920-1440)/2 = 240
            // pixels of margin on each side.
            int margin = (mScreenHeight - mScreenWidth * 4 / 3) / 2;
            lp.setMargins(margin, 0, margin, 0);
            mSurfaceView.setLayoutParams(lp);
        } else {
            // Every other case, including landscape with the document in the main frame, clears
            // the margins so the surface fills its container.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            mSurfaceView.setLayoutParams(lp);
        }
    }

    private void optimizeSuspendViewPosition(int currentOrientation) {
        View subView;
        // The floating view is whichever container is not in the main frame for the current mode.
        if (CURRENT_MODE == VIDEO_IN_MAIN_MODE) {
            subView = mMainViewContainer;
        } else {
            subView = mLiveContainer;
        }

        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // In portrait the floating view snaps to the nearer side: a 300-wide view at x = 900
            // on a 1080 screen moves by 1080-300-900 = -120, ending at x = 780 against the right
            // edge.
            if (subView.getX() > mScreenWidth / 2) {
                subView.animate().xBy(mScreenWidth - subView.getWidth() - subView.getX());
            } else {
                subView.animate().x(0);
            }
        } else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // In landscape mScreenWidth is used as the visible height: a view whose bottom passes
            // it is moved up so its bottom sits on that line, then it snaps left or right, the
            // right edge being mScreenHeight.
            if (subView.getY() + subView.getHeight() > mScreenWidth) {
                subView.animate()
                        .yBy(0 - (subView.getY() - (mScreenWidth - subView.getHeight())));
            }
            if (subView.getX() >= mScreenWidth / 2) {
                subView.animate()
                        .x(mScreenHeight - subView.getWidth());
            } else {
                subView.animate().x(0);
            }
        }
    }

    protected void setMainViewMode(int mode) {
        // Only changes visibility: DOC_IN_MAIN_MODE shows the resource player and hides the
        // blackboard view, VIDEO_IN_MAIN_MODE the reverse.
        if (mode == DOC_IN_MAIN_MODE) {
            mResourcePlayer.setVisibility(View.VISIBLE);
            mBlackboardView.setVisibility(View.INVISIBLE);
        } else if (mode == VIDEO_IN_MAIN_MODE) {
            mResourcePlayer.setVisibility(View.INVISIBLE);
            mBlackboardView.setVisibility(View.VISIBLE);
        }
    }

    protected void initBlackboard() {
        // Runs once; later calls keep the strokes already drawn. At 5400 x 1080 an ARGB_8888
        // bitmap takes 5400*1080*4 = 23,328,000 bytes. Both draw methods need mCanvas, so this
        // must run before them.
        if (mBlackboardBitmap == null) {
            mBlackboardBitmap = Bitmap.createBitmap(mBlackboardWidth, mBlackboardHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBlackboardBitmap);
        }
    }

    protected void draw(BlackboardPath blackboardPath) {
        // The path's thickness is scaled by the bitmap height, e.g. 0.005 on a 1080-pixel-tall
        // bitmap gives a 5.4-pixel stroke.
        final float thick = mBlackboardHeight * blackboardPath.getThick();
        int color = Utils.colorConvert(blackboardPath.getColor());
        BasePaint paint = PaintFactory.createPaint(color, thick, mCanvas, blackboardPath);
        // When PaintFactory returns null for a path, it is skipped and the view is not refreshed.
        if (paint != null) {
            paint.draw();
            mBlackboardView.setImageBitmap(mBlackboardBitmap);
        }
    }

    protected void draw(List<BlackboardPath> blackboardPaths) {
        // Each path is drawn onto the shared canvas in list order, so later strokes paint over
        // earlier ones, and the view is refreshed after each one drawn.
        for (BlackboardPath blackboardPath : blackboardPaths) {
            final float thick = mBlackboardHeight * blackboardPath.getThick();
            int color = Utils.colorConvert(blackboardPath.getColor());
            BasePaint paint = PaintFactory.createPaint(color, thick, mCanvas, blackboardPath);
            if (paint != null) {
                paint.draw();
                mBlackboardView.setImageBitmap(mBlackboardBitmap);
            }
        }
    }

    protected void slideBlackboard(float pos) {
        // The position is stored so orientation changes and swaps can call this again with the
        // same value.
        mBlackboardPosition = pos;
        // 当前模式为主视图为白板视图。
        if (CURRENT_MODE == DOC_IN_MAIN_MODE) {
            int blackboardFrameWidth;
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                blackboardFrameWidth = mScreenWidth;
            } else {
                blackboardFrameWidth = mScreenHeight;
            }
            // The offset slides the bitmap so pos 0 shows its left edge and pos 1 its right edge.
            // In portrait with 5400 x 1080 and a ratio of 0.563, the length is about 3040 and pos
            // 1 gives x = -3040 + 1080 = -1960; in landscape pos 0.5 on a 1920 frame gives (-5400
            // + 1920) * 0.5 = -1740.
            float blackboardLength =
                    getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ?
                            mBlackboardWidth * mOrientBlackboardRatio : mBlackboardWidth;
            mBlackboardView.animate().setInterpolator(new DecelerateInterpolator())
                    .setDuration(250)
                    .x((-blackboardLength + blackboardFrameWidth) * pos)
                    .start();
        } else if (CURRENT_MODE == VIDEO_IN_MAIN_MODE) {
            // With the video in the main frame the blackboard is in the floating view, so the
            // scaled width is used: 750 wide in a 200-wide view at pos 1 gives x = -550.
            mBlackboardView.animate().setInterpolator(new DecelerateInterpolator())
                    .setDuration(250)
                    .x((-mSubViewBlackboardWidth + mSubViewWidth) * pos)
                    .start();
        }
    }

    protected void clearBlackboard() {
        // Does nothing before initBlackboard has created the bitmap and canvas; afterwards it
        // paints over every stroke with blackboard_color.
        if (mCanvas != null && mBlackboardBitmap != null) {
            mCanvas.drawColor(getResources().getColor(R.color.blackboard_color));
            mBlackboardView.setImageBitmap(mBlackboardBitmap);
        }
    }

    protected void play(String videoUri) {
        // An empty or null path only shows a toast; the status and the player are left as they
        // were.
        if (TextUtils.isEmpty(videoUri)) {
            Toast.makeText(getBaseContext(), R.string.live_uri_error, Toast.LENGTH_LONG).show();
        } else {
            // The LIVE status clears the surface background and shows the buffering overlay before
            // prepare runs.
            setStatus(Constants.ClassStatus.LIVE);
            mVideoPath = videoUri;
            prepare();
        }
    }

    public void releaseWithoutStop() {
        if (mMediaPlayer != null) {
            // The player keeps its data source and state; only its output surface is removed.
            mMediaPlayer.setDisplay(null);
        }
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Nulling the field makes the next prepare build a new player, but mIsStopped is not
            // set here, unlike in stop().
            mMediaPlayer = null;
        }
    }

    /**
     * Nothing happens until play() has set a path. An existing player only gets the surface
     * reattached after surfaceDestroyed detached it. Otherwise a new player is built, and
     * onPrepared starts it. A setup error is handled as error -2: the error screen, the player
     * stopped and a tap to retry.
     */
    private void prepare() {
        if (!TextUtils.isEmpty(mVideoPath)) {
            if (mMediaPlayer != null) {
                // This branch does not call prepareAsync; onResume does that separately.
                mMediaPlayer.setDisplay(mSurfaceView.getHolder());
            } else {
                try {
                    mMediaPlayer = new PLMediaPlayer(this, mAVOptions);
                    mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
                    mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
                    mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                    mMediaPlayer.setOnErrorListener(mOnErrorListener);
                    mMediaPlayer.setOnInfoListener(mOnInfoListener);
                    mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
                    mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    mMediaPlayer.setDataSource(mVideoPath);
                    mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                    mMediaPlayer.prepareAsync();
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    mOnErrorListener.onError(mMediaPlayer, -2);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mOnErrorListener.onError(mMediaPlayer, -2);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mOnErrorListener.onError(mMediaPlayer, -2);
                } catch (IOException e) {
                    e.printStackTrace();
                    mOnErrorListener.onError(mMediaPlayer, -2);
                }
            }
        }
    }

    private void stop() {
        // The player is stopped, reset and released, then the field is nulled and mIsStopped set,
        // so the next start() rebuilds through prepare.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        mIsStopped = true;
        mMediaPlayer = null;
    }

    private void start() {
        // After stop() the field is null and the player must be rebuilt; otherwise the existing
        // player is resumed directly.
        if (mIsStopped) {
            prepare();
        } else {
            mMediaPlayer.start();
        }
    }

    private PLMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener
            = new PLMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height) {
            // Only logs the new size; the layout does not react to it.
            Log.i(TAG, "onVideoSizeChanged, width = " + width + ",height = " + height);
        }
    };

    private PLMediaPlayer.OnPreparedListener mOnPreparedListener
            = new PLMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(PLMediaPlayer mediaPlayer, int preparedTime) {
            // Playback starts only on preparation, whether it was begun by prepare, onResume or
            // syncLive.
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
            // Set false after first playing
            mIsStopped = false;
        }
    };

    /**
     * Stops the player and prepares it again (onPrepared starts it) when its RTMP video timestamp
     * exceeds stampTime by more than SYNC_PLAYER_TIME (3000). Zero timestamps on either side skip
     * the check, as do a missing or non-playing player.
     */
    protected void syncLive(long stampTime) {
        // Example: a player timestamp of 10000 against a stampTime of 6500 gives 3500 > 3000, so
        // playback restarts; a player running behind stampTime never triggers it.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()
                && mMediaPlayer.getRtmpVideoTimestamp() > 0
                && stampTime > 0
                && (mMediaPlayer.getRtmpVideoTimestamp() - stampTime) > SYNC_PLAYER_TIME) {
            mMediaPlayer.stop();
            mMediaPlayer.prepareAsync();
        }
    }

    protected void setStatus(int status) {
        mLiveStatus = status;
        // Each status sets the loading overlay text; LEAVE, ELEVATE and END (through setPlayEnd)
        // also release the player, so only a new play() call builds another one.
        switch (status) {
            case Constants.ClassStatus.NOT_START:
                setPlayNotStart();
                break;
            case Constants.ClassStatus.LIVE:
                mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
                setPlayOnBuffering();
                break;
            case Constants.ClassStatus.PAUSE:
                // PAUSE pauses an active player but keeps it, unlike the three ending statuses.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                setPlayPause();
                break;
            case Constants.ClassStatus.END:
                setPlayEnd();
                break;
            case Constants.ClassStatus.LEAVE:
                setPlayLeave();
                release();
                break;
            case Constants.ClassStatus.ELEVATE:
                setPlayElevate();
                release();
                break;
            default:
                break;
        }
    }

    public int getLiveStatus() {
        return mLiveStatus;
    }

    private void setPlayNotStart() {
        mLoadTitleView.setText(R.string.live_no_start);
        mLoadingView.setVisibility(View.VISIBLE);
        // Clearing the listener removes any retry handler left by an earlier error, so tapping the
        // overlay does nothing in this state.
        mLoadingView.setOnClickListener(null);
        mSurfaceView.setBackgroundColor(Color.BLACK);
    }

    private void setPlayOnBuffering() {
        mLoadTitleView.setText(R.string.live_buffering);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setOnClickListener(null);
    }

    private void setPlayPause() {
        getSupportActionBar().show();
        mLoadTitleView.setText(R.string.live_no_pause);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setOnClickListener(null);
        mSurfaceView.setBackgroundColor(Color.BLACK);
    }

    private void setPlayElevate() {
        // Unlike the not-started, buffering, pause and end screens, this does not clear the
        // overlay's click listener.
        mLoadTitleView.setText(R.string.live_load_elevate);
        mLoadingView.setVisibility(View.VISIBLE);
        mSurfaceView.setBackgroundColor(Color.BLACK);
    }

    private void setPlayLeave() {
        mLoadTitleView.setText(R.string.live_load_leave);
        mLoadingView.setVisibility(View.VISIBLE);
        mSurfaceView.setBackgroundColor(Color.BLACK);
    }

    /**
     * Callers attach mVideoErrorClickListener to the overlay after this, making it a tap-to-retry
     * screen.
     */
    private void setPlayError() {
        mLoadTitleView.setText(R.string.live_load_error);
        mLoadingView.setVisibility(View.VISIBLE);
        mSurfaceView.setBackgroundColor(Color.BLACK);
    }

    private void setPlayEnd() {
        getSupportActionBar().show();
        mLoadTitleView.setText(R.string.live_end);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setOnClickListener(null);
        mSurfaceView.setBackgroundColor(Color.BLACK);
        release();
    }

    protected void setLiveChatLoadShowStatus(int visibility) {
        mChatLoadProgressBar.setVisibility(visibility);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back in landscape returns to portrait and consumes the key instead of leaving the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            optimizeVideoRatio(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            changeScreenToPortrait();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The action bar's home button behaves like Back: it leaves landscape first and only calls
        // onBackPressed from portrait.
        if (item.getItemId() == android.R.id.home) {
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                optimizeVideoRatio(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                changeScreenToPortrait();
            } else {
                this.onBackPressed();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the controller's own view of the orientation in step after each configuration
        // change.
        mMediaController.updateStatus(newConfig.orientation);
    }

    private PLMediaPlayer.OnInfoListener mOnInfoListener = new PLMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
            switch (what) {
                // Buffering events show and hide the overlay; the first rendered video or audio
                // frame also makes the surface transparent, undoing the black background set by
                // the error, pause and end screens.
                case PLMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    mLoadingView.setVisibility(View.VISIBLE);
                    break;
                case PLMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    mLoadingView.setVisibility(View.GONE);
                    break;
                case PLMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                case PLMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    mLoadingView.setVisibility(View.GONE);
                    mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
                default:
                    break;
            }
            // Returns true for every info code.
            return true;
        }
    };

    private PLMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener =
            new PLMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(PLMediaPlayer mp, int percent) {
            Log.d(TAG, "onBufferingUpdate: " + percent + "%");
        }
    };

    private PLMediaPlayer.OnCompletionListener mOnCompletionListener
            = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer plMediaPlayer) {
            Log.d(TAG, "Play Completed !");
            // Completion only shows a toast; the player is neither released nor restarted.
            showToastTips("直播完成");
        }
    };

    private PLMediaPlayer.OnErrorListener mOnErrorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer mp, int errorCode) {
            boolean handled = false;
            switch (errorCode) {
                // Codes -2 and -4 show the error screen, stop the player and arm the retry tap;
                // prepare also routes its setup exceptions here as -2.
                case -4:
                case -2:
                    setPlayError();
                    stop();
                    mLoadingView.setOnClickListener(mVideoErrorClickListener);
                    break;
                case -3:
                    // Code -3 goes to tryConnect, which lets such errors repeat until
                    // CONNECT_TIMEOUT has passed since the first one.
                    tryConnect();
                    break;
                default:
                    // Any other code closes the activity, and finish() releases the player; only
                    // this branch returns true.
                    showToastTips("unknown error !");
                    finish();
                    handled = true;
                    break;
            }
            return handled;
        }
    };

    private void tryConnect() {
        // The first -3 error only records the time; a later one more than 10000 ms after it, e.g.
        // at 12000 ms, shows the error screen. Once isTimeout is set, neither branch runs until
        // the retry click resets both fields.
        if (!isTimeout && mTimeoutDuration != 0
                && System.currentTimeMillis() - mTimeoutDuration > CONNECT_TIMEOUT) {
            setPlayError();
            stop();
            isTimeout = true;
            mLoadingView.setOnClickListener(mVideoErrorClickListener);
        } else if (mTimeoutDuration == 0) {
            mTimeoutDuration = System.currentTimeMillis();
        }
    }

    private View.OnClickListener mVideoErrorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retrying is refused while Utils.isNetworkAvailable reports no network; otherwise the
            // timeout state is cleared and start() rebuilds the player stopped by the error
            // handler.
            if (Utils.isNetworkAvailable(PLMediaPlayerActivity.this)) {
                mTimeoutDuration = 0;
                isTimeout = false;
                setPlayOnBuffering();
                start();
            } else {
                showToastTips(getString(R.string.network_error));
            }
        }
    };

    private AVOptions getOptions(Intent intent) {
        AVOptions options = new AVOptions();

        // liveStreaming defaults to 1; any other value also sets a cache directory for the player.
        int liveStreaming = intent.getIntExtra("liveStreaming", 1);
        options.setInteger("timeout", CONNECT_TIMEOUT);

        if (liveStreaming != 1) {
            options.setString("cache-dir", Config.DEFAULT_CACHE_DIR);
        }

        // 1 -> hw codec enable, 0 -> disable
        int codec = getIntent().getIntExtra("mediaCodec", 1);
        options.setInteger("mediacodec", codec);

        return options;
    }

    private void showToastTips(final String tips) {
        // Tips raised while the activity is paused are dropped rather than queued.
        if (!mIsActivityPaused) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancelling the previous toast means only the newest tip is on screen, even
                    // when several arrive quickly.
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(PLMediaPlayerActivity.this, tips, Toast.LENGTH_SHORT);
                    mToast.show();
                }
            });
        }
    }

    /**
     * Holds the floating view's x and y, saved by onSwitch before it removes a container and read
     * by mRoot's hierarchy listener to place the container that takes its place.
     */
    float[] mSurfacePosition = new float[2];
}
