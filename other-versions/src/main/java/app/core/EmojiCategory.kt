package app.core

/**
 * Represents an EmojiDataCategory which contains a list of Emojis. Each category have a header Icon
 *
 * @property headerIconId Header icon of the emoji category. It is `resourceId`.
 * @property categoryName The category name of the emoji category. It should be accessible name.
 * @property emojiDataList List of emojiList available in category
 */
class EmojiCategory(
    val categoryName: String,
    val headerIconId: Int,
    val emojiDataList: List<EmojiViewData>,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EmojiCategory) return false
        if (headerIconId != other.headerIconId) return false
        if (categoryName != other.categoryName) return false
        // Lists are compared element by element with EmojiViewData.equals, so two categories are
        // equal only if their entries match in order.
        if (emojiDataList != other.emojiDataList) return false
        return true
    }

    /**
     * Uses the same three fields as equals, so equal categories always hash alike.
     */
    override fun hashCode(): Int {
        var result = headerIconId.hashCode()
        result = 31 * result + categoryName.hashCode()
        result = 31 * result + emojiDataList.hashCode()
        return result
    }

    override fun toString(): String {
        return "EmojiDataCategory(headerIconId=$headerIconId, categoryName=$categoryName, emojiDataList=$emojiDataList)"
    }
}
