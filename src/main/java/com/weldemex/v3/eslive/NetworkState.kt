/*
 * Connection state held in LiveDataManager; restore resets it to DISCONNECTED.
 */
package com.weldemex.v3.eslive

enum class NetworkState { CONNECTED, DISCONNECTED }
