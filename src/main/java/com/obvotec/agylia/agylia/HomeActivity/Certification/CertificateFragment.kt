/*
 * Shows the user's certificates in a vertical, divided RecyclerView filled from a fragment-scoped
 * view model. When the view is created it builds the adapter, subscribes to the view model's
 * certification result for the lifetime of the view, wires the back button and configures the
 * list. Only then does it ask the view model to load, so the observer is registered before the
 * load is requested.
 */
package com.obvotec.agylia.agylia.HomeActivity.Certification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.example.databinding.adapter.CertificateDataAdapter
import certificates.CertificateViewModel

class CertificateFragment : Fragment() {

    /**
     * The viewModels() delegate scopes the instance to this fragment, so it outlives configuration
     * changes but not the fragment itself.
     */
    private val viewModel : CertificateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(LayoutIds.fragment_certificate, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = CertificateDataAdapter()
        // The host activity must be a BaseActivity, or this cast throws a ClassCastException.
        adapter.addContext(activity as BaseActivity)

        // Each emission replaces the adapter's whole list, read again from the LiveData's current
        // value rather than from the state parameter; a null value or a null certificates list
        // throws a NullPointerException here.
        viewModel.getCertificationResult().observe(viewLifecycleOwner) {state ->
            adapter.setCertificates(viewModel.getCertificationResult().value?.certificates!!)
        }

        // The back button hands off to the activity's own back handling.
        requireView().findViewById<TextView>(ResourceIds.back_button).setOnClickListener {
            activity?.onBackPressed()
        }


        // If the layout has no view with this id, the whole list setup is skipped.
        view.findViewById<RecyclerView>(ResourceIds.certificates_list)?.apply {
            layoutManager = LinearLayoutManager(activity)
            setHasFixedSize(true)
            // The explicit receiver is needed because the unqualified name resolves to the local
            // adapter, which takes precedence over the RecyclerView's own property.
            this.adapter = adapter
            addItemDecoration(
                DividerItemDecoration(
                    requireContext(),
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        viewModel.loadCertificates()
    }

}
