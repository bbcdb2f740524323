/*
 * Replay screen that plays an HLS stream in an IjkVideoView. onCreate stores the real display
 * metrics in LiveDataManager, keeps the screen on and full screen, and hides the navigation bar.
 * It then loads the ijk native libraries and fetches the m3u8 playlist through OkHttp inside an
 * Observable. Only a successful response with a non-null body starts playback and a timer that
 * logs the player position. onDestroy cancels the timer before stopping and releasing the player
 * and the bar helper.
 */
package com.weldemex.v3.eslive

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import com.weldemex.eslive.R
import com.weldemex.eslive.athena.player.IjkVideoView
import com.weldemex.v3.eslive.http.RequestSyncOnSubscriber
import com.gyf.barlibrary.BarHide
import com.gyf.barlibrary.ImmersionBar
import com.trello.navi.component.support.NaviAppCompatActivity
import com.trello.rxlifecycle.navi.NaviLifecycle
import java.util.Timer
import java.util.TimerTask
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class ReplayActivity : NaviAppCompatActivity() {
    /**
     * This provider is passed to applySchedulerAndLifecycle so the playlist request follows this
     * activity's lifecycle.
     */
    private val activityLifeProvider = NaviLifecycle.createActivityLifecycleProvider(this)
    private lateinit var videoView: IjkVideoView
    private lateinit var immersionBar: ImmersionBar
    /**
     * Stays null until the playlist loads, so onDestroy's cancel is skipped if playback never
     * started.
     */
    private var adjustPlayerTimer: Timer? = null
    /**
     * A single TimerTask instance. Java allows a TimerTask to be scheduled only once, and it is
     * scheduled in only one place.
     */
    private val adjustPlayerTimeTask = object : TimerTask() {
        private val TAG = "AdjustPlayerTimeTask"
        override fun run() {
            // Runs on the Timer's own thread and logs nothing while the player is paused or
            // stopped.
            if (!videoView.isPlaying) return
            Log.d(TAG, "当前播放器时间: ${videoView.currentPosition}")
        }
    }

    companion object {
        const val ACTION = "athena.ui.v3.ReplayActivity"
        const val TAG = "ReplayActivity"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.athena_replay_layout)
        // Display.getRealMetrics exists from API 17 and includes system decor. Because the test is
        // strictly greater, API 17 and below use getMetrics, which reports the app area.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.defaultDisplay.getRealMetrics(LiveDataManager.realDisplayMetrics)
        } else {
            windowManager.defaultDisplay.getMetrics(LiveDataManager.realDisplayMetrics)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        immersionBar = ImmersionBar.with(this)
            .keyboardEnable(false)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
        immersionBar.init()

        // The native libraries must be loaded before the video view creates a player.
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("libijkplayer.so")
        videoView = findViewById(R.id.video_view)
        val okHttpClient = OkHttpClient()
        Observable.create(
            RequestSyncOnSubscriber<Response>(
                okHttpClient,
                Request.Builder().url("http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8")
                    .build()
            )
        ).compose(applySchedulerAndLifecycle(activityLifeProvider)).subscribe({
            // A non-2xx response shows a toast and stops here. A failed request reaches the error
            // lambda, which shows the same toast.
            if (!it.isSuccessful) {
                Toast.makeText(this, "m3u8 加载失败", Toast.LENGTH_LONG).show()
                return@subscribe
            }
            // string() reads the whole body. A null body skips playback without any message.
            val m3u8 = it.body?.string()
            if (m3u8 != null) {
                Log.d(TAG, m3u8)
                videoView.setVideoPath("http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8")
                videoView.start()
                adjustPlayerTimer = Timer()
                // The first run comes 2000 ms after scheduling, and then it repeats every 5000 ms.
                adjustPlayerTimer?.schedule(adjustPlayerTimeTask, 2000, 5000)
            }
        }, { Toast.makeText(this, "m3u8 加载失败", Toast.LENGTH_LONG).show() })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled before the player is released, so the task stops querying
        // videoView.
        adjustPlayerTimer?.cancel()
        adjustPlayerTimer = null
        videoView.stopPlayback()
        videoView.stopBackgroundPlay()
        videoView.release(true)
        immersionBar.destroy()
    }
}
