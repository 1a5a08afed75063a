/*
 * Sorts songs into anthem and hymn collections and persists queue selection settings. kind() turns
 * any category text into exactly "hymn" or "anthem", and select() and initial() rely on it through
 * caller-supplied getters, so they work with any song type. Queue clamps its inputs on
 * construction, and read() builds every Queue through that constructor, so restored settings obey
 * the same limits.
 */
package org.evnobex.choirmaster.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Music collection helpers for anthem and hymn lists. */
public final class MusicLibrary {
    public static String kind(String value) {
        // Null, blank or any text other than "hymn" (trimmed, any case) becomes "anthem".
        return "hymn".equalsIgnoreCase(value == null ? "" : value.trim()) ? "hymn" : "anthem";
    }
    public static <T> List<T> select(List<T> songs, String mode, Function<T, String> getter) {
        List<T> out = new ArrayList<>();
        String wanted = kind(mode);
        for (T song : songs) if (kind(getter.apply(song)).equals(wanted)) out.add(song);
        return out;
    }
    public static <T> String initial(String mode, List<T> songs, String savedId,
            Function<T, String> id,
            Function<T, String> category) {
        // An explicit mode wins. Otherwise the saved song's kind is used, then "anthem" if any
        // anthem exists. A non-empty list with no anthems must be all hymns, and an empty list
        // defaults to "anthem".
        if ("anthem".equals(mode) || "hymn".equals(mode)) return mode;
        for (T song : songs) if (id.apply(song).equals(savedId)) return kind(category.apply(song));
        for (T song : songs) if (kind(category.apply(song)).equals("anthem")) return "anthem";
        return songs.isEmpty() ? "anthem" : "hymn";
    }

    /** Queue selection settings, bounded and serialisable to JSON. */
    public static final class Queue {
        public final String mode;
        public final int count, next, newest;
        public final Set<String> selected;

        public Queue(String mode, int count, int next, int newest, Collection<String> selected) {
            // Unknown modes fall back to "All", and counts are clamped to 0 to 10,000. Only
            // non-null ids of 1 to 150 characters are kept, in a copy that cannot be modified.
            this.mode = Arrays.asList("All", "List", "Next", "New").contains(mode) ? mode : "All";
            this.count = bound(count);
            this.next = bound(next);
            this.newest = bound(newest);
            Set<String> copy = new HashSet<>();
            for (String id : selected) {
                if (id != null && !id.isEmpty() && id.length() <= 150) copy.add(id);
            }
            this.selected = Collections.unmodifiableSet(copy);
        }

        private static int bound(int value) { return Math.max(0, Math.min(10_000, value)); }
        public static Queue empty() { return new Queue("All", 0, 0, 0, Collections.emptySet()); }
        /**
         * Selected ids are written in sorted order, so equal queues serialize identically. The
         * field newest is stored under the key "new".
         */
        public JSONObject json() throws JSONException {
            return new JSONObject().put("mode", mode).put("count", count).put("next", next)
                    .put("new", newest).put("selected", new JSONArray(new TreeSet<>(selected)));
        }
        /**
         * Null, empty or unparseable text returns fallback. At most 10,000 array entries are read,
         * values that are not strings are dropped, and the constructor then applies its usual
         * limits.
         */
        public static Queue read(String value, Queue fallback) {
            if (value == null || value.isEmpty()) return fallback;
            try {
                JSONObject object = new JSONObject(value);
                JSONArray array = object.optJSONArray("selected");
                Set<String> selected = new HashSet<>();
                if (array != null) for (int i = 0; i < Math.min(array.length(), 10_000); i++) {
                    Object item = array.opt(i);
                    if (item instanceof String) selected.add((String) item);
                }
                return new Queue(object.optString("mode", "All"), object.optInt("count", 0),
                        object.optInt("next", 0), object.optInt("new", 0), selected);
            } catch (Exception ignored) { return fallback; }
        }
    }

    private MusicLibrary() {}
}
