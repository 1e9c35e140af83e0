/*
 * Callback for a tap on a list item, given the view and its adapter position.
 */
package app.download;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
