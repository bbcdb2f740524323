/*
 * Declares only source, prepare, playback and release calls and three listeners; ijkplayer's
 * interface also has seeking, duration, display and further listeners.
 */
package tv.danmaku.ijk.media.player;
/** Stand-in for ijkplayer's player interface (the members IjkVideoView uses). */

import java.io.IOException;

public interface IMediaPlayer {
    int MEDIA_ERROR_UNKNOWN = 1;
    int MEDIA_ERROR_UNSUPPORTED = -1010;

    void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException;

    String getDataSource();

    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    void pause() throws IllegalStateException;

    void stop() throws IllegalStateException;

    boolean isPlaying();

    long getCurrentPosition();

    void release();

    void reset();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
