/*
 * Formats an EpgEntry as Epg.hm of its start, three spaces, then title.
 */
package com.dorroren.player

internal val PvInfoLine = { e: EpgEntry -> "${Epg.hm(e.start)}   ${e.title}" }
