package com.dorroren.player

/** Descriptive details of a VOD item. */
class VodInfo(val plot: String, val cast: String, val director: String, val genre: String,
              val year: String, val duration: String, val rating: Double,
              val backdrop: String, val cover: String, val trailer: String, val country: String)
