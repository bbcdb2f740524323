package com.weldemex.eslive.athena.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a video path through an IjkMediaPlayer. start() before the player is prepared is kept as
 * the target state and applied once onPrepared arrives. With background play on (the "config"
 * preference enableBackgroundPlay), enterBackground hands the player over so it keeps playing
 * after the screen stops; stopBackgroundPlay takes it back.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /** The player that plays on in the background, as a playback service would hold it. */
    private static IMediaPlayer sBackgroundPlayer;

    private Uri mUri;
    private IMediaPlayer mMediaPlayer;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private boolean mEnableBackgroundPlay;

    public IjkVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    private void initVideoView(Context context) {
        mEnableBackgroundPlay = context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("enableBackgroundPlay", false);
        setFocusable(true);
    }

    public void setVideoPath(String path) {
        mUri = Uri.parse(path);
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        // the player of an earlier path is dropped, the wish to play stays
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        try {
            mMediaPlayer.setDataSource(mUri.toString());
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + mUri, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.d(TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            return true;
        }
    };

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    /** Releases the player; clearTargetState also drops the wish to play. */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    public boolean isBackgroundPlayEnabled() {
        return mEnableBackgroundPlay;
    }

    /** Hands the playing player to the background holder; it goes on playing there. */
    public void enterBackground() {
        sBackgroundPlayer = mMediaPlayer;
    }

    /** Stops the player that played on in the background, if any. */
    public void stopBackgroundPlay() {
        if (sBackgroundPlayer != null && sBackgroundPlayer != mMediaPlayer) {
            sBackgroundPlayer.stop();
            sBackgroundPlayer.release();
        }
        sBackgroundPlayer = null;
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null
                && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }
}
