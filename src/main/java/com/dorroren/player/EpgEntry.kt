/*
 * Holds one guide programme, with start and end in epoch seconds.
 */
package com.dorroren.player

class EpgEntry(val start: Long, val end: Long, val title: String, val desc: String)
