package com.dorroren.player

/** Orders group names by `Text.natural` over their [Text.sortKey] forms. */
internal val NameSortComparator = Comparator { a: String, b: String -> Text.natural.compare(Text.sortKey(a), Text.sortKey(b)) }
