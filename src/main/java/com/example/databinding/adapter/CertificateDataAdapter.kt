/*
 * Lists certificates as rows showing each one's name and, on a tap, starts PDFRenderActivity with
 * the signed-in user's id under "UID" and the certificate's ref under "CERTID". The hosting screen
 * calls addContext once, before any row can be tapped, and calls setCertificates whenever the list
 * changes, which replaces the whole list and redraws every row.
 */
package com.example.databinding.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Certification.Certificate
import com.obvotec.agylia.agylia.PDFRenderActivity
import com.obvotec.agylia.agylia.R

/** The learner's certificates by name; a tap opens that certificate in PDFRenderActivity. */
class CertificateDataAdapter : RecyclerView.Adapter<CertificateDataAdapter.CertificateHolder>() {

    /**
     * Read only inside a row's click handler, so a tap before addContext has been called throws.
     */
    private var activity: BaseActivity? = null
    private val certificates = ArrayList<Certificate>()

    class CertificateHolder(view: View) : RecyclerView.ViewHolder(view)

    fun addContext(activity: BaseActivity) {
        this.activity = activity
    }

    /**
     * Copies the given elements into this adapter's own list, so later changes to the caller's
     * list show only once it is passed in again.
     */
    fun setCertificates(list: List<Certificate>) {
        certificates.clear()
        certificates.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = certificates.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CertificateHolder =
        CertificateHolder(LayoutInflater.from(parent.context).inflate(R.layout.certificate_item, parent, false))

    override fun onBindViewHolder(holder: CertificateHolder, position: Int) {
        val certificate = certificates[position]
        holder.itemView.findViewById<TextView>(R.id.title_text).text = certificate.name
        holder.itemView.setOnClickListener {
            val host = activity!!
            val intent = Intent(host, PDFRenderActivity::class.java)
            intent.putExtra("UID", host.agyliaApplication.userProfileService.userUID)
            intent.putExtra("CERTID", certificate.ref)
            host.startActivity(intent)
        }
    }
}
