/*
 * Imitates the player's lifecycle with a volatile state and a prepare counter. prepareAsync probes
 * the source on its own thread, and report hands each result to the main looper. A result is
 * dropped there if the player has left PREPARING or a newer prepare has begun, so a stale probe
 * never changes the state. The playing time comes from the clock, since no media is decoded.
 */
package com.pili.pldroid.player;
// Stand-in for the PLDroidPlayer SDK's PLMediaPlayer: opens the source over the network, decodes nothing.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;

/**
 * setDataSource refuses an address that is not a URI (IllegalArgumentException). prepareAsync, also after stop,
 * opens the data source on a thread of its own (an http(s) source must answer 200, any
 * other scheme must accept a TCP connection) and reports onPrepared, or onError -2 when the source
 * can't be opened. A failed connection reports -3 and is tried again every second until the player
 * is stopped, reset or released. Listeners run on the main thread. The video timestamp is the time
 * played since start; start plays a prepared or paused player, not a stopped one.
 */
public class PLMediaPlayer {

    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_AUDIO_RENDERING_START = 10002;

    private static final int RECONNECT_INTERVAL = 1000;
    private static final int IDLE = 0, PREPARING = 1, PREPARED = 2, PLAYING = 3, PAUSED = 4, STOPPED = 5, RELEASED = 6;

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer plMediaPlayer, int preparedTime);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer plMediaPlayer);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer plMediaPlayer, int errorCode);
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PLMediaPlayer plMediaPlayer, int percent);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AVOptions mOptions;
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private volatile int mState = IDLE;
    private volatile int mPrepares;
    private String mDataSource;
    private long mStartedAt;

    public PLMediaPlayer(Context context, AVOptions options) {
        mOptions = options;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * The listener is dropped in this stub, so no video size is ever reported; the SDK calls it
     * once the decoder knows the frame size.
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    /**
     * Ignored here, so completion is never reported, unlike the SDK, which calls it when a stream
     * or file ends.
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    /**
     * setWakeMode and setVolume ignore their arguments in this stub: no wake lock is held and the
     * volume is unchanged.
     */
    public void setWakeMode(Context context, int mode) {
    }

    public void setVolume(float leftVolume, float rightVolume) {
    }

    public void setDataSource(String path) throws IOException {
        if (mState != IDLE) {
            throw new IllegalStateException("setDataSource in state " + mState);
        }
        URI.create(path);
        mDataSource = path;
    }

    /**
     * The holder is ignored, so nothing is ever drawn, whereas the SDK renders the decoded video
     * onto this surface.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    public String getDataSource() {
        return mDataSource;
    }

    public AVOptions getOptions() {
        return mOptions;
    }

    public void prepareAsync() {
        if (mDataSource == null || mState == RELEASED) {
            throw new IllegalStateException("prepareAsync without a data source");
        }
        mState = PREPARING;
        final String source = mDataSource;
        final int prepare = ++mPrepares;
        final long begin = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    int result = open(source);
                    report(prepare, result, begin);
                    if (result != -3) {
                        return;
                    }
                    try {
                        Thread.sleep(RECONNECT_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (mState != PREPARING || prepare != mPrepares) {
                        return;
                    }
                }
            }
        }, "PLMediaPlayer-prepare").start();
    }

    private void report(final int prepare, final int result, final long begin) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState != PREPARING || prepare != mPrepares) {
                    return;
                }
                if (result == 0) {
                    mState = PREPARED;
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(PLMediaPlayer.this, (int) (SystemClock.elapsedRealtime() - begin));
                    }
                    return;
                }
                if (result == -2) {
                    mState = IDLE;
                }
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(PLMediaPlayer.this, result);
                }
            }
        });
    }

    private int open(String source) {
        int timeout = mOptions == null ? 10000 : mOptions.getInteger("timeout", 10000);
        try {
            URI uri = URI.create(source);
            if (uri.getHost() == null) {
                return -2;
            }
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                int code = connection.getResponseCode();
                connection.disconnect();
                return code == 200 ? 0 : -2;
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935), timeout);
            }
            return 0;
        } catch (IllegalArgumentException e) {
            return -2;
        } catch (IOException e) {
            return -3;
        }
    }

    public void start() {
        if (mState == PREPARED || mState == PAUSED) {
            boolean resumed = mState == PAUSED;
            if (!resumed) {
                mStartedAt = SystemClock.elapsedRealtime();
            }
            mState = PLAYING;
            if (!resumed) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mState == PLAYING && mOnInfoListener != null) {
                            mOnInfoListener.onInfo(PLMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                        }
                    }
                });
            }
        }
    }

    public void pause() {
        if (mState == PLAYING) {
            mState = PAUSED;
        }
    }

    public void stop() {
        if (mState != IDLE && mState != RELEASED) {
            mState = STOPPED;
        }
    }

    public void reset() {
        mState = IDLE;
        mDataSource = null;
    }

    public void release() {
        mState = RELEASED;
    }

    public boolean isPlaying() {
        return mState == PLAYING;
    }

    /**
     * Milliseconds of the stream played since start, 0 when not playing.
     */
    public long getRtmpVideoTimestamp() {
        return mState == PLAYING ? SystemClock.elapsedRealtime() - mStartedAt : 0;
    }
}
