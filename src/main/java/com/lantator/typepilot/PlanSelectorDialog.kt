/*
 * Lists three plans by their enum names, such as STARTER, in a dialog over the dashboard. Every
 * choice ends in the same short toast, and Cancel, which has no listener, only dismisses the
 * dialog.
 */
package com.lantator.typepilot

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.lantator.typepilot.network.PlanType

class PlanSelectorDialog(private val activity: DashboardActivity) {

    fun show() {
        // Only the paid plans are offered; picking one makes no purchase.
        val plans = arrayOf(PlanType.STARTER, PlanType.PRO, PlanType.PRO_MAX).map { it.name }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle("Choose a Plan")
            .setItems(plans) { _, _ ->
                Toast.makeText(activity, "Upgrade feature coming soon!", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
