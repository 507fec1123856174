package app.keyboard2;

import java.util.Comparator;

/**
 * Orders pairs by their second component. Each must hold an Integer or the cast throws.
 */
public final class ItemComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return util.Comparisons.compareValues((Integer) ((tuples.ValuePair) obj).second, (Integer) ((tuples.ValuePair) obj2).second);
    }
}
