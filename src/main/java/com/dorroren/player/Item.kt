package com.dorroren.player

/** A normalized catalogue entry. */
class Item(
    val sid: String,
    val kind: String,
    val id: String,
    val name: String,
    val group: String,
    val logo: String,
    val url: String,
    val num: Int = 0,
    val order: Int = 0,
    val rating: Double = 0.0,
    val added: Long = 0,
    val year: String = "",
    val plot: String = "",
    val epg: String = ""
) {
    /** precomputed display-grade sort keys (see Text.sortKey) */
    val sk: String = Text.sortKey(name)
    /**
     * Computed once; name and group are vals, so these keys never go stale.
     */
    val gk: String = Text.sortKey(group)
    /** precomputed search haystack */
    val search: String = Text.fold("$name $group")

    /**
     * Joins sid, kind and id so equal ids under another kind or sid stay distinct.
     */
    val key: String get() = "$sid:$kind:$id"
}
