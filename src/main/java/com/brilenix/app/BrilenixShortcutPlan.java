/*
 * Decides which conversation shortcuts to remove: every shortcut from another account and, under a
 * positive cap, enough of the highest-ranked same-account shortcuts to leave room for the active
 * conversation.
 */
package com.brilenix.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class BrilenixShortcutPlan {
    /**
     * One existing shortcut, with its id, whether it belongs to the current account, and its rank.
     */
    public static final class Item {
        public final String id;
        public final boolean sameAccount;
        public final int rank;

        public Item(int rank, String id, boolean sameAccount) {
            this.id = id;
            this.sameAccount = sameAccount;
            this.rank = rank;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Item)) {
                return false;
            }
            Item item = (Item) o;
            if (!Objects.equals(id, item.id)) {
                return false;
            }
            if (sameAccount != item.sameAccount) {
                return false;
            }
            return rank == item.rank;
        }

        @Override
        public final int hashCode() {
            int result = id.hashCode() * 31;
            result = (Boolean.hashCode(sameAccount) + result) * 31;
            return Integer.hashCode(rank) + result;
        }

        @Override
        public final String toString() {
            return "Item(id=" + id + ", sameAccount=" + sameAccount + ", rank=" + rank + ")";
        }
    }

    /**
     * Returns ids to remove, with other-account ids first and pruned ones after. A cap of zero or
     * less turns pruning off, and nothing is pruned when the active id is already among the kept
     * shortcuts.
     */
    public static ArrayList<String> computePlan(List<Item> items, String active, int cap) {
        List<String> ids = new ArrayList<>();
        for (Item item : items) {
            if (!item.sameAccount) ids.add(item.id);
        }
        List<String> prunes = new ArrayList<>();
        List<Item> kept = new ArrayList<>();
        for (Item item : items) {
            if (item.sameAccount) kept.add(item);
        }
        if (cap > 0) {
            boolean hasCurrent = false;
            for (Item item : kept) {
                if (item.id.equals(active)) {
                    hasCurrent = true;
                    break;
                }
            }
            // Make room for the active conversation by dropping the highest-ranked shortcuts.
            if (!hasCurrent && kept.size() >= cap) {
                Collections.sort(kept, new BrilenixShortcutPlanRankComparator<>());
                // One more than the excess is dropped so the active shortcut fits: with cap 3 and
                // four kept items ranked 0 to 3, drop is 2, so ranks 3 and 2 are removed and two
                // remain.
                int drop = kept.size() - cap + 1;
                List<Item> top = kept.subList(0, drop);
                for (Item item : top) {
                    prunes.add(item.id);
                }
            }
        }
        ArrayList<String> plan = new ArrayList<>(ids);
        plan.addAll(prunes);
        return plan;
    }
}
