/*
 * The state is kept in one int field, and prepare runs as a task posted to the creating thread's
 * looper, or the main looper when that thread has none. The position is a clock, not decoded
 * media.
 */
package tv.danmaku.ijk.media.player;
/** Stand-in for ijkplayer's IjkMediaPlayer: no native decoding, keeps the player's state and calls its listeners. */

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";
    private static final List<String> SCHEMES = Arrays.asList("http", "https", "rtmp", "rtsp", "file");

    private static boolean sLibLoaded = false;

    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_STOPPED = 6;
    private static final int STATE_RELEASED = 7;

    private final Handler mEventHandler;
    private int mState = STATE_IDLE;
    private String mDataSource;
    private long mPosition;
    private long mStartedAt;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        mEventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
        synchronized (IjkMediaPlayer.class) {
            if (!sLibLoaded) {
                // With a null loader nothing is loaded here, yet the flag is still set; the
                // library falls back to its own loader, which calls System.loadLibrary.
                if (libLoader != null) {
                    libLoader.loadLibrary("ijkffmpeg");
                    libLoader.loadLibrary("ijksdl");
                    libLoader.loadLibrary("ijkplayer");
                }
                sLibLoaded = true;
            }
        }
    }

    // no native library to profile
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (mState != STATE_IDLE) {
            throw new IllegalStateException("setDataSource in state " + mState);
        }
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("empty data source");
        }
        mDataSource = path;
        mState = STATE_INITIALIZED;
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    /** Prepares on the player's looper: a source with a known scheme gets onPrepared, any other onError. */
    @Override
    public void prepareAsync() {
        if (mState != STATE_INITIALIZED && mState != STATE_STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        mState = STATE_PREPARING;
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState != STATE_PREPARING) return;
                // Only the scheme is checked and nothing is opened or probed, so an unreachable
                // http or rtmp address still reports prepared; the library would open the stream
                // and report an error.
                String scheme = Uri.parse(mDataSource).getScheme();
                if (scheme != null && SCHEMES.contains(scheme.toLowerCase())) {
                    mState = STATE_PREPARED;
                    mPosition = 0;
                    if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                } else {
                    Log.e(TAG, "unsupported source " + mDataSource);
                    mState = STATE_IDLE;
                    boolean handled = mOnErrorListener != null
                            && mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED);
                    if (!handled && mOnCompletionListener != null) mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void start() {
        if (mState != STATE_PREPARED && mState != STATE_PAUSED && mState != STATE_STARTED) {
            throw new IllegalStateException("start in state " + mState);
        }
        if (mState != STATE_STARTED) {
            mStartedAt = SystemClock.uptimeMillis();
            mState = STATE_STARTED;
        }
    }

    @Override
    public void pause() {
        if (mState == STATE_STARTED) {
            mPosition = getCurrentPosition();
            mState = STATE_PAUSED;
        }
    }

    @Override
    public void stop() {
        if (mState == STATE_STARTED || mState == STATE_PAUSED || mState == STATE_PREPARED
                || mState == STATE_PREPARING) {
            mPosition = getCurrentPosition();
            mState = STATE_STOPPED;
        }
    }

    @Override
    public boolean isPlaying() {
        return mState == STATE_STARTED;
    }

    /** Position in ms: the time spent started, as a live stream plays on. */
    @Override
    public long getCurrentPosition() {
        if (mState == STATE_STARTED) {
            return mPosition + SystemClock.uptimeMillis() - mStartedAt;
        }
        return mPosition;
    }

    @Override
    public void release() {
        mState = STATE_RELEASED;
        mEventHandler.removeCallbacksAndMessages(null);
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
    }

    @Override
    public void reset() {
        mEventHandler.removeCallbacksAndMessages(null);
        mState = STATE_IDLE;
        mDataSource = null;
        mPosition = 0;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }
}
