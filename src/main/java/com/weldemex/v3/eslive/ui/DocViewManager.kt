/*
 * Shows a live classroom's blackboard and courseware pages, drawing the strokes that arrive from
 * the server onto bitmaps layered over them. onServerConnected rebuilds the views from the stored
 * room state and sends a state.query tagged with a fresh reqId. The matching state.result fills
 * the blackboard PaintDataSet and the per-document sets in courseWarePaintData, from inline msgs
 * and from downloaded url files. Live wall.draw, wall.clear, wall.goto and wall.opened events then
 * add or undo strokes, clear pages and turn pages, while room.changeScreen chooses the visible
 * view. Strokes are only painted once a canvas exists: the blackboard canvas after its first
 * layout and the courseware canvas after a page image loads; until then they are held in the sets
 * and replayed.
 */
package com.weldemex.v3.eslive.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.content.res.Configuration
import android.content.res.Resources
import android.support.v4.content.ContextCompat
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.weldemex.eslive.GlideApp
import com.weldemex.eslive.R
import com.weldemex.eslive.athena.util.GsonUtil
import com.weldemex.v3.eslive.Api
import com.weldemex.v3.eslive.DisplayMode
import com.weldemex.v3.eslive.LiveDataManager
import com.weldemex.v3.eslive.ScreenType
import com.weldemex.v3.eslive.applySchedulerAndLifecycle
import com.weldemex.v3.eslive.canvas.ShapeCreator
import com.weldemex.v3.eslive.data.PaintDataSet
import com.weldemex.v3.eslive.entity.PaintData
import com.weldemex.v3.eslive.entity.Wall
import com.weldemex.v3.eslive.event.Event
import com.weldemex.v3.eslive.safeLet
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.android.ActivityEvent
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Gets its view, resources, api and lifecycle provider through ViewManager; it keeps state only in
 * the fields below and in LiveDataManager.roomData.
 */
