package com.weldemex.v3.eslive.data

import com.weldemex.v3.eslive.entity.PaintData

/**
 * The strokes of one wall, by page, in drawing order.
 */
class PaintDataSet {

    var paintData: Map<Int, List<PaintData.Body>> = mapOf()

    fun getPaintDataList(page: Int): List<PaintData.Body>? {
        return paintData[page]
    }

    fun addPaintData(body: PaintData.Body) {
        paintData = paintData + (body.page to (paintData[body.page] ?: emptyList()) + body)
    }

    // removes the last stroke of the body's page
    fun undoLastPaintData(body: PaintData.Body) {
        val paintDataList = paintData[body.page] ?: return
        paintData = paintData + (body.page to paintDataList.dropLast(1))
    }

    // keeps only the page's strokes made after the clear
    fun clearPaintData(page: Int, timestamp: Long) {
        val paintDataList = paintData[page] ?: return
        paintData = paintData + (page to paintDataList.filter { it.time > timestamp })
    }
}
