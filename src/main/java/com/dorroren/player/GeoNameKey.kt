package com.dorroren.player

// Orders country entries by their display name.
internal val GeoNameKey = compareBy<Map.Entry<String, Int>> { Geo.name(it.key) }
