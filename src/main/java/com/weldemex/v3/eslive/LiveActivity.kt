/*
 * Runs a live class screen with a video pane, a document pane and a chat pane; one of video or
 * document fills the main frame and the other floats in the root layout. onCreate reads the ticket
 * from the intent and starts initRoomInfo, which syncs a clock with the server and then fetches
 * connect params. onRoomInfoInited then binds EventService and registers the event and network
 * receivers. Incoming events either go straight to processEvent or are pushed into EventLooper.
 * processEvent hands each one to every view manager that supports it. Shared state such as display
 * mode, network state and connect params lives in LiveDataManager, which onDestroy restores.
 */
package com.weldemex.v3.eslive

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.PointF
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.weldemex.eslive.R
import com.weldemex.eslive.athena.entity.LiveTicket
import com.weldemex.eslive.athena.http.HttpUtils
import com.weldemex.eslive.athena.player.IjkVideoView
import com.weldemex.eslive.athena.receiver.NetworkChangeBroadcastReceiver
import com.weldemex.eslive.athena.util.ESAlertDialog
import com.weldemex.eslive.athena.util.GsonUtil
import com.weldemex.eslive.athena.widget.MediaController
import com.weldemex.v3.eslive.entity.ErrorMessage
import com.weldemex.v3.eslive.entity.RoomData
import com.weldemex.v3.eslive.event.Event
import com.weldemex.v3.eslive.event.EventLooper
import com.weldemex.v3.eslive.receiver.EventReceiver
import com.weldemex.v3.eslive.service.EventService
import com.weldemex.v3.eslive.service.LogService
import com.weldemex.v3.eslive.ui.ChatFragment
import com.weldemex.v3.eslive.ui.ChatViewManager
import com.weldemex.v3.eslive.ui.DocViewManager
import com.weldemex.v3.eslive.ui.LiveViewManager
import com.weldemex.v3.eslive.ui.ViewManager
import com.google.gson.JsonObject
import com.gyf.barlibrary.BarHide
import com.gyf.barlibrary.ImmersionBar
import com.trello.navi.component.support.NaviAppCompatActivity
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.navi.NaviLifecycle
import java.io.Serializable
import kotlin.jvm.internal.Ref
import rx.Observable
import rx.schedulers.Schedulers
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class LiveActivity : NaviAppCompatActivity(), NetworkChangeBroadcastReceiver.MobileConnectListener {

    /**
     * Built once and reused each time the network receiver is registered, which happens on every
     * onResume and again in onRoomInfoInited.
     */
    private val networkChangeIntentFilter: IntentFilter by lazy { IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION) }
    /**
     * onCreate sets its listener before requestStart, and onDestroy stops it; it only receives
     * events that have a non-zero syncTime and are not in MQTTEventReceiver's pass-through list.
     */
    private val eventLooper = EventLooper()
    private val videoViewContainer: View by lazy {
        findViewById<View>(R.id.container_video_view)
    }

    private val docViewContainer: View by lazy {
        findViewById<View>(R.id.container_doc_view)
    }

    private val chatViewContainer: ViewGroup by lazy {
        findViewById<ViewGroup>(R.id.chat_content)
    }

    /**
     * Set only by onBackPressed; onStop reads it to decide whether background playback may
     * continue.
     */
    private var backPressed: Boolean = false

    /**
     * switchFloatingWindow stores the floating pane's position here before removing that pane, and
     * changeFloatingWindowPos moves the pane that becomes floating to this same spot.
     */
    private val floatingWindowLastPos = PointF(0f, 0f)

    /**
     * Each manager is given api, and api reads the lateinit liveTicket, so this must not be first
     * touched before liveTicket is assigned in onCreate; onDestroy checks for that case. Building
     * it also resolves the three containers, so it must happen after setContentView.
     */
    private val viewManagers: Map<ViewManagerType, ViewManager> by lazy {
        mapOf(
            Pair(ViewManagerType.DOC, DocViewManager(docViewContainer, resources, api, activityLifeProvider)),
            Pair(ViewManagerType.CHAT, ChatViewManager(chatViewContainer, resources, api, activityLifeProvider)),
            Pair(ViewManagerType.LIVE, LiveViewManager(videoViewContainer, resources, api, activityLifeProvider))
        )
    }

    private val version: String by lazy {
        com.weldemex.eslive.BuildConfig.VERSION_NAME
    }

    /**
     * A getter, so a new Api is built from the ticket's URL and token on every read; each view
     * manager and each call in initRoomInfo triggers its own build.
     */
    private val api: Api
        get() = HttpUtils.getInstance()
                .baseOnLiveApi(liveTicket.extra.getHttpUrl(), "3")
                .addHeader("Auth-Token", liveTicket.extra.getToken())
                .addHeader("User-Agent", "ESLive Android SDK/$version")
                .createApi(Api::class.java)

    /**
     * Passed to the view managers and composed into the Rx chains, so their subscriptions follow
     * this activity's lifecycle.
     */
    private val activityLifeProvider: LifecycleProvider<ActivityEvent> = NaviLifecycle.createActivityLifecycleProvider(this)

    /**
     * Cached on first read and never refreshed on rotation; optimizeSuspendViewPos compensates by
     * swapping width and height in its landscape branch.
     */
    private val screenHeight: Int by lazy {
        resources.displayMetrics.heightPixels
    }

    private val screenWidth: Int by lazy {
        resources.displayMetrics.widthPixels
    }

    /**
     * From the intent; when true, registerNetworkChangeBroadcastReceiver never registers the
     * network receiver.
     */
    private var isMobileNetwork: Boolean = false

    /**
     * Becomes true only at the end of onRoomInfoInited, after the service bind was requested;
     * unregisterEventService unbinds only when this is set.
     */
    private var inited: Boolean = false

    private lateinit var liveTicket: LiveTicket

    /**
     * Set when the service connects and cleared when it disconnects; calls go through ?., so login
     * and logout are skipped while it is null.
     */
    internal var eventServiceBinder: EventService.EventServiceBinder? = null

    internal var logService: LogService? = null

    private var toast: Toast? = null

    /**
     * Null means not registered; registerReceiver checks this to avoid registering twice, and
     * unregisterReceiver resets it.
     */
    private var clientReceiver: MQTTEventReceiver? = null

    private lateinit var liveTitleView: TextView

    private lateinit var mediaController: MediaController

    /**
     * Created once and kept across pauses; onResume registers the same instance again and onPause
     * unregisters it.
     */
    private var networkChangeBroadcastReceiver: NetworkChangeBroadcastReceiver? = null

    private lateinit var eventServiceConn: ServiceConnection

    private lateinit var rootLayout: RelativeLayout

    private lateinit var toolbar: Toolbar

    private lateinit var mainViewFrame: FrameLayout

    private lateinit var controllerContainer: FrameLayout

    private lateinit var immersionBar: ImmersionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Above JELLY_BEAN_MR1 the real display size is read, which includes system bar areas;
        // older versions fall back to getMetrics.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.defaultDisplay.getRealMetrics(LiveDataManager.realDisplayMetrics)
        } else {
            windowManager.defaultDisplay.getMetrics(LiveDataManager.realDisplayMetrics)
        }

        immersionBar = ImmersionBar.with(this).keyboardEnable(true)
        immersionBar.init()

        // initView must run before the ticket check, because it assigns the lateinit views and the
        // controller that later code uses.
        setContentView(R.layout.athena_live_layout)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initView()

        // A missing extra, or one that is not a HashMap, gives null through as?; the activity then
        // shows an error and finishes, leaving liveTicket uninitialized.
        @Suppress("UNCHECKED_CAST")
        val map = intent.getSerializableExtra("live_ticket") as? java.util.HashMap<String, Any>
        if (map == null) {
            Toast.makeText(this, R.string.live_params_error, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        liveTicket = LiveTicket(map)

        isMobileNetwork = intent.getBooleanExtra("is_mobile_network", false)
        liveTitleView.text = intent.getStringExtra("course_title")
        // onServiceConnected reads the IM server, port and connectId from
        // LiveDataManager.connectParams at connect time, so they must be set before
        // registerEventService binds.
        eventServiceConn = object : ServiceConnection {
            override fun onServiceDisconnected(componentName: ComponentName?) {
                eventServiceBinder = null
            }

            override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
                eventServiceBinder = binder as EventService.EventServiceBinder
                eventServiceBinder?.connect(
                    LiveDataManager.connectParams.im.server,
                    LiveDataManager.connectParams.im.port,
                    LiveDataManager.connectParams.im.connectId
                )
            }
        }

        // logService is still null at this point because it is created in onRoomInfoInited;
        // onLoginSuccess hands the real instance to each manager later.
        viewManagers.forEach {
            it.value.setEventListener(viewManagerEventListener)
            it.value.logService = logService
            it.value.onCreate()
        }

        // The listener is assigned before requestStart so that no event batch is delivered without
        // it.
        eventLooper.listener = eventLooperListener
        eventLooper.requestStart()
        initRoomInfo()

        Log.d(TAG, "onCreate: current display mode ${LiveDataManager.currentDisplayMode}")
    }

    override fun onResume() {
        super.onResume()
        registerNetworkChangeBroadcastReceiver()
        // When the screen is locked to landscape, hiding of the navigation bar is applied again on
        // each resume.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            immersionBar.hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init()
        }
        viewManagers.forEach { it.value.onResume() }
        Log.d(TAG, "onResume: current display mode ${LiveDataManager.currentDisplayMode}")
    }

    override fun onPause() {
        super.onPause()
        networkChangeBroadcastReceiver?.run {
            unregisterReceiver(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving with the back key always stops playback, releases the player and stops
        // background play. Otherwise the same happens only when background play is off.
        val videoView = findViewById<IjkVideoView>(R.id.video_view)
        if (!backPressed) {
            // 不是点击返回键退出的情况，检查一下是否开启了后台播放
            if (videoView.isBackgroundPlayEnabled()) {
                videoView.enterBackground()
            } else {
                videoView.stopPlayback()
                videoView.release(true)
                videoView.stopBackgroundPlay()
            }
        } else {
            videoView.stopPlayback()
            videoView.release(true)
            videoView.stopBackgroundPlay()
        }
        // Ends the profiling that initView starts with native_profileBegin.
        IjkMediaPlayer.native_profileEnd()
    }

    override fun onBackPressed() {
        // Set before super, because super finishes the activity and onStop then reads this flag.
        backPressed = true
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        invalidateOptionsMenu()
        super.onConfigurationChanged(newConfig)
        // The media controller and each view manager are told the new orientation after the
        // framework has applied it.
        mediaController.updateStatus(newConfig.orientation)
        viewManagers.forEach { it.value.onScreenOrientationChange(newConfig.orientation) }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In landscape the back key returns to portrait and consumes the event instead of
            // leaving the screen.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                changeLayoutByOrientation(Configuration.ORIENTATION_PORTRAIT)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home follows the same rule as the back key: in landscape it switches to portrait,
            // otherwise it goes through onBackPressed so the backPressed flag is set.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                changeLayoutByOrientation(Configuration.ORIENTATION_PORTRAIT)
                return true
            }

            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        immersionBar.destroy()
        eventLooper.requestStop()
        unregisterReceiver()
        // Logout is sent only while MQTTEventReceiver's onConnected state is current;
        // onReconnected resets the state to DISCONNECTED, which skips logout.
        if (LiveDataManager.networkState == NetworkState.CONNECTED) {
            val logoutEvent = Event(op = "user.logout")
            eventServiceBinder?.logout(logoutEvent)
        }
        unregisterEventService()
        // When onCreate returned early, liveTicket is unset and building viewManagers would throw,
        // so the managers are touched only when the ticket exists.
        if (::liveTicket.isInitialized) viewManagers.forEach { it.value.onDestroy() }
        // Resets the shared LiveDataManager state so the next launch does not see this session's
        // values.
        LiveDataManager.restore()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // On finger up, a touch inside the chat fragment's listed views leaves the keyboard open;
        // otherwise a touch outside the focused EditText hides it. The event is dispatched in
        // every case.
        if (ev.action == MotionEvent.ACTION_UP) {
            val chatFragment = (viewManagers.get(ViewManagerType.CHAT) as ChatViewManager).mChatFragment
            if (chatFragment != null && isTouchView(ev, chatFragment.getTouchViewIds())) {
                return super.dispatchTouchEvent(ev)
            }

            val view = currentFocus
            if (isShouldHideInput(view, ev)) {
                hideSoftInput(view!!.windowToken)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside it. Bounds
     * are strict: with left=100 and width=200, x=150 keeps the keyboard while x=100 or x=300 hides
     * it.
     */
    private fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {
        if (v != null && v is EditText) {
            val leftTop = intArrayOf(0, 0)
            v.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        } else {
            return false
        }
    }

    // 判断触摸点是否落在指定 id 的任一视图范围内
    private fun isTouchView(event: MotionEvent, ids: IntArray): Boolean {
        // Uses each view's screen location, so the event coordinates are compared as screen
        // positions. Ids with no view are skipped, and a point exactly on an edge does not count
        // as inside.
        val location = IntArray(2)
        for (id in ids) {
            val view = findViewById<View>(id)
            if (view != null) {
                view.getLocationOnScreen(location)
                val left = location[0]
                val top = location[1]
                if (event.x > left && event.x < left + view.width && event.y > top
                    && event.y < top + view.height) {
                    return true
                }
            }
        }
        return false
    }

    private fun hideSoftInput(token: IBinder) {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun finish() {
        super.finish()
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Audio focus is given up with a null listener once the activity finishes, whatever the
        // exit path.
        am.abandonAudioFocus(null)
    }

    private fun initView() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        rootLayout = findViewById(R.id.rl_live_root)
        mainViewFrame = findViewById(R.id.fl_main_container)
        controllerContainer = findViewById(R.id.vg_live_controller)
        liveTitleView = findViewById(R.id.tv_live_title)

        // Loads the player's native libraries and starts profiling; onStop ends the profiling.
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("libijkplayer.so")

        // The lambda reads mediaController only when a click happens, so it is already assigned by
        // the line below.
        mainViewFrame.setOnClickListener {
            if (mediaController.isShowing()) {
                mediaController.hide()
            } else {
                mediaController.show(3000)
            }
        }

        mediaController = MediaController(baseContext, false, false)
        mediaController.run {
            // The action bar is shown and hidden together with the controller; in landscape the
            // fullscreen flag is cleared while the controls are visible and restored when they
            // hide.
            setOnShownListener(object : MediaController.OnShownListener {
                override fun onShown() {
                    supportActionBar?.show()

                    if (this@LiveActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    }
                }
            })

            setOnHiddenListener(object : MediaController.OnHiddenListener {
                override fun onHidden() {
                    supportActionBar?.hide()

                    if (this@LiveActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    }
                }
            })

            setOnScreenChangeListener(object : MediaController.OnScreenChangeListener {
                override fun onChange(requestedOrientation: Int) {
                    // A request for the orientation already in effect is ignored, so the layout is
                    // not rebuilt.
                    if (requestedOrientation == this@LiveActivity.resources.configuration.orientation) {
                        return
                    }
                    changeLayoutByOrientation(requestedOrientation)
                }
            })

            setOnVideoCurtainListener(object : MediaController.OnVideoCurtainListener {
                override fun onSwitch() {
                    // Hiding the video: in VIDEO_MODE, video fills the main frame, so the screens
                    // are swapped first to make the document main, and then video is hidden.
                    // Screen switching stays disabled while video is hidden and is enabled again
                    // when video is shown.
                    if (videoViewContainer.visibility == View.VISIBLE) {
                        if (LiveDataManager.currentDisplayMode == DisplayMode.VIDEO_MODE) {
                            mediaController.screenSwitchPerformClick()
                            videoViewContainer.visibility = View.INVISIBLE
                        } else {
                            videoViewContainer.visibility = View.INVISIBLE
                        }
                        mediaController.setScreenSwitchEnabled(false)
                    } else {
                        videoViewContainer.visibility = View.VISIBLE
                        mediaController.setScreenSwitchEnabled(true)
                    }
                }
            })

            setOnScreenSwitchListener(object : MediaController.OnScreenSwitchListener {
                // Serialized on the listener object so two switch requests cannot run
                // switchFloatingWindow at the same time.
                @Synchronized
                override fun onSwitch() {
                    switchFloatingWindow()
                }
            })

            setAnchorView(controllerContainer)
        }
        mediaController.show()

        // Finishes every pane swap. switchFloatingWindow removes the floating pane from the root,
        // and this callback moves that pane into the main frame and the old main pane out to the
        // root. The view managers are then notified, and the toolbar and controller are raised
        // above the newly added floating pane.
        rootLayout.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
            }

            override fun onChildViewRemoved(parent: View, child: View) {
                if (child.id == R.id.container_video_view) {
                    changeFloatingWindowPos(videoViewContainer, docViewContainer)
                } else if (child.id == R.id.container_doc_view) {
                    changeFloatingWindowPos(docViewContainer, videoViewContainer)
                }
                viewManagers.forEach { it.value.onDisplayModeChanged() }
                toolbar.bringToFront()
                controllerContainer.bringToFront()
            }
        })
    }

    private fun switchFloatingWindow() {
        // VIDEO_MODE means video fills the main frame while the document floats. Example: in
        // VIDEO_MODE with the document at (600, 200), the mode becomes DOC_MODE, (600, 200) is
        // saved, and the document is removed; the hierarchy listener then makes the document main
        // and puts video at (600, 200).
        when(LiveDataManager.currentDisplayMode) {
            DisplayMode.VIDEO_MODE -> {
                LiveDataManager.currentDisplayMode = DisplayMode.DOC_MODE
                floatingWindowLastPos.set(docViewContainer.x, docViewContainer.y)
                rootLayout.removeView(docViewContainer)
            }
            DisplayMode.DOC_MODE -> {
                LiveDataManager.currentDisplayMode = DisplayMode.VIDEO_MODE
                floatingWindowLastPos.set(videoViewContainer.x, videoViewContainer.y)
                rootLayout.removeView(videoViewContainer)
            }
        }
    }

    /**
     * oldFloatingWindow leaves the floating spot and fills the main frame at (0, 0);
     * newFloatingWindow takes the sub_view size and the saved position. It must leave
     * mainViewFrame before rootLayout.addView, because a view with a parent cannot be added again.
     */
    private fun changeFloatingWindowPos(oldFloatingWindow: View, newFloatingWindow: View) {
        newFloatingWindow.layoutParams = RelativeLayout.LayoutParams(
            resources.getDimensionPixelSize(R.dimen.sub_view_width),
            resources.getDimensionPixelSize(R.dimen.sub_view_height)
        )
        newFloatingWindow.animate().x(floatingWindowLastPos.x)
        newFloatingWindow.animate().y(floatingWindowLastPos.y)

        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.setMargins(0, 0, 0, 0)
        params.gravity = Gravity.CENTER
        oldFloatingWindow.layoutParams = params
        oldFloatingWindow.animate().x(0f)
        oldFloatingWindow.animate().y(0f)

        mainViewFrame.addView(oldFloatingWindow)
        mainViewFrame.removeView(newFloatingWindow)
        rootLayout.addView(newFloatingWindow)
    }

    private fun changeLayoutByOrientation(requestedOrientation: Int) {
        when (requestedOrientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                // Portrait locks the orientation, shows chat and gives the main frame the fixed
                // live_video_height.
                this@LiveActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                chatViewContainer.visibility = View.VISIBLE

                val layoutParams = mainViewFrame.layoutParams
                layoutParams.height = resources.getDimensionPixelSize(R.dimen.live_video_height)
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
                mainViewFrame.layoutParams = layoutParams

                immersionBar.hideBar(BarHide.FLAG_SHOW_BAR).init()
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                // Landscape hides chat, lets the main frame fill the screen and hides the
                // navigation bar.
                this@LiveActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                chatViewContainer.visibility = View.GONE

                val layoutParams = mainViewFrame.layoutParams
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
                mainViewFrame.layoutParams = layoutParams

                immersionBar.hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init()

                val videoLayoutParams = videoViewContainer.layoutParams
                if (videoLayoutParams is RelativeLayout.LayoutParams) {
                    // A zero anchor clears the BELOW rule, so in landscape the video container is
                    // no longer placed under another view.
                    videoLayoutParams.addRule(RelativeLayout.BELOW, 0)
                }
                videoViewContainer.requestLayout()
            }
        }

        // After the layout changes, the floating pane is snapped to an edge, and the toolbar and
        // controller are raised so the floating pane does not cover them.
        optimizeSuspendViewPos(requestedOrientation)
        toolbar.bringToFront()
        controllerContainer.bringToFront()
    }

    private fun optimizeSuspendViewPos(requestedOrientation: Int) {
        // The floating pane is the document in VIDEO_MODE, otherwise the video.
        val floatView = if (LiveDataManager.currentDisplayMode == DisplayMode.VIDEO_MODE) docViewContainer else videoViewContainer
        if (requestedOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait it snaps to the nearer side. Example: screenWidth 1080, width 300, x 700
            // is past 540, so xBy(80) moves it to 780 and its right edge meets 1080.
            if (floatView.x > screenWidth / 2) {
                floatView.animate().xBy((screenWidth - floatView.width - floatView.x).toFloat())
            } else {
                floatView.animate().x(0f)
            }
        } else if (requestedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the cached screenWidth is used as the vertical limit and screenHeight
            // as the horizontal one. A pane whose bottom passes that limit is moved up until its
            // bottom meets it, and it is then snapped left or right.
            if (floatView.y + floatView.height > screenWidth) {
                floatView.animate().yBy((0 - (floatView.y - (screenWidth - floatView.height))).toFloat())
            }

            if (floatView.x >= screenWidth / 2) {
                floatView.animate().x((screenHeight - floatView.width).toFloat())
            } else {
                floatView.animate().x(0f)
            }
        }
    }

    private fun registerReceiver() {
        if (clientReceiver == null) {
            clientReceiver = MQTTEventReceiver()
            // Listens for broadcasts carrying EventReceiver.ACTION_NAME, which is how the event
            // service delivers connection state and events.
            registerReceiver(clientReceiver, IntentFilter(EventReceiver.ACTION_NAME))
        }
    }

    private fun unregisterReceiver() {
        clientReceiver?.let {
            unregisterReceiver(it)
        }
        clientReceiver = null
    }

    private fun registerNetworkChangeBroadcastReceiver() {
        val config = getSharedPreferences("config", Context.MODE_PRIVATE)
        // Skipped when started on a mobile network or when the stored offlineType equals 1; the
        // default of -1 applies when the key is unset.
        if (!isMobileNetwork && config.getInt("offlineType", -1) != 1) {
            networkChangeBroadcastReceiver = networkChangeBroadcastReceiver ?: NetworkChangeBroadcastReceiver(this)
            registerReceiver(networkChangeBroadcastReceiver, networkChangeIntentFilter)
        }
    }

    private fun registerEventService() {
        // An explicit intent restricted to a fixed package; BIND_AUTO_CREATE starts the service if
        // it is not running. The bind resolves through eventServiceConn.
        val intent = Intent(this, EventService::class.java)
        intent.setPackage("com.weldemex.kuozhi")
        bindService(intent, eventServiceConn, Context.BIND_AUTO_CREATE)
    }

    private fun unregisterEventService() {
        if (inited) {
            unbindService(eventServiceConn)
        }
    }

    private fun initRoomInfo() {
        // Estimates server time: the server's value plus half the round trip. Example: a 400 ms
        // request and a reply of 1000.5 give 1000500 ms, so the current time becomes 1000700.
        val requestStartTime = System.currentTimeMillis()
        // Ref holders let the flatMap lambda fill values that InitRoomInfoSubscriber receives once
        // the chain completes.
        val intervalInMilliseconds = Ref.LongRef()
        val localTime = Ref.LongRef()
        val serverTime = Ref.LongRef()
        this.api.serverTime
            .flatMap {
                // 接口返回 JSONP，截掉外层包装后取出时间戳（秒）
                val timeString = it.string()
                // Drops the first 12 and the last 2 characters and parses the rest as seconds. A
                // body that is too short or not numeric throws inside flatMap, and Rx turns that
                // into an error for the subscriber.
                val serverTimeString = timeString.substring(startIndex = 12, endIndex = timeString.length - 2)
                serverTime.element = (serverTimeString.toDouble() * 1000).toLong()
                localTime.element = System.currentTimeMillis()
                intervalInMilliseconds.element = localTime.element - requestStartTime
                Log.d(TAG, "请求时长: ${intervalInMilliseconds.element}")
                Log.d(TAG, "服务器时间: ${serverTime.element}")
                LiveDataManager.currentTimeBasedOnServerTime = serverTime.element + intervalInMilliseconds.element / 2
                // The time request and the connect-params request run in sequence, subscribed on
                // the io scheduler and bound to the activity lifecycle.
                this.api.getConnectParams(this.liveTicket.extra.getToken())
            }
            .compose(applySchedulerAndLifecycle(this.activityLifeProvider, subscribeOn = Schedulers.io()))
            .subscribe(InitRoomInfoSubscriber(this, localTime, serverTime, intervalInMilliseconds))
    }

    private fun videoViewIsFloatWindow() : Boolean {
        // The video counts as floating only while its parent is the root RelativeLayout; when it
        // sits in the main FrameLayout or is detached, this returns false.
        if (videoViewContainer.parent != null && videoViewContainer.parent is RelativeLayout) {
            return ((videoViewContainer.parent as RelativeLayout).id == R.id.rl_live_root)
        }
        return false
    }

    companion object {
        const val TAG = "LiveActivity"
        const val ACTION = "athena.ui.v3.LiveActivity"

        @JvmStatic
        fun actionStart(context: Context, liveTicket: LiveTicket, liveRoomTitle: String, isMobileNetwork: Boolean) {
            val intent = Intent(ACTION)
            intent.putExtra("live_ticket", liveTicket as Serializable)
            intent.putExtra("course_title", liveRoomTitle)
            intent.putExtra("is_mobile_network", isMobileNetwork)
            context.startActivity(intent)
        }
    }

    internal fun onRoomInfoInited() {
        // The log service is created only now, once the token is known. inited is set last, after
        // the service bind has been requested, so unbinding stays paired with it.
        this.logService = LogService(this.liveTicket.extra.getToken(), this.version, this.activityLifeProvider)
        this.registerEventService()
        this.registerReceiver()
        this.registerNetworkChangeBroadcastReceiver()
        this.logService?.reportClientInfo()
        this.inited = true
    }

    internal fun onDesktopShareStart() {
        // Callable off the main thread, so view changes go through runOnUiThread. A floating video
        // is swapped into the main frame, the swap and hide-video controls are disabled, and the
        // document is hidden.
        LiveDataManager.desktopSharing = true
        runOnUiThread {
            if (videoViewIsFloatWindow()) {
                mediaController.screenSwitchPerformClick()
            }
            mediaController.setScreenSwitchEnabled(false)
            mediaController.setVideoCurtainEnabled(false)
            videoViewContainer.visibility = View.VISIBLE
            docViewContainer.visibility = View.INVISIBLE
        }
    }

    internal fun onDesktopShareEnd() {
        // Re-enables the controls and swaps only when video is the main pane, so the document ends
        // up main in either case.
        LiveDataManager.desktopSharing = false
        runOnUiThread {
            mediaController.setScreenSwitchEnabled(true)
            mediaController.setVideoCurtainEnabled(true)

            if (!videoViewIsFloatWindow()) {
                mediaController.screenSwitchPerformClick()
            }
            docViewContainer.visibility = View.VISIBLE
        }
    }

    internal fun onToastInfo(event: Event) {
        runOnUiThread {
            // Any earlier toast is cancelled so messages do not queue up.
            if (toast != null) {
                toast!!.cancel()
            }
            // The tip field is read as an int and passed to the resource-id overload of makeText,
            // so it must be a valid string resource id.
            toast = Toast.makeText(this, event.data.asJsonObject.get("tip").asInt, Toast.LENGTH_SHORT)
            toast!!.show()
        }
    }

    internal fun processEvent(event: Event) {
        // Login and replace ops get their own handling first and are then still forwarded to the
        // managers like any other event.
        when (event.op) {
            "user.loginSuccess" -> onLoginSuccess(event)
            "user.replace" -> onReplace(event)
            "user.loginFailed" -> onLoginFailed(event)
        }
        // A single Observable, scheduled and bound to the lifecycle, is shared by every manager
        // whose isSupportEvent accepts the event.
        val observable = Observable.just(event)
            .compose(applySchedulerAndLifecycle(activityLifeProvider))
        for ((_, value) in viewManagers) {
            if (value.isSupportEvent(event)) {
                value.receiveServerEvent(observable)
            }
        }
    }

    override fun invokeMobileNetwork() {
        // The confirm button continues through InvokeMobileNetworkConfirmListener; the exit button
        // closes the screen.
        ESAlertDialog.newInstance(
            null,
            getString(R.string.play_with_4g_info),
            getString(R.string.goon),
            getString(R.string.exit)
        ).setConfirmListener(InvokeMobileNetworkConfirmListener)
            .setCancelListener(object : ESAlertDialog.DialogButtonClickListener {
                override fun onClick(fragment: DialogFragment?) {
                    finish()
                }
            }).show(supportFragmentManager, "ESAlertDialog")
    }

    private fun onLoginSuccess(event: Event) {
        // The room data is stored in LiveDataManager before the managers are told the server is
        // connected.
        LiveDataManager.roomData = GsonUtil.parseJson(event.data.toString(), RoomData::class.java)
        this.logService?.reportLoginSuccess()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        var fragment = supportFragmentManager.findFragmentByTag("im_container")
        val chatViewManager = viewManagers[ViewManagerType.CHAT] as ChatViewManager
        // The chat fragment is added only once, found again later by its tag, and committed with
        // commitNow so it exists before mChatFragment is assigned.
        if (fragment == null) {
            fragment = ChatFragment()
            fragmentTransaction.add(R.id.chat_content, fragment, "im_container")
            fragmentTransaction.commitNow()
        }

        chatViewManager.mChatFragment = fragment as ChatFragment?
        viewManagers.forEach {
            it.value.logService = logService
            it.value.onServerConnected()
        }
    }

    private fun onLoginFailed(event: Event) {
        val errMsg = GsonUtil.parseJson(event.data.toString(), ErrorMessage::class.java)
        // The server's error message is shown, and the raw data object is passed to the log
        // report.
        Toast.makeText(this, errMsg.message, Toast.LENGTH_LONG).show()
        this.logService?.reportLoginFail(event.data.asJsonObject)
    }

    private fun onReplace(event: Event) {
        // A user.replace event shows a notice and closes the screen.
        Toast.makeText(this, R.string.user_replace_text, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Listener objects are built when the activity is constructed and hold a reference to it;
     * onCreate attaches them.
     */
    private val eventLooperListener: (Observable<List<Event>>) -> Unit = EventLooperListener(this@LiveActivity)
    private val viewManagerEventListener: (Observable<Event>) -> Unit = ViewManagerEventListener(this@LiveActivity)

    inner class MQTTEventReceiver : EventReceiver() {
        // Events with these ops skip EventLooper even when they carry a syncTime, and go straight
        // to processEvent.
        private val needIgnoreEventOp = arrayOf(
            "stream.create",
            "stream.updateTime",
            "chat.send",
            "room.mute",
            "room.unmute",
            "user.mute",
            "user.unmute",
            "user.replace",
            "state.result",
            "user.loginFailed",
            "user.loginSuccess"
        )

        override fun onConnected() {
            // The network state is marked connected before login, which lets onDestroy send a
            // logout later. The login carries the token, the client type and the device brand and
            // model.
            LiveDataManager.networkState = NetworkState.CONNECTED
            val data = JsonObject()
            data.addProperty("token", this@LiveActivity.liveTicket.extra.getToken())
            data.addProperty("clientType", "app")
            data.addProperty("clientDevice", android.os.Build.BRAND + " " + android.os.Build.MODEL)
            val loginEvent = Event(
                op = "user.login",
                data = data
            )
            logService?.reportLoginRequest()
            this@LiveActivity.eventServiceBinder?.login(loginEvent)
        }

        override fun onEventReceived(event: Event) {
            // Events whose senderId matches this client's clientId are dropped, so the client
            // never handles its own messages.
            if (event.senderId == LiveDataManager.connectParams.clientId) return
            // A syncTime of zero means the event is handled at once; events with a non-zero
            // syncTime and an op outside the pass-through list are queued in EventLooper.
            if (event.syncTime == 0L) {
                processEvent(event)
            } else {
                if (needIgnoreEventOp.contains(event.op)) {
                    processEvent(event)
                } else {
                    eventLooper.pushEvent(event)
                }
            }
        }

        override fun onReconnected() {
            // On reconnect the state goes back to DISCONNECTED and the service is unbound and
            // bound again; a fresh onConnected then logs in again.
            LiveDataManager.networkState = NetworkState.DISCONNECTED
            unregisterEventService()
            registerEventService()
        }

        override fun onDisconnected() {
            // Each manager is told the server is gone, and the user sees the Chinese
            // network-unavailable message.
            viewManagers.forEach { it.value.onServerDisconnected() }
            Toast.makeText(this@LiveActivity, "网络连接不可用或连接中断", Toast.LENGTH_LONG).show()
        }
    }
}
