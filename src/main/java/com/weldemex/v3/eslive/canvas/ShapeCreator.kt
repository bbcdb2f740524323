package com.weldemex.v3.eslive.canvas

/**
 * Maps a stroke's shapeType to the shape that draws it on a board of the given size.
 */
object ShapeCreator {

    private const val ERASER = 0
    private const val LINE = 1
    private const val RECT = 2
    private const val CIRCLE = 3
    private const val TEXT = 4

    // IMAGE (5), undo (8) and unknown types have no shape
    fun create(shapeType: Int, width: Int, height: Int): Shape? {
        return when (shapeType) {
            ERASER -> EraserShape(width, height)
            LINE -> LineShape(width, height)
            RECT -> RectShape(width, height)
            CIRCLE -> CircleShape(width, height)
            TEXT -> TextShape(width, height)
            else -> null
        }
    }
}
