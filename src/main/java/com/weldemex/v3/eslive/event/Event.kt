/*
 * Models a signal event and converts it to and from a pipe-delimited string. toString writes two
 * fixed header fields, then sender, timestamp, sync time, op and the JSON data. fromString reads
 * them back by walking the separators in order. Timestamp and sender defaults come from
 * LiveDataManager when the event is built. Parsing does not throw on missing separators or bad
 * numbers; it stops early and keeps the values set so far.
 */
package com.weldemex.v3.eslive.event

import android.util.Log
import com.weldemex.v3.eslive.LiveDataManager
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

// Signal event, serialized as "3|0|senderId|timestamp|syncTime|op|data"
data class Event(
    var timestamp: Long = LiveDataManager.currentTimeBasedOnServerTime,
    var syncTime: Long = 0,
    var op: String,
    var senderId: String = LiveDataManager.connectParams.clientId,
    var data: JsonElement = JsonObject()
) {

    override fun toString(): String {
        return "3|0|$senderId|$timestamp|$syncTime|$op|$data"
    }

    companion object {
        @JvmStatic
        fun fromString(message: String): Event {
            // Starts from an empty op and the constructor defaults, so a message cut short returns
            // only the fields reached before the missing separator.
            val ret = Event(op = "")
            // skip the two leading header fields
            val sep = message.indexOf(MESSAGE_SEPARATOR, message.indexOf(MESSAGE_SEPARATOR) + 1)
            // sep is the second separator; for "3|0|a|5|..." it is the pipe after 0, so the sender
            // starts at sep + 1.
            if (sep < 0) return ret
            val sep2 = message.indexOf(MESSAGE_SEPARATOR, sep + 1)
            if (sep2 < 0) return ret
            ret.senderId = message.substring(sep + 1, sep2)
            val sep3 = message.indexOf(MESSAGE_SEPARATOR, sep2 + 1)
            if (sep3 < 0) return ret
            try {
                ret.timestamp = message.substring(sep2 + 1, sep3).toLong()
            } catch (e: NumberFormatException) {
                // A non-numeric timestamp becomes 0 rather than keeping the server-time default.
                ret.timestamp = 0
            }
            val sep4 = message.indexOf(MESSAGE_SEPARATOR, sep3 + 1)
            if (sep4 < 0) return ret
            try {
                ret.syncTime = message.substring(sep3 + 1, sep4).toLong()
            } catch (e: NumberFormatException) {
                ret.syncTime = 0
            }
            val sep5 = message.indexOf(MESSAGE_SEPARATOR, sep4 + 1)
            if (sep5 < 0) return ret
            ret.op = message.substring(sep4 + 1, sep5)
            try {
                // Data is everything after the fifth separator, so pipes inside the JSON stay part
                // of it.
                ret.data = JsonParser().parse(message.substring(sep5 + 1))
            } catch (e: JsonSyntaxException) {
                Log.d(TAG, "parse json error")
                ret.data = JsonObject()
            }
            return ret
        }

        const val TAG = "Event"
        const val MESSAGE_SEPARATOR = "|"
    }
}
