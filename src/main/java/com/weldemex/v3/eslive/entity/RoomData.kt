/*
 * Client is who this user is. State holds both screens, the two walls (either may be null), the
 * status text, the room-wide mute flag and the stream as raw JSON.
 */
package com.weldemex.v3.eslive.entity

import com.google.gson.JsonObject

/**
 * The room as user.loginSuccess reports it.
 */
data class RoomData(val client: Client, val state: State) {
    data class Client(val id: String, val name: String, val currentRole: String)

    data class State(
        var primaryScreen: String,
        var secondaryScreen: String,
        val blackboard: Wall?,
        val document: Wall?,
        val status: String,
        val mute: Boolean,
        val stream: JsonObject?
    )
}
