/*
 * Two modes for what the live view shows: documents or video.
 */
package com.weldemex.v3.eslive

enum class DisplayMode {
    DOC_MODE, VIDEO_MODE
}
