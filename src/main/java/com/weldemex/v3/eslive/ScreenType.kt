/*
 * String names for what a screen shows: blackboard, camera, document or share.
 */
package com.weldemex.v3.eslive

object ScreenType {
    const val BLACKBOARD = "blackboard"
    const val CAMERA = "camera"
    const val DOCUMENT = "document"
    const val SHARE = "share"
}
