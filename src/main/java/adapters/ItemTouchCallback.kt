/*
 * ItemTouchHelper asks this callback which gestures a storage row allows. Only horizontal swipes
 * are enabled, and a finished swipe passes the row to ItemAdapter.deleteItem, which calls the same
 * delete listener as the row's button.
 */
package adapters

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swiping a row of the storage list left or right deletes its item.
 */
class ItemTouchCallback(private val adapter: ItemAdapter?) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Drag flags of 0 turn reordering off, and the swipe flags allow both directions.
        return makeMovementFlags(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter?.deleteItem(viewHolder)
    }
}