class DocViewManager(
    view: View,
    resources: Resources,
    api: Api,
    lifecycleProvider: LifecycleProvider<ActivityEvent>
) : ViewManager(view, resources, api, lifecycleProvider) {
    private val resourcePlayer: ImageView = view.findViewById(R.id.resource_player)
    private val blackboardView: ImageView = view.findViewById(R.id.bv_blackboard)
    private val desktopLoadingView: View = view.findViewById(R.id.ll_desktop_loading)
    private val desktopLoadingIcon: TextView = view.findViewById(R.id.es_iv_desktop_icon)
    private val desktopLoadingText: TextView = view.findViewById(R.id.tv_desktop_loading)

    /**
     * Target width-to-height ratio that requestBlackboardLayout fits into the container size.
     */
    private val blackboardAspectRatio = 16f / 9
    /**
     * Holds strokes for every blackboard page; only those for currentBlackboardPage are painted.
     */
    private val blackboardPaintDataSet = PaintDataSet()
    private var currentBlackboardPage = 0
    /**
     * Replaced on each blackboard layout change; while it is null, drawBlackboard paints nothing.
     */
    private var blackboardBitmap: Bitmap? = null
    private var blackboardCanvas: Canvas? = null

    /**
     * Transparent overlay sized to the scaled page image, shown as the resourcePlayer image on top
     * of its background.
     */
    private var courseWareBitmap: Bitmap? = null
    private var courseWareCanvas: Canvas? = null
    /**
     * Keyed by Wall.no, the same key used in courseWarePaintData and currentOpenMediaId.
     */
    private val courseWares = hashMapOf<String, Wall>()
    private var currentOpenMediaId = ""
    /**
     * URL of the latest page-image request; the Glide callback compares against it to drop late
     * results.
     */
    private var courseWareImageUrl = ""
    /**
     * Stroke sets per document id; onDocResult fills it from an Rx chain, and the event handlers
     * add entries as documents open.
     */
    private val courseWarePaintData = ConcurrentHashMap<String, PaintDataSet>()
    // 容器高度与课件显示高度之比
    private var currentResourcePlayerPosition: Float = 0f

    /**
     * Set anew on each connect so that onResultPaintData ignores replies to earlier queries.
     */
    private var reqId: String? = null


    /**
     * Maps the server event names to their handlers in the inherited eventHandlers map.
     */
    init {
        eventHandlers["room.changeScreen"] = ::onChangeMainView
        eventHandlers["wall.clear"] = ::onWallClear
        eventHandlers["wall.draw"] = ::onWallDraw
        eventHandlers["wall.goto"] = ::onWallGoto
        eventHandlers["wall.opened"] = ::onWallOpened
        eventHandlers["state.result"] = ::onResultPaintData

    }

    /**
     * A new layout size makes the old bitmap the wrong size, so a fresh one is created and the
     * current page is redrawn, since the new bitmap starts empty.
     */
    private val blackboardLayoutChangeListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        blackboardBitmap?.recycle()
        blackboardBitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_4444)
        blackboardCanvas = Canvas(blackboardBitmap)
        blackboardView.setImageBitmap(blackboardBitmap)
        val paintDataList = blackboardPaintDataSet.getPaintDataList(currentBlackboardPage)
        drawBlackboard(paintDataList ?: emptyList())
    }
    /**
     * After requestLayoutResourcePlayer changes the player's size, this re-applies the scroll
     * offset of the open document; it does nothing if no document is known.
     */
    private val courseWareLayoutChangeListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        val wall = courseWares[currentOpenMediaId] ?: return@OnLayoutChangeListener
        slideCourseWare(wall.pageBottomPos)
    }

    override fun onServerDisconnected() {

    }

    /**
     * The background is the scaled page image set in onLoadCourseWareImage, so these give the page
     * size used for brush thickness.
     */
    private fun getCourseWareHeight(): Int {
        return resourcePlayer.background.intrinsicHeight
    }

    private fun getCourseWareWidth(): Int {
        return resourcePlayer.background.intrinsicWidth
    }

    /**
     * Both listeners stay attached for the life of the manager and drive all redraws on resize.
     */
    override fun onCreate() {
        blackboardView.addOnLayoutChangeListener(blackboardLayoutChangeListener)
        resourcePlayer.addOnLayoutChangeListener(courseWareLayoutChangeListener)
    }

    /**
     * Frees both overlay bitmaps; they are not recreated afterwards.
     */
    override fun onDestroy() {
        blackboardBitmap?.recycle()
        courseWareBitmap?.recycle()
    }

    /**
     * Resizes the blackboard on every orientation change; the rest depends on whether the primary
     * screen is a desktop share.
     */
    override fun onScreenOrientationChange(orientation: Int) {
        requestBlackboardLayout()
        val primaryScreen = LiveDataManager.roomData.state.primaryScreen
        if (primaryScreen != ScreenType.SHARE) {
            // Re-lays out the page image only when an open document has an image showing;
            // otherwise nothing is sized yet.
            if (currentOpenMediaId.isNotEmpty() &&
                courseWares[currentOpenMediaId] != null &&
                resourcePlayer.drawable != null
            ) {
                val drawable = resourcePlayer.drawable
                val containerWidth = getResourcePlayerContainerWidth()
                val containerHeight = getResourcePlayerContainerHeight()
                val wall = courseWares[currentOpenMediaId]!!
                requestLayoutResourcePlayer(
                    drawable,
                    containerWidth,
                    containerHeight,
                    wall.delta
                )
            }
        } else {
            // During a share, sizes the loading icon and text: smallest when this view is not in
            // the main container, otherwise by orientation.
            if (!isDocInMain()) {
                desktopLoadingIcon.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.desktop_loading_sub_size)
                )
                desktopLoadingText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.font_xxs)
                )
            } else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                desktopLoadingIcon.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.desktop_loading_portion_size)
                )
                desktopLoadingText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.font_s)
                )
            } else if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                desktopLoadingIcon.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.desktop_loading_landscape_size)
                )
                desktopLoadingText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.font_m)
                )
            }
        }
    }

    /**
     * A display mode change changes the container sizes, so it reuses the orientation path to
     * re-lay out.
     */
    override fun onDisplayModeChanged() {
        onScreenOrientationChange(resources.configuration.orientation)
    }

    /**
     * Views are first rebuilt from the stored room state so that the query result can redraw onto
     * them.
     */
    override fun onServerConnected() {
        initBlackboardView()
        initCourseWareView()

        // One query asks for both blackboard and document strokes; the reply carries this reqId
        // back.
        reqId = UUID.randomUUID().toString()
        val requestData = JsonObject()
        val query = JsonArray()
        val blackboardQuery = JsonObject()
        val docQuery = JsonObject()
        blackboardQuery.addProperty("type", "blackboard")
        docQuery.addProperty("type", "document")
        query.add(blackboardQuery)
        query.add(docQuery)
        requestData.add("query", query)
        requestData.addProperty("reqId", reqId)
        sendEventToServer(
            Event(
                0,
                0,
                "state.query",
                data = requestData
            )
        )

        // A primary screen value outside these three cases leaves the visibilities unchanged.
        when (LiveDataManager.roomData.state.primaryScreen) {
            ScreenType.BLACKBOARD -> {
                switchMainViewToBlackboard()
            }
            ScreenType.SHARE -> {
                switchMainViewToDesktopShare()
            }
            ScreenType.DOCUMENT -> {
                switchMainViewToCourseWare()
            }
        }
    }

    /**
     * Stores the new primary and secondary screens in the shared room state before switching, so
     * later orientation changes read the new value.
     */
    private fun onChangeMainView(event: Event) {
        LiveDataManager.roomData.state.primaryScreen = event.data.asJsonObject["primary"].asString
        LiveDataManager.roomData.state.secondaryScreen =
            event.data.asJsonObject["secondary"].asString
        when (LiveDataManager.roomData.state.primaryScreen) {
            ScreenType.BLACKBOARD -> {
                switchMainViewToBlackboard()
            }
            ScreenType.SHARE -> {
                switchMainViewToDesktopShare()
            }
            ScreenType.DOCUMENT -> {
                switchMainViewToCourseWare()
            }
        }
    }

    /**
     * INVISIBLE instead of GONE keeps the hidden view in the layout, so its size and bitmap are
     * kept for switching back.
     */
    private fun switchMainViewToBlackboard() {
        resourcePlayer.visibility = View.INVISIBLE
        blackboardView.visibility = View.VISIBLE
        desktopLoadingView.visibility = View.GONE
    }

    private fun switchMainViewToCourseWare() {
        resourcePlayer.visibility = View.VISIBLE
        blackboardView.visibility = View.INVISIBLE
        desktopLoadingView.visibility = View.GONE
        // Re-lays out the page image with the stored background, using the open document's delta,
        // when the overlay bitmap, its canvas and an open Wall are all present.
        safeLet(courseWareBitmap, courseWareCanvas, courseWares[currentOpenMediaId]) { _, _, wall ->
            requestLayoutResourcePlayer(
                resourcePlayer.background,
                getResourcePlayerContainerWidth(),
                getResourcePlayerContainerHeight(),
                wall.delta
            )
        }
    }

    /**
     * Only shows the loading overlay on top; the blackboard and page views keep their visibility.
     */
    private fun switchMainViewToDesktopShare() {
        desktopLoadingView.visibility = View.VISIBLE
    }

    /**
     * Starts from the page saved in room state, or page 0 when there is no blackboard state.
     */
    private fun initBlackboardView() {
        currentBlackboardPage = LiveDataManager.roomData.state.blackboard?.page ?: 0
        requestBlackboardLayout()
    }

    /**
     * Registers the document from room state and opens it; without a document nothing opens until
     * wall.opened arrives.
     */
    private fun initCourseWareView() {
        val wall = LiveDataManager.roomData.state.document ?: return
        courseWares[wall.no] = wall
        openCourseWare(wall.no)
    }

    /**
     * Each result entry has a type and data.urls and data.msgs arrays; types other than blackboard
     * and document are skipped.
     */
    private fun onResultPaintData(event: Event) {
        if (event.data.asJsonObject["reqId"].asString != reqId) {
            return
        }
        val result = event.data.asJsonObject["result"].asJsonArray
        result.forEach {
            val urls = GsonUtil.parseJson(
                it.asJsonObject["data"].asJsonObject["urls"].toString(),
                Array<String>::class.java
            )
            val msgs = GsonUtil.parseJson(
                it.asJsonObject["data"].asJsonObject["msgs"].toString(),
                Array<String>::class.java
            )
            if (it.asJsonObject["type"].asString == "blackboard") {
                onBlackboardResult(urls, msgs)
            } else if (it.asJsonObject["type"].asString == "document") {
                onDocResult(urls, msgs)
            }
        }
    }

    /**
     * Splits all document strokes by their media id and swaps in each document's page map, then
     * reopens the current document to repaint it.
     */
    private fun onDocResult(urls: Array<String>, msgs: Array<String>) {
        initPaintDataFromQueryResult(urls.toList(), msgs.toList())
            .flatMap {
                val groups = it.groupBy { paintData -> paintData.body.no }
                groups.forEach { (mediaId, paintDataList) ->
                    val paintDataSet = courseWarePaintData.getOrPut(mediaId) {
                        PaintDataSet()
                    }
                    // Replaces any earlier strokes for that document instead of merging with them.
                    paintDataSet.paintData = generatePaintData(paintDataList)
                }
                Observable.just(Unit)
            }
            .compose(applySchedulerAndLifecycle(lifecycleProvider, Schedulers.newThread()))
            .subscribe({
                // forceReopen is needed because the id equals currentOpenMediaId and
                // openCourseWare would otherwise return early.
                courseWares[currentOpenMediaId]?.let {
                    openCourseWare(it.no, true)
                }
            }, {
                // The stack trace goes into the log report, and the user sees a toast.
                val stringWriter = StringWriter()
                it.printStackTrace(PrintWriter(stringWriter))
                val errorMessage = JsonObject()
                errorMessage.addProperty("message", it.message)
                errorMessage.addProperty("stackTrace", stringWriter.toString())
                logService?.reportLoadCourseWarePaintDataError(errorMessage)
                sendErrorToast(R.string.load_course_ware_paint_data_error)
            })
    }

    /**
     * Builds the page map, then repaints the current page from it.
     */
    private fun onBlackboardResult(urls: Array<String>, msgs: Array<String>) {
        initPaintDataFromQueryResult(urls.toList(), msgs.toList())
            .compose(applySchedulerAndLifecycle(lifecycleProvider, Schedulers.newThread()))
            .subscribe({
                // Layout is requested first; when the size changes, the layout listener recreates
                // the bitmap and repaints from the set again.
                requestBlackboardLayout()
                blackboardPaintDataSet.paintData = generatePaintData(it)
                slideBlackboard(currentBlackboardPage)
            }, {
                val stringWriter = StringWriter()
                it.printStackTrace(PrintWriter(stringWriter))
                val errorMessage = JsonObject()
                errorMessage.addProperty("message", it.message)
                errorMessage.addProperty("stackTrace", stringWriter.toString())
                logService?.reportLoadBlackboardPaintDataError(errorMessage)
                sendErrorToast(R.string.load_blackboard_paint_data_error)
            })
    }

    /**
     * The event body is read as a Wall only to route on act: bb goes to the blackboard and doc
     * goes to the open document; other values are ignored.
     */
    private fun onWallDraw(event: Event) {
        val wall = GsonUtil.parseJson(
            event.data.toString(),
            Wall::class.java
        )
        if (wall.act == "bb") {
            onDrawBlackboard(event)
        } else if (wall.act == "doc") {
            onDrawCourseWare(event)
        }
    }

    private fun onWallClear(event: Event) {
        val wall = GsonUtil.parseJson(
            event.data.toString(),
            Wall::class.java
        )
        if (wall.act == "bb") {
            onClearBlackboard(event)
        } else if (wall.act == "doc") {
            onClearCourseWare(event)
        }
    }

    private fun onWallGoto(event: Event) {
        val wall = GsonUtil.parseJson(
            event.data.toString(),
            Wall::class.java
        )
        if (wall.act == "bb") {
            onSlideBlackboard(event)
        } else if (wall.act == "doc") {
            onCourseWareRoll(event)
        }
    }

    /**
     * Only document openings are handled; for bb nothing is done.
     */
    private fun onWallOpened(event: Event) {
        val wall = GsonUtil.parseJson(
            event.data.toString(),
            Wall::class.java
        )
        if (wall.act == "bb") {

        } else if (wall.act == "doc") {
            onOpenCourseWare(event)
        }
    }

    /**
     * A shapeType of 8 removes a stroke through the set and repaints the whole page; any other
     * shape is stored and painted only when it is on the visible page.
     */
    private fun onDrawBlackboard(event: Event) {
        val paintBody = GsonUtil.parseJson(
            event.data.toString(),
            PaintData.Body::class.java
        )
        // Removal cannot be drawn incrementally, so the canvas is cleared and every remaining
        // stroke is replayed.
        if (paintBody.shapeType == 8) {
            blackboardPaintDataSet.undoLastPaintData(paintBody)
            clearBlackboardCanvas()
            val paintDataList = blackboardPaintDataSet.getPaintDataList(currentBlackboardPage)
            drawBlackboard(paintDataList ?: emptyList())
        } else {
            blackboardPaintDataSet.addPaintData(paintBody)
            // Strokes for other pages stay in the set and are painted when slideBlackboard moves
            // to them.
            if (currentBlackboardPage == paintBody.page) {
                drawBlackboard(paintBody)
            }
        }
    }

    private fun drawBlackboard(paintDataList: List<PaintData.Body>) {
        paintDataList.forEach {
            drawBlackboard(it)
        }
    }

    /**
     * Thickness scales with view height; for example, a thick of 0.01 on a 600 px tall view gives
     * a 6 px brush.
     */
    private fun drawBlackboard(paintData: PaintData.Body) {
        blackboardCanvas?.let {
            val brushThickness = blackboardView.height * paintData.thick
            val shape = ShapeCreator.create(
                paintData.shapeType,
                blackboardView.width,
                blackboardView.height
            )
            shape?.draw(paintData, it, brushThickness)
            // Re-setting the bitmap makes the ImageView show the changed pixels.
            blackboardView.setImageBitmap(blackboardBitmap)
        }
    }

    /**
     * The clear's page and event timestamp go to the set, then the visible page is repainted, so
     * clearing another page still leaves its strokes off screen.
     */
    private fun onClearBlackboard(event: Event) {
        val page = event.data.asJsonObject["page"].asInt
        val timestamp = event.timestamp
        blackboardPaintDataSet.clearPaintData(page, timestamp)
        clearBlackboardCanvas()
        val paintDataList = blackboardPaintDataSet.getPaintDataList(currentBlackboardPage)
        drawBlackboard(paintDataList ?: emptyList())
    }

    /**
     * Fills with the blackboard colour instead of transparency, since the blackboard has no
     * background image beneath it.
     */
    private fun clearBlackboardCanvas() {
        blackboardCanvas?.drawColor(
            ContextCompat.getColor(
                view.context,
                R.color.blackboard_color
            )
        )
        blackboardView.setImageBitmap(blackboardBitmap)
    }

    /**
     * Stores the new page before painting so that later draws test against it.
     */
    private fun onSlideBlackboard(event: Event) {
        currentBlackboardPage = event.data.asJsonObject["page"].asInt
        slideBlackboard(currentBlackboardPage)
    }

    private fun slideBlackboard(currentPage: Int) {
        clearBlackboardCanvas()
        val paintDataList = blackboardPaintDataSet.getPaintDataList(currentPage)
        drawBlackboard(paintDataList ?: emptyList())
    }

    /**
     * An already-known document keeps its stored Wall, so page and scroll values from this event
     * do not replace it.
     */
    private fun onOpenCourseWare(event: Event) {
        val wall = GsonUtil.parseJson(
            event.data.toString(),
            Wall::class.java
        )
        if (!courseWares.containsKey(wall.no)) {
            courseWares[wall.no] = wall
        }
        openCourseWare(wall.no)
    }

    /**
     * Reopening the same id is skipped unless forced, which avoids reloading the image on repeated
     * wall.opened events.
     */
    private fun openCourseWare(mediaId: String, forceReopen: Boolean = false) {
        if (currentOpenMediaId == mediaId && !forceReopen) {
            return
        }
        currentOpenMediaId = mediaId
        // Ensures a stroke set exists so that later draws for this document have somewhere to go.
        courseWares[mediaId]?.let {
            if (!courseWarePaintData.containsKey(it.no)) {
                courseWarePaintData[it.no] = PaintDataSet()
            }
            loadCurrentCourseWareImage()
        }
    }

    /**
     * An event for an unknown or empty id is dropped; the same page only scrolls, while a new page
     * loads its image, which then repaints the strokes.
     */
    private fun onCourseWareRoll(event: Event) {
        val wall = GsonUtil.parseJson(
            event.data.toString(),
            Wall::class.java
        )
        if (wall.no.isEmpty()) {
            return
        }
        val courseWare = courseWares[wall.no] ?: return
        // Scroll positions are stored before branching so that both paths, and later layout
        // changes, use the new values.
        courseWare.pageBottomPos = wall.pageBottomPos
        courseWare.pageTopPos = wall.pageTopPos
        if (courseWare.page == wall.page) {
            slideCourseWare(courseWare.pageBottomPos)
        } else {
            courseWare.page = wall.page
            Log.d(TAG, "onCourseWareRoll: 当前页面 ${courseWare.page}")
            if (!courseWarePaintData.containsKey(courseWare.no)) {
                courseWarePaintData[courseWare.no] = PaintDataSet()
            }
            loadCurrentCourseWareImage()
        }
    }

    /**
     * Clears the named document's page by timestamp, but repaints the open document's current
     * page, falling back to the event's page when nothing is open.
     */
    private fun onClearCourseWare(event: Event) {
        val page = event.data.asJsonObject["page"].asInt
        val timestamp = event.timestamp
        val mediaId = event.data.asJsonObject["no"].asString
        courseWarePaintData[mediaId]?.clearPaintData(page, timestamp)
        clearCourseWareCanvas()
        val paintDataList = courseWarePaintData[currentOpenMediaId]
            ?.getPaintDataList(courseWares[currentOpenMediaId]?.page ?: page) ?: emptyList()
        drawCourseWare(paintDataList)
    }

    /**
     * CLEAR mode makes the overlay fully transparent so that the page image in the background
     * shows through.
     */
    private fun clearCourseWareCanvas() {
        courseWareCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        resourcePlayer.setImageBitmap(courseWareBitmap)
    }

    /**
     * If the visible fraction covers endPosition, the page snaps to the top; otherwise it moves up
     * by the remainder times the player height, for example (0.6 - 0.281) * 2160 = -689 px.
     */
    private fun slideCourseWare(endPosition: Float) {
        if (courseWares[currentOpenMediaId] != null) {
            if (currentResourcePlayerPosition >= endPosition) {
                resourcePlayer.animate()
                    .setInterpolator(DecelerateInterpolator())
                    .y(0f)
                    .start()
            } else {
                val endY = endPosition - currentResourcePlayerPosition
                val containerHeight = resourcePlayer.layoutParams.height
                resourcePlayer.animate()
                    .setInterpolator(DecelerateInterpolator())
                    .y(-(containerHeight * endY))
            }
        }
    }

    /**
     * Strokes are always filed under the open document, and they are dropped when none is open;
     * shapeType 8 again removes a stroke and repaints the page.
     */
    private fun onDrawCourseWare(event: Event) {
        val wall = courseWares[currentOpenMediaId] ?: return
        val paintBody = GsonUtil.parseJson(
            event.data.toString(),
            PaintData.Body::class.java
        )
        if (paintBody.shapeType == 8) {
            courseWarePaintData[wall.no]?.undoLastPaintData(paintBody)
            clearCourseWareCanvas()
            val paintDataList = courseWarePaintData[wall.no]?.getPaintDataList(wall.page)
                ?: emptyList()
            drawCourseWare(paintDataList)
        } else {
            courseWarePaintData[wall.no]?.addPaintData(paintBody)
            // Strokes for other pages of the document are stored and painted when that page's
            // image loads.
            if (wall.page == paintBody.page) {
                drawCourseWare(paintBody)
            }
        }
    }

    private fun drawCourseWare(paintDataList: List<PaintData.Body>) {
        paintDataList.forEach {
            drawCourseWare(it)
        }
    }

    /**
     * Thickness scales with the page's shorter side; for example, a 1200x800 page with thick 0.005
     * gives a 4 px brush.
     */
    private fun drawCourseWare(paintData: PaintData.Body) {
        safeLet(courseWareBitmap, courseWareCanvas) { bitmap, canvas ->
            val brushThickness = (if (getCourseWareWidth() > getCourseWareHeight()) {
                getCourseWareHeight()
            } else {
                getCourseWareWidth()
            }) * paintData.thick
            // Shapes are created against the overlay bitmap's size, which equals the scaled page
            // image.
            val shape = ShapeCreator.create(
                paintData.shapeType,
                bitmap.width,
                bitmap.height
            )
            shape?.draw(paintData, canvas, brushThickness)
            resourcePlayer.setImageBitmap(bitmap)
        }
    }

    /**
     * Finds each page's latest clear time first, then keeps only the draws after it.
     */
    private fun generatePaintData(paintData: List<PaintData>): Map<Int, List<PaintData.Body>> {
        val clearPageData = getClearData(paintData)
        return filterPaintDataByClearData(paintData, clearPageData)
    }

    /**
     * Keeps only wall.draw entries from after their page's last clear, then replays them in order
     * per page; a shapeType 8 entry drops the page's last kept stroke.
     */
    private fun filterPaintDataByClearData(
        paintData: List<PaintData>,
        clearPageData: HashMap<Int, Long>
    ): Map<Int, List<PaintData.Body>> {
        val paintDataMap = mutableMapOf<Int, MutableList<PaintData.Body>>()
        paintData
            .filter {
                it.type == "wall.draw"
            }
            .filter {
                // A page with no clear keeps all its draws; for example, with a clear on page 1 at
                // 250, a draw at 200 is dropped and one at 300 is kept.
                val createdTime = clearPageData[it.body.page] ?: return@filter true
                if (createdTime == 0L) {
                    return@filter false
                }
                it.time > createdTime
            }
            .groupBy {
                it.body.page
            }
            .forEach { (page, paintDataList) ->
                paintDataMap[page] = mutableListOf()
                // Example: draws A, B, then a shapeType 8 entry, then C leave [A, C]; on an empty
                // list the removal does nothing.
                paintDataList.forEach {
                    if (it.body.shapeType != 8) {
                        paintDataMap[page]!!.add(it.body)
                    } else {
                        paintDataMap[page]!!.removeLastOrNull()
                    }
                }
            }
        return paintDataMap
    }

    // 获取每页的画笔清除数据在什么时候
    private fun getClearData(brushPaths: List<PaintData>): HashMap<Int, Long> {
        val clearPageData = hashMapOf<Int, Long>()
        brushPaths.filter { it.type == "wall.clear" }
            .forEach {
                // Keeps the largest time per page; clears at 100 and 250 on page 1 give {1: 250}.
                // Only times above 0 are stored.
                val createdTime = clearPageData[it.body.page] ?: 0L
                if (it.time > createdTime) {
                    clearPageData[it.body.page] = it.time
                }
            }
        return clearPageData
    }

    /**
     * The URL is domain, a slash, keyPrefix, then the image name for the document's current page.
     */
    private fun loadCurrentCourseWareImage() {
        val courseWare = courseWares[currentOpenMediaId] ?: return
        val url = "http://${courseWare.playData.domain}/${courseWare.playData.keyPrefix}${courseWare.playData.images[courseWare.page]}"
        Log.i(TAG, "加载课件图片: $url")
        courseWareImageUrl = url
        // The request is not cancelled on page turns; stale results are filtered in the callback
        // by URL instead.
        GlideApp.with(view.context)
            .asDrawable()
            .load(url)
            .into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    // an image asked for before the latest page turn comes too late
                    if (url != courseWareImageUrl) return
                    // shrink the picture when a side exceeds 1/8 of the canvas's maximum bitmap size
                    val decisionSize = (Canvas().maximumBitmapHeight / 8 + .5f).toInt()
                    val widthResizeRatio =
                        if (resource.intrinsicWidth > decisionSize) decisionSize.toFloat() / resource.intrinsicWidth else 1f
                    val heightResizeRatio =
                        if (resource.intrinsicHeight > decisionSize) decisionSize.toFloat() / resource.intrinsicHeight else 1f
                    // Restores the original aspect ratio after a one-sided shrink: 4096x2048 at
                    // ratio 4 becomes 4096x1024.
                    val resizeBound = calculateWidthHeightByExpectRatio(
                        (resource.intrinsicWidth * widthResizeRatio).toInt(),
                        (resource.intrinsicHeight * heightResizeRatio).toInt(),
                        resource.intrinsicWidth.toFloat() / resource.intrinsicHeight
                    )
                    // The scale factors map the original size to the bounds; for example,
                    // 4096/8192 and 1024/2048 both give 0.5.
                    val matrix = Matrix()
                    matrix.postScale(
                        resizeBound.first.toFloat() / resource.intrinsicWidth,
                        resizeBound.second.toFloat() / resource.intrinsicHeight
                    )
                    // Creates the scaled copy with filtering on from the full source bitmap.
                    val resizeDrawable = Bitmap.createBitmap(
                        (resource as BitmapDrawable).bitmap,
                        0,
                        0,
                        resource.intrinsicWidth,
                        resource.intrinsicHeight,
                        matrix,
                        true
                    )
                    onLoadCourseWareImage(
                        BitmapDrawable(
                            view.context.resources,
                            resizeDrawable
                        ), courseWare
                    )
                }
            })
    }

    /**
     * Sizes the player for the new image first, so the scroll below uses the updated visible
     * fraction.
     */
    private fun onLoadCourseWareImage(resource: BitmapDrawable, courseWare: Wall) {
        requestLayoutResourcePlayer(
            resource,
            getResourcePlayerContainerWidth(),
            getResourcePlayerContainerHeight(),
            courseWare.delta
        )

        // The image is the background, and the stroke overlay is the foreground bitmap of the same
        // size, so both scale together.
        resourcePlayer.background = resource
        courseWareBitmap?.recycle()
        courseWareBitmap =
            Bitmap.createBitmap(resource.bitmap.width, resource.bitmap.height, Bitmap.Config.ARGB_4444)
        courseWareCanvas = Canvas(courseWareBitmap)
        resourcePlayer.setImageBitmap(courseWareBitmap)
        // Applies the stored scroll, then replays the current page's strokes onto the fresh, empty
        // overlay.
        slideCourseWare(courseWare.pageBottomPos)
        val paintDataSet = courseWarePaintData[courseWare.no] ?: return
        val paintDataList = paintDataSet.getPaintDataList(courseWare.page)
        drawCourseWare(paintDataList ?: emptyList())
    }

    /**
     * Works out what fraction of the page the container shows at full width; if that is below
     * delta, the page is shrunk so that exactly delta is visible.
     */
    private fun requestLayoutResourcePlayer(
        resource: Drawable,
        containerWidth: Int,
        containerHeight: Int,
        delta: Float
    ) {
        if (courseWares[currentOpenMediaId] != null) {
            // 计算资源占宽度时的比例
            val scale = resource.intrinsicHeight.toDouble() / resource.intrinsicWidth
            // Example: a 1000x2000 image (scale 2) in a 1080x608 container gives a realHeight of
            // 2160 and a visible fraction of round(608/2160*1000)/1000 = 0.281.
            val realHeight = ceil(containerWidth * scale).toInt()
            currentResourcePlayerPosition =
                Math.round(getResourcePlayerContainerHeight().toFloat() / realHeight * 1000) / 1000f
            // With a delta of 0.2, 0.281 is enough and the page fills the width at 2160 px tall;
            // with a delta of 0.5 the else branch gives h = 1216, w = 608, and the fraction
            // becomes 0.5.
            if (currentResourcePlayerPosition >= delta) {
                resourcePlayer.layoutParams.width = MATCH_PARENT
                resourcePlayer.layoutParams.height = realHeight
                resourcePlayer.requestLayout()
            } else {
                val h = ceil(containerHeight.toDouble() / delta).toInt()
                val w = ceil(h / scale).toInt()
                resourcePlayer.layoutParams.width = w
                resourcePlayer.layoutParams.height = h
                resourcePlayer.requestLayout()
                currentResourcePlayerPosition = delta
            }
        }
    }

    /**
     * Fits a 16:9 box into the container; the layout listener then rebuilds the bitmap at that
     * size.
     */
    private fun requestBlackboardLayout() {
        val adjustBounds = calculateWidthHeightByExpectRatio(
            getResourcePlayerContainerWidth(),
            getResourcePlayerContainerHeight(),
            blackboardAspectRatio
        )
        blackboardView.layoutParams.width = adjustBounds.first
        blackboardView.layoutParams.height = adjustBounds.second
        blackboardView.requestLayout()
    }

    /**
     * Sends the string resource id to local listeners as a video_toast event; nothing goes to the
     * server.
     */
    private fun sendErrorToast(errorId: Int) {
        val data = JsonObject()
        data.addProperty("tip", errorId)
        sendEventToLocal(
            Event(
                0,
                0,
                "video_toast",
                data = data
            )
        )
    }

    /**
     * Doc mode uses a fixed dimension in portrait and the real display width in landscape; video
     * mode uses the small sub-view height.
     */
    private fun getResourcePlayerContainerHeight(): Int {
        return when (LiveDataManager.currentDisplayMode) {
            DisplayMode.DOC_MODE -> {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    resources.getDimensionPixelSize(R.dimen.live_video_height)
                } else {
                    LiveDataManager.realDisplayMetrics.widthPixels
                }
            }
            DisplayMode.VIDEO_MODE -> {
                resources.getDimensionPixelSize(R.dimen.sub_view_height)
            }
        }
    }

    /**
     * Paired with the height above: the screen width in portrait and the real display height in
     * landscape.
     */
    private fun getResourcePlayerContainerWidth(): Int {
        return when (LiveDataManager.currentDisplayMode) {
            DisplayMode.DOC_MODE -> {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    resources.displayMetrics.widthPixels
                } else {
                    LiveDataManager.realDisplayMetrics.heightPixels
                }
            }
            DisplayMode.VIDEO_MODE -> {
                resources.getDimensionPixelSize(R.dimen.sub_view_width)
            }
        }
    }

    /**
     * True only when the direct parent is a FrameLayout with the main container id.
     */
    private fun isDocInMain(): Boolean {
        return if (view.parent != null && view.parent is FrameLayout) {
            (view.parent as FrameLayout).id == R.id.fl_main_container
        } else {
            false
        }
    }

    /**
     * Keeps originHeight when the origin is wider than expectRatio and narrows the width.
     * Otherwise it keeps the width and derives the height. For example, 2000x1000 at 16/9 gives
     * 1777x1000, and 1080x608 gives 1080x607.
     */
    private fun calculateWidthHeightByExpectRatio(
        originWidth: Int,
        originHeight: Int,
        expectRatio: Float
    ): Pair<Int, Int> {
        val originRatio = originWidth / originHeight.toFloat()
        var w = originWidth
        var h = originHeight
        if (originRatio > expectRatio) {
            w = (originHeight * expectRatio).toInt()
        }
        if (originRatio > expectRatio) {
            h = originHeight
        } else {
            h = (w / expectRatio).toInt()
        }
        return Pair(w, h)
    }

    /**
     * Builds one list from the inline msgs followed by the lines of each downloaded url file.
     */
    private fun initPaintDataFromQueryResult(
        urls: List<String>,
        msgs: List<String>
    ): Observable<MutableList<PaintData>> {
        // Inline messages are parsed at once, before anything subscribes; a malformed one throws
        // here instead of reaching onError.
        val paintData = msgs.map {
            return@map PaintData.fromPaintEvent(Event.fromString(it))
        }.toMutableList()
        val okhttpClient = OkHttpClient.Builder().build()
        // The list is emitted once, when every url has been read; with no urls it holds the msgs
        // alone.
        return Observable.from(urls)
            .flatMap {
                val request = Request.Builder()
                    .url("http://${it}")
                    .get()
                    .build()
                // Blocking call; each file is read in turn, and an exception becomes onError for
                // the subscriber.
                val response = okhttpClient.newCall(request).execute()
                // Files hold one event per CRLF-separated line; blank lines are dropped below.
                val message = response?.body?.string()?.split("\r\n")
                Observable.just(message)
            }
            .flatMap {
                if (it != null) {
                    val serverPaintData = it
                        .filter { s -> s.isNotEmpty() }
                        .map { s -> PaintData.fromPaintEvent(Event.fromString(s)) }
                        .toMutableList()
                    // Every emission is the same shared list with more entries added, so the last
                    // one holds everything.
                    paintData.addAll(serverPaintData)
                }
                Observable.just(paintData)
            }
            .lastOrDefault(paintData)
    }

    companion object {
        const val TAG = "DocViewManager"
    }
}
