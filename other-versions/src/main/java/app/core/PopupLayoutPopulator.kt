package app.core

import android.content.Context
import android.graphics.Paint
import android.widget.GridLayout
import android.widget.PopupWindow

/**
 * Fills the variant popup layout with the variant emojis of the picker's current item.
 *
 * @property context The context used for creating the variant views.
 * @property picker The EmojiViewHolder whose variants are shown.
 */
class PopupLayoutPopulator(private val context: Context, private val picker: EmojiViewHolder) :
    (PopupWindow, GridLayout) -> Unit {
    /**
     * Adds the variant emojis to the container view in the popup.
     *
     * @param popup The popup window to display variants.
     * @param container The parent container view of variant popup views.
     */
    override fun invoke(popup: PopupWindow, container: GridLayout) {
        container.inflate(context, popup, picker)
    }

    private enum class LayoutCase { NORMAL, LEFT_EMOTICON, RIGHT_EMOTICON }

    private fun GridLayout.inflate(context: Context, popup: PopupWindow, picker: EmojiViewHolder) {
        val emojiPerRow = 6
        val anchorViewMeasuredWidth = picker.anchorView.measuredWidth
        val anchorViewMeasuredHeight = picker.anchorView.measuredHeight
        picker.emojiViewItem.run {
            val clickListener = PickerClickListener(picker, 0, popup)
            val targetVariants = variants
            // Exactly 26 variants selects a template layout; whether the first variant is in
            // LEFT_EMOTICON_VARIANTS picks the left or right template.
            val layoutCase = if (targetVariants.size == 26) {
                if (VariantTemplates.LEFT_EMOTICON_VARIANTS.contains(targetVariants[0])) {
                    LayoutCase.LEFT_EMOTICON
                } else {
                    LayoutCase.RIGHT_EMOTICON
                }
            } else {
                LayoutCase.NORMAL
            }
            val gridTemplate =
                when (layoutCase) {
                    // Indices are shifted by one so that 0 can mean an empty cell, e.g. 6 variants
                    // give [1, 2, 3, 4, 5, 6].
                    LayoutCase.NORMAL -> arrayOf(targetVariants.indices.map { it + 1 }.toIntArray())
                    LayoutCase.LEFT_EMOTICON -> VariantTemplates.LEFT_EMOTICON_INDEX
                    LayoutCase.RIGHT_EMOTICON -> VariantTemplates.RIGHT_EMOTICON_INDEX
                }

            val columnCount = when (layoutCase) {
                // Normal layouts are at most 6 columns wide.
                LayoutCase.NORMAL -> Math.min(emojiPerRow, gridTemplate[0].size)
                LayoutCase.LEFT_EMOTICON,
                LayoutCase.RIGHT_EMOTICON -> gridTemplate[0].size
            }

            val rowCount = when (layoutCase) {
                LayoutCase.NORMAL -> {
                    // Rounds up, e.g. 8 variants in 6 columns give 1 + 1 = 2 rows.
                    val remainder = if (targetVariants.size % columnCount == 0) 0 else 1
                    targetVariants.size / columnCount + remainder
                }
                LayoutCase.LEFT_EMOTICON,
                LayoutCase.RIGHT_EMOTICON -> gridTemplate.size
            }

            // These counts are read by VariantPopupLongClickListener to size and place the popup.
            this@inflate.columnCount = columnCount
            this@inflate.rowCount = rowCount
            this@inflate.orientation = GridLayout.HORIZONTAL

            // Flattens the template rows in order. With HORIZONTAL orientation the grid fills row
            // by row, so list position equals grid position.
            gridTemplate.indices.fold(ArrayList<Int>()) { result, rowIndex ->
                result.apply {
                    addAll(gridTemplate[rowIndex].asIterable())
                }
            }.forEach {
                // Values from 1 to size show variant it - 1. A value of 0 is a blank EmojiView.
                // Any other value is a SkinToneCircleView coloured from SPACER_COLORS at it + 5.
                val gridCell = if (it in 1..targetVariants.size) {
                    EmojiView(context).apply {
                        // Variants inside the popup never draw the variant indicator.
                        willDrawVariantIndicator = false
                        emoji = targetVariants[it - 1]
                        setOnClickListener(clickListener)
                        if (it == 1) {
                            // Focus the first variant after the popup shows up
                            this@inflate.post { requestFocus() }
                        }
                    }
                } else if (it == 0) {
                    EmojiView(context)
                } else {
                    // Create empty variant as margin
                    SkinToneCircleView(context).apply {
                        val color = (VariantTemplates.SPACER_COLORS[it + 5] as Number).toInt()
                        paint = Paint().apply {
                            setColor(e0.d_2.a(context, color))
                            style = Paint.Style.FILL
                        }
                    }
                }

                addView(gridCell)
                // Sizes are set after addView, which gives the view its default layout params.
                // Each cell matches the anchor's size, as the popup position assumes.
                gridCell.layoutParams.width = anchorViewMeasuredWidth
                gridCell.layoutParams.height = anchorViewMeasuredHeight
            }
        }
    }
}
