/*
 * Measures and trims a cache directory. size() sums file lengths recursively. prune() deletes
 * unprotected subdirectories of the root, least recently modified first, until the measured total
 * fits the maximum.
 */
package org.evnobex.choirmaster.preview;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class PreparedDiskCache {
  private PreparedDiskCache() {
  }

  public static long size(File path) {
    if (path.isFile()) {
      return path.length();
    }
    long total = 0;
    File[] children = path.listFiles();
    if (children != null) {
      for (File child : children) {
        total += size(child);
      }
    }
    return total;
  }

  /**
   * Top-level plain files count toward the total but are never evicted; protected entries are
   * matched by File equality.
   */
  public static void prune(File root, Set<File> protectedEntries, long maximum) {
    long total = 0;
    File[] present = root.listFiles();
    if (present == null) {
      return;
    }
    List<File> evictable = new ArrayList<>();
    for (File file : present) {
      total += size(file);
      if (file.isDirectory() && !protectedEntries.contains(file)) {
        evictable.add(file);
      }
    }
    evictable.sort(Comparator.comparingLong(File::lastModified));
    for (File victim : evictable) {
      if (total <= maximum) {
        return;
      }
      long before = size(victim);
      remove(root, victim);
      // The size is subtracted only when the victim is really gone, so a partial delete keeps the
      // total high and eviction moves on to the next entry.
      if (!victim.exists()) {
        total -= before;
      }
    }
  }

  private static void remove(File cacheRoot, File target) {
    try {
      // The trailing separator stops a sibling such as "cache2" from matching root "cache", and
      // excludes the root itself; an IOException leaves the entry in place.
      String rootPath = cacheRoot.getCanonicalPath() + File.separator;
      if (!target.getCanonicalPath().startsWith(rootPath)) {
        return;
      }
      File[] children = target.listFiles();
      if (children != null) {
        for (File child : children) {
          remove(cacheRoot, child);
        }
      }
      target.delete();
    } catch (IOException ignored) {
    }
  }
}
