package home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItem
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeItemRow

/**
 * The home screens' state, one per home activity: the tiles of the configuration's first tile set
 * and the home rows built from its items. A tile's entries are those of the row with its title.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val app: AgyliaApplication
        get() = getApplication()

    private val homeRows = MutableLiveData<MutableList<HomeItemRow>>()
    private var tiles: List<HomeTile> = emptyList()

    init {
        // Tiles are read once at creation. A later configuration needs refresh().
        refresh()
    }

    /** Reads the tiles again from the stored configuration. */
    fun refresh() {
        // Only the first tile set is used, and null tiles are dropped. Any missing level gives an
        // empty list.
        tiles = app.loadConfig()?.tiles?.firstOrNull()?.tiles?.filterNotNull() ?: emptyList()
    }

    fun getTiles(): List<HomeTile> = tiles

    /** The tiles as the home shows them: without those that have no entries when the configuration says so. */
    fun getDisplayTiles(): List<HomeTile> =
        if (app.loadConfig()?.showEmptyTiles == false) tiles.filter { getTileEntries(it).isNotEmpty() } else tiles

    /**
     * Matches by title on every call. This rebuilds the row and may query the catalogue. A tile
     * with no matching row has no entries.
     */
    fun getTileEntries(tile: HomeTile): List<HomeItemEntry> = findRow(tile.title)?.entries ?: emptyList()

    fun getHomeRows(): LiveData<MutableList<HomeItemRow>> = homeRows

    fun loadHomeRows() {
        // Without a configuration, observers still get a value: an empty list.
        homeRows.value = app.loadConfig()?.items?.map { buildRow(it) }?.toMutableList() ?: ArrayList()
    }

    /** The home row of the configuration item with this title, or null. */
    fun findRow(name: String?): HomeItemRow? =
        app.loadConfig()?.items?.firstOrNull { it.title == name }?.let { buildRow(it) }

    // "static" rows list the item's own entries, "catalogue" and "dynamic" ones the catalogue
    // items their path and filter name
    private fun buildRow(item: HomeItem): HomeItemRow {
        val row = HomeItemRow()
        row.title = item.title
        row.style = item.style
        row.sortOptions.addAll(item.sortOptions)
        // A source other than these three leaves the row without entries. "dynamic" passes the
        // item's path as the filter.
        when (item.source) {
            "static" -> item.entries?.let { row.entries.addAll(it) }
            "catalogue" -> app.catalogueService.findItems(item.path, item.filter).forEach { row.entries.add(it.toHomeItemEntry()) }
            "dynamic" -> app.catalogueService.findItems("dynamic", item.path).forEach { row.entries.add(it.toHomeItemEntry()) }
        }
        return row
    }
}
