package com.dorroren.player

/** Shows a cached list once it arrives, but only for a single kind and only while nothing is loaded yet. */
internal class ActivateCacheCallback(private val kinds: List<String>, private val activity: BrowseActivity) : (ListData) -> Unit {
    override fun invoke(cached: ListData) {
        // Skipped when several kinds are shown or items are already loaded, so a cached list never
        // overwrites them.
        if (kinds.size == 1 && activity.all.isEmpty()) {
            activity.all = cached.items
            activity.rebuildCats(); activity.applyFilter()
        }
    }
}
