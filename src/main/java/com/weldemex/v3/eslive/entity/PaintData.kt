package com.weldemex.v3.eslive.entity

import com.weldemex.eslive.athena.util.GsonUtil
import com.weldemex.v3.eslive.event.Event

/**
 * One paint event of a wall (wall.draw or wall.clear): the event's op as type, its timestamp as
 * time and its data as body.
 */
data class PaintData(
    var type: String = "",
    var time: Long = 0L,
    var body: Body = Body()
) {

    /**
     * One stroke, as a wall.draw event carries it. Points are fractions of the board's width and
     * height. shapeType picks the shape in ShapeCreator; 8 undoes the page's last stroke.
     */
    data class Body(
        var shapeType: Int = 0,
        var page: Int = 0,
        // fraction of the board's shorter side (the height for the blackboard)
        var thick: Float = 0f,
        // the media id of the document; empty for the blackboard
        var no: String = "",
        // "#RRGGBB" or "#AARRGGBB"
        var color: String? = null,
        var points: List<Point>? = null,
        // the text of a text stroke
        var externs: String? = null,
        var time: Long = 0L
    )

    data class Point(var x: Float = 0f, var y: Float = 0f)

    companion object {
        @JvmStatic
        fun fromPaintEvent(event: Event): PaintData {
            return PaintData(
                event.op,
                event.timestamp,
                GsonUtil.parseJson(event.data.toString(), Body::class.java)
            )
        }
    }
}
