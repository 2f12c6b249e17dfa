/*
 * Describes one playback source as a mutable data class; kind defaults to "xtream", hls to false,
 * and the other fields to empty strings.
 */
package com.dorroren.player

data class Source(
    var id: String = "",
    var kind: String = "xtream",
    var name: String = "",
    var server: String = "",
    var username: String = "",
    var password: String = "",
    var url: String = "",
    var hls: Boolean = false,
    var ua: String = "",
    var info: String = ""
)
