/*
 * Names the live room's three view managers: DOC, CHAT and LIVE.
 */
package com.weldemex.v3.eslive

enum class ViewManagerType {
    DOC, CHAT, LIVE
}
