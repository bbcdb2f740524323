package com.weldemex.v3.eslive.entity

/**
 * A wall of the room: the blackboard (act "bb") or an open document (act "doc", no is its media
 * id). Positions are fractions of the page image's height; delta is the fraction of the page
 * height the teacher's view shows.
 */
data class Wall(
    var act: String = "",
    var no: String = "",
    var page: Int = 0,
    var pageTopPos: Float = 0f,
    var pageBottomPos: Float = 0f,
    var delta: Float = 0f,
    var playData: PlayData = PlayData()
) {

    /**
     * Where the document's page images are: http://domain/keyPrefix + images[page].
     */
    data class PlayData(
        var domain: String = "",
        var keyPrefix: String = "",
        var images: List<String> = emptyList()
    )
}
