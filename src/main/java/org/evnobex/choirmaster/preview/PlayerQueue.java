/*
 * Filters songs with the eligibility test and, for the "List" choice, by membership in the custom
 * id list. It then orders the result and may trim it to a count.
 */
package org.evnobex.choirmaster.preview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public final class PlayerQueue {
    private PlayerQueue() {}

    public static <T> List<T> select(List<T> songs, String choice, int next, Collection<String> custom,
                                     Function<T, String> id, Function<T, String> sort,
                                     Function<T, String> newest, Predicate<T> eligible) {
        // Copied into a set so each membership test is a hash lookup.
        Set<String> listed = new HashSet<>(custom);
        List<T> selected = new ArrayList<>();
        for (T song : songs)
            if (eligible.test(song) && (!choice.equals("List") || listed.contains(id.apply(song)))) selected.add(song);
        // "New" orders by the newest key, descending; every other choice orders by the sort key,
        // treating an empty key as "9999" in string order. List.sort is stable, so ties keep their
        // input order.
        if (choice.equals("New")) selected.sort(Comparator.comparing(newest).reversed());
        else selected.sort(Comparator.comparing(song -> sort.apply(song).isEmpty() ? "9999" : sort.apply(song)));
        // Only "Next" and "New" are trimmed, and only when next is positive and smaller than the
        // result. With 12 songs, next 5 returns the first 5, while next 0 or 20 returns all 12.
        if ((choice.equals("Next") || choice.equals("New")) && next > 0 && next < selected.size()) return new ArrayList<>(selected.subList(0, next));
        return selected;
    }
}
