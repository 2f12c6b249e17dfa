/*
 * Holds one series episode, with its playback url and an optional image and plot.
 */
package com.dorroren.player

class Episode(val id: String, val season: Int, val num: Int, val title: String,
  val duration: String, val url: String, val img: String = "", val plot: String = "")
