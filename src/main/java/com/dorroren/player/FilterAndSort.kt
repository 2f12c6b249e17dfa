package com.dorroren.player

/** The filter → search → sort pipeline behind [BrowseActivity.applyFilter].
 *
 *  Unless [flat], [src] is narrowed to the country [ctry] and the category [c] (each only when non-empty),
 *  then [words] keeps items whose [Item.search] contains every word, then [sort] orders what's left —
 *  "az" by [Item.sk] in [Text.natural] order, "group" by group then source order, "year" year-descending
 *  then name, "added" newest-first then source order, "rating" by rating descending then name, "num" by
 *  source order. [src] itself is never reordered. */
fun filterAndSort(src: List<Item>, flat: Boolean, ctry: String, c: String, words: List<String>, sort: String): List<Item> {
    var list = src
    if (!flat) {
        // The country filter compares the group's Geo key, while the category filter needs an
        // exact group name.
        if (ctry.isNotEmpty()) list = list.filter { Geo.key(it.group) == ctry }
        if (c.isNotEmpty()) list = list.filter { it.group == c }
    }
    if (words.isNotEmpty()) list = list.filter {
        var m = true
        // An item is kept only if it contains every word.
        for (w in words) if (!it.search.contains(w)) { m = false; break }
        m
    }
    // Any other sort value returns the filtered list in source order.
    return when (sort) {
        "az" -> list.sortedWith(Comparator { a, b -> Text.natural.compare(a.sk, b.sk) })
        "group" -> list.sortedWith(Comparator { a, b -> val g = Text.natural.compare(a.gk, b.gk); if (g != 0) g else a.order.compareTo(b.order) })
        "year" -> list.sortedWith(Comparator { a, b -> val y = (b.year.toIntOrNull() ?: 0).compareTo(a.year.toIntOrNull() ?: 0); if (y != 0) y else Text.natural.compare(a.sk, b.sk) })
        "added" -> list.sortedWith(Comparator { a, b -> val d = b.added.compareTo(a.added); if (d != 0) d else a.order.compareTo(b.order) })
        "rating" -> list.sortedWith(Comparator { a, b -> val d = b.rating.compareTo(a.rating); if (d != 0) d else Text.natural.compare(a.sk, b.sk) })
        "num" -> list.sortedBy { it.order }
        else -> list
    }
}
