/*
 * Binds one two-line platform list row per profile field, in the order of the list given. The
 * label passes through the activity's translate, and the value is looked up in the user's profile
 * map under the field's key.
 */
package login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField

/**
 * The profile screen's read-only list: each profile field's label with the user's value for it.
 */
class ProfileFieldAdapter(private val activity: BaseActivity, private val profile: UserProfile, private val fields: ArrayList<ProfileField>)
    : RecyclerView.Adapter<ProfileFieldAdapter.FieldViewHolder>() {

    class FieldViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(android.R.id.text1)
        val value: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FieldViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        return FieldViewHolder(view)
    }

    override fun onBindViewHolder(holder: FieldViewHolder, position: Int) {
        val field = fields[position]
        holder.label.text = activity.translate(field.label)
        val value = profile.profile[field.key]
        // A list value shows as its items joined by commas, so [a, b] becomes "a, b". Any other
        // value shows through toString, and a missing key shows as blank.
        holder.value.text = if (value is List<*>) value.joinToString(", ") else value?.toString() ?: ""
    }

    override fun getItemCount() = fields.size
}
