package com.dorroren.player

/** false sorts before true, so the "~" entry ends up last. */
internal val TildeLastKey = compareBy<Map.Entry<String, Int>> { it.key == "~" }
