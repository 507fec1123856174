package app.core

import android.content.Context
import android.content.res.TypedArray

/**
 * Loader for the emoji list stored in a raw resource. Each line is split at commas and turned
 * into an EmojiViewItem.
 *
 * @property context context used to open the resource
 * @property typedArray An array of resourceIds
 * @property index Index of resourceId
 */
class EmojiListLoader(private val context: Context, private val typedArray: TypedArray, private val index: Int) :
    () -> List<EmojiViewItem> {
    /**
     * Each line is split at commas and filtered by d1.d_2.a. Lines left with no entries are
     * dropped, so EmojiViewItem never receives an empty list. useLines closes the reader.
     */
    override fun invoke(): List<EmojiViewItem> {
        // A missing resource id defaults to 0, and openRawResource(0) throws
        // Resources.NotFoundException.
        return typedArray.getResourceId(index, 0).let { emojiListRes ->
            context.resources.openRawResource(emojiListRes)
                .bufferedReader().useLines { lines ->
                    lines
                        .map { line ->
                            line.split(",").asSequence().filter {
                                d1.d_2.a(it)
                            }.toList()
                        }
                        .filter { it.isNotEmpty() }
                        .map { emojis -> EmojiViewItem(t7.l_2.A0(emojis) as String, t7.l_2.v0(emojis)) }
                        .toList()
                }
        }
    }
}
