/*
 * Pairs a season number with that season's episodes, both fixed once built.
 */
package com.dorroren.player

class Season(val n: Int, val episodes: List<Episode>)
