package de.solderex.bandhub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reine Hilfslogik für den Background-Check: welche IDs gibt es jetzt, die
 * beim letzten Durchlauf noch nicht bekannt waren?
 */
public final class NewItems {
    private NewItems() {}

    /**
     * @return die IDs aus {@code current}, die in {@code previous} fehlen
     *         (aufsteigend sortiert, keine doppelten Einträge, ignoriert null).
     */
    public static List<Integer> diff(Collection<Integer> previous, Collection<Integer> current) {
        // Duplicates in current are added once through seen.add; previous must not be null.
        Set<Integer> seen = new HashSet<>(previous);
        List<Integer> added = new ArrayList<>();
        for (Integer id : current) {
            if (id != null && seen.add(id)) {
                added.add(id);
            }
        }
        // E.g. previous {3}, current [7, 3, 5, 7] gives [5, 7].
        Collections.sort(added);
        return added;
    }
}
