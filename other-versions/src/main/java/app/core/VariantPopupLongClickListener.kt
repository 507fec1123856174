/*
 * On long press, builds the variant popup: it inflates the GridLayout, lets PopupLayoutPopulator
 * fill it and set its column and row counts, then uses those counts to centre the popup
 * horizontally on the anchor view and place it just above. Returning true consumes the long click.
 */
package app.core

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.PopupWindow

import com.lantator.typepilot.R

import kotlin.math.roundToInt

class VariantPopupLongClickListener(val context: Context, val picker: EmojiViewHolder
) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        val populator = PopupLayoutPopulator(context, picker)
        val container = picker.layoutInflater.inflate(R.layout.variant_popup, null, false)
            .findViewById<GridLayout>(R.id.variant_popup)
        val popup = PopupWindow(
            container,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false
        )
        // This must run before positioning, because x and y read the columnCount and rowCount that
        // the populator sets.
        populator(popup, container)

        val location = IntArray(2)
        val anchorView = picker.anchorView
        anchorView.getLocationInWindow(location)
        // Example: an anchor at x 100 with width 40 and 6 columns gives 100 + 20 - 120 = 0.
        val x = location[0] + anchorView.width / 2f - anchorView.width * container.columnCount / 2f
        val containerHeight = anchorView.height * container.rowCount +
                container.paddingTop + container.paddingBottom
        // The popup's bottom lands on the anchor's top: its height is rows times anchor height
        // plus the vertical padding.
        val y = location[1] - containerHeight

        popup.setBackgroundDrawable(context.getDrawable(R.drawable.popup_view_rounded_background))
        popup.isOutsideTouchable = true
        popup.isTouchable = true
        popup.animationStyle = R.style.VariantPopupAnimation

        anchorView.context.resources.getDimensionPixelSize(
            R.dimen.emoji_picker_popup_view_elevation
        ).toFloat().let { popup.elevation = it }

        popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x.roundToInt(), y)
        return true
    }
}
