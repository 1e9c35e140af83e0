/*
 * Lists the strings passed under the VALUES argument through a multi-choice adapter in a vertical
 * list. onCreate reads the array and onViewCreated attaches the adapter and layout manager.
 * Without the array the list gets no adapter and adaptor stays unset.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import app.profile.MultiChoiceAdapter

class MultiSelectDialogFragment : Fragment() {

    /**
     * Set only when values is present; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adaptor : MultiChoiceAdapter
    private var valuesList: RecyclerView? = null
    private var values: Array<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            values = arguments?.getStringArray("VALUES")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.fragment_multi_select_dialog, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        valuesList = view.findViewById(ResourceIds.values_list)

        if (values != null) {
            // Each new view gets a fresh empty LinkedHashMap as the adapter's first argument,
            // together with the choice array.
            adaptor = MultiChoiceAdapter(LinkedHashMap(), values!!)
            valuesList!!.adapter = adaptor
            val layoutManager = LinearLayoutManager(context)
            valuesList!!.layoutManager = layoutManager
        }
    }
}
