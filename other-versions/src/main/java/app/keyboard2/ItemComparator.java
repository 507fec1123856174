/*
 * Orders kotlin Pair items by their Integer second value, ascending; compareValues puts a null
 * second value before any number.
 */
package app.keyboard2;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return kotlin.comparisons.ComparisonsKt.compareValues((Integer) ((kotlin.Pair) left).getSecond(), (Integer) ((kotlin.Pair) right).getSecond());
    }
}
