/*
 * Holds a series' descriptive metadata and its seasons; cast, director, rating, backdrop and
 * trailer are optional.
 */
package com.dorroren.player

class SeriesInfo(
    val plot: String,
    val cover: String,
    val genre: String,
    val year: String,
    val seasons: List<Season>,
    val cast: String = "",
    val director: String = "",
    val rating: Double = 0.0,
    val backdrop: String = "",
    val trailer: String = ""
)
