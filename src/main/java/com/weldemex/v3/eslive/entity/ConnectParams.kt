/*
 * Carries what a client needs to connect: its id, a URL for log reports, and an Im block with the
 * server, port, connect id, auth token and two topics.
 */
package com.weldemex.v3.eslive.entity

data class ConnectParams(
    val clientId: String,
    val logReportUrl: String,
    val im: Im
) {
    data class Im(
        val server: String,
        val port: Int,
        val connectId: String,
        val authToken: String,
        val chatTopic: String,
        val signalTopic: String
    )
}
