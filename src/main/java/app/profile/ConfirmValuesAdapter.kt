package app.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.LoginFlow.Register.ConfirmRegisterFragment

/**
 * The values entered on the register form, for review before they are sent: each row shows the
 * field's name (fields maps a value's key to it) and the value; the password is not listed.
 */
class ConfirmValuesAdapter(private val fragment: ConfirmRegisterFragment, private val fields: LinkedHashMap<String, String>, values: LinkedHashMap<String, String>)
    : RecyclerView.Adapter<ConfirmValuesAdapter.ValueViewHolder>() {

    // Multi-choice values arrive as lists, so entries are read untyped.
    private val entries = (values as Map<String, Any?>).entries.filter { it.key != "Password" }

    class ValueViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        val value: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ValueViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        return ValueViewHolder(view)
    }

    override fun onBindViewHolder(holder: ValueViewHolder, position: Int) {
        val entry = entries[position]
        // A key the fields map does not name is shown as the key itself.
        holder.name.text = fields[entry.key] ?: entry.key
        val value = entry.value
        // A list shows joined, so ["A","B"] becomes "A, B". A null value shows as an empty line.
        holder.value.text = if (value is List<*>) value.joinToString(", ") else value?.toString() ?: ""
    }

    /**
     * The count is fixed at construction and excludes only the exact key "Password".
     */
    override fun getItemCount() = entries.size
}
