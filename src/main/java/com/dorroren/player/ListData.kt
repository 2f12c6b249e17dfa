package com.dorroren.player

/** Parsed items and categories with the time they were loaded. */
class ListData(
    val items: List<Item>,
    val categories: List<String>,
    val at: Long = System.currentTimeMillis()
)
