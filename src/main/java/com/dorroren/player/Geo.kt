/*
 * Splits a group title into a known country code and the rest of the title, caching the result for
 * each title string. key() and name() build on split() to give a grouping key and a display name,
 * with "~" standing for titles that have no recognised code.
 */
package com.dorroren.player

import java.util.HashMap

// Country grouping: derive a country from a group-title prefix like "DE | Sky", "US: ..", "UK - ...", "NL / ..".
object Geo {
    /**
     * This map is both the set of accepted codes and their display names; a code missing from it
     * counts as no country.
     */
    private val names = mapOf(
        "AR" to "Arabic","AL" to "Albania","AT" to "Austria","AU" to "Australia","BE" to "Belgium","BG" to "Bulgaria",
        "BR" to "Brazil","CA" to "Canada","CH" to "Switzerland","CY" to "Cyprus","CZ" to "Czechia","DE" to "Germany",
        "DK" to "Denmark","EG" to "Egypt","ES" to "Spain","FI" to "Finland","FR" to "France","GR" to "Greece","HR" to "Croatia","HU" to "Hungary",
        "IE" to "Ireland","IL" to "Israel","IN" to "India","IR" to "Iran","IT" to "Italy","LU" to "Luxembourg",
        "MK" to "North Macedonia","MT" to "Malta","MX" to "Mexico","NL" to "Netherlands","NO" to "Norway","PK" to "Pakistan",
        "PL" to "Poland","PT" to "Portugal","RO" to "Romania","RS" to "Serbia","RU" to "Russia","SA" to "Saudi Arabia",
        "SE" to "Sweden","SI" to "Slovenia","SK" to "Slovakia","TR" to "Turkey","UA" to "Ukraine","UK" to "United Kingdom",
        "US" to "USA","XK" to "Kosovo","BA" to "Bosnia","ME" to "Montenegro","LT" to "Lithuania","LV" to "Latvia",
        "EE" to "Estonia","IS" to "Iceland","MA" to "Morocco","DZ" to "Algeria","TN" to "Tunisia","AF" to "Afghanistan",
        "CN" to "China","JP" to "Japan","KR" to "Korea","TH" to "Thailand","ZA" to "South Africa","NZ" to "New Zealand")

    /**
     * Matches two letters, then one separator (pipe, colon, hyphen, en or em dash, or slash) with
     * optional spaces around it, then the rest; for example, "de | Sky" yields "de" and "Sky".
     */
    private val rx = Regex("^\\s*([A-Za-z]{2})\\s*(?:\\||:|-|–|—|/)\\s*(.+)$")
    /**
     * Holds one entry for each distinct group string ever passed in.
     */
    private val cache = HashMap<String, Pair<String, String>>()

    @Synchronized
    fun split(group: String): Pair<String, String> = cache.getOrPut(group) {
        val m = rx.find(group) ?: return@getOrPut Pair("", group)
        var cc = m.groupValues[1].uppercase()
        // GB is folded into UK, since only UK appears in names.
        if (cc == "GB") cc = "UK"
        // An unlisted code such as "XY: News" gives no country and keeps the whole title
        // unchanged.
        if (cc !in names) Pair("", group) else Pair(cc, m.groupValues[2].trim())
    }

    fun key(group: String): String = split(group).first.ifEmpty { "~" }   // "~" = Other
    /**
     * A key that is not in names is shown as the key itself.
     */
    fun name(key: String): String = if (key == "~" || key.isEmpty()) "Other" else (names[key] ?: key)
}
