/*
 * Sorts plan items by descending rank; any argument that is not an Item fails the cast.
 */
package com.brilenix.app;

import java.util.Comparator;

public final class BrilenixShortcutPlanRankComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T t1, T t2) {
        return Integer.compare(((BrilenixShortcutPlan.Item) t2).rank, ((BrilenixShortcutPlan.Item) t1).rank);
    }
}
