/*
 * Draws an arc-shaped progress indicator over a RelativeLayout by adding a rotated, tinted
 * ProgressBar centred in it.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.obvotec.agylia.agylia.LayoutIds

class ProgressOverlay(private val parentLayout: RelativeLayout) {
    /**
     * Inflated with attach set to false so it gets RelativeLayout params without being added yet.
     * The rotation sets where the arc begins and progress sets its length; for example, 90 to 270
     * gives a rotation of 90 and a progress of 180.
     */
    private fun createProgressBar(context: Context, color: Int, start_angle: Int, end_angle: Int ): ProgressBar{
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val progressBar: ProgressBar = inflater.inflate(LayoutIds.progressBar, parentLayout, false) as ProgressBar
        progressBar.rotation = start_angle.toFloat()
        progressBar.progress = end_angle-start_angle
        progressBar.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        val layoutParams = progressBar.layoutParams as RelativeLayout.LayoutParams
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        progressBar.layoutParams = layoutParams
        return progressBar
    }
    /**
     * Each call adds one more bar, and nothing here removes earlier ones.
     */
    fun showProgress(context: Context, color: Int, start_angle: Int, end_angle: Int){
        val progressBar: ProgressBar = createProgressBar(context, color, start_angle, end_angle)
        parentLayout.addView(progressBar)
    }
}
