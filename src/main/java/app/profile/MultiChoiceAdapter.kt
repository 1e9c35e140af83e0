package app.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Check list of a multi-choice field's options. selectedMap holds each checked option's text with
 * its index in values; checking or unchecking a row adds or removes it.
 */
class MultiChoiceAdapter(val selectedMap: LinkedHashMap<String, Int>, private val values: Array<String>)
    : RecyclerView.Adapter<MultiChoiceAdapter.ChoiceViewHolder>() {

    class ChoiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val choice: CheckedTextView = view.findViewById(android.R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false)
        return ChoiceViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChoiceViewHolder, position: Int) {
        val value = values[position]
        holder.choice.text = value
        // Options are keyed by their text, so two options with the same text are checked together.
        holder.choice.isChecked = selectedMap.containsKey(value)
        holder.itemView.setOnClickListener {
            // remove returns null only for an unchecked option, which is then checked, so one tap
            // toggles.
            if (selectedMap.remove(value) == null) {
                // The index is the row's position, which equals its index in values because the
                // adapter never changes them.
                selectedMap[value] = holder.bindingAdapterPosition
            }
            holder.choice.isChecked = selectedMap.containsKey(value)
        }
    }

    override fun getItemCount() = values.size
}
