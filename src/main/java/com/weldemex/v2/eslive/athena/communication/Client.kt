/*
 * Operations of a live-room connection: connecting, login and logout, and sending events or chat.
 */
package com.weldemex.v2.eslive.athena.communication

import com.weldemex.v3.eslive.event.Event

interface Client {
    fun connect()
    fun disconnect()
    fun login(event: Event)
    fun logout(event: Event)
    fun send(event: Event)
    fun sendChat(event: Event)
    fun close()
}
