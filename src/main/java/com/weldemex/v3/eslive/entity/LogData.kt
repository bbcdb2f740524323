/*
 * Holds one log entry: its time, level, tag and optional JSON content. toJsonObject serializes the
 * entry with Gson, which leaves out a null content by default.
 */
package com.weldemex.v3.eslive.entity

import com.google.gson.Gson
import com.google.gson.JsonObject

data class LogData(
    val time: Long,
    val level: String,
    val logTag: String,
    val content: JsonObject? = null
) {
    fun toJsonObject(): JsonObject = Gson().toJsonTree(this).asJsonObject
}
