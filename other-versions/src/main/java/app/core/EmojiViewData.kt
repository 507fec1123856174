/*
 * Holds one emoji string with a sticky-update flag and a data index; equals, hashCode and toString
 * all cover exactly these three fields.
 */
package app.core

class EmojiViewData(
    var emoji: String,
    val updateToSticky: Boolean = true,
    val dataIndex: Int = 0,
) : ItemViewData(3) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EmojiViewData) return false
        if (emoji != other.emoji) return false
        if (updateToSticky != other.updateToSticky) return false
        return dataIndex == other.dataIndex
    }

    /**
     * Because emoji is a var, reassigning it after the object is placed in a hash set or map
     * changes hashCode and breaks lookup of that entry.
     */
    override fun hashCode(): Int {
        var result = emoji.hashCode()
        result = 31 * result + (if (updateToSticky) 1 else 0)
        result = 31 * result + dataIndex.hashCode()
        return result
    }

    override fun toString(): String {
        return "EmojiViewData(emoji=$emoji, updateToSticky=$updateToSticky, dataIndex=$dataIndex)"
    }
}
