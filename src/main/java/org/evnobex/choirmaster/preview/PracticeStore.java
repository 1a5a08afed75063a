/*
 * Keeps practice presets, saved progressions, per-part and per-song mixes, calibrations and the
 * working draft in memory, and persists all of them as one JSON document under the "practice-v2"
 * preference. The constructor fills this state from one of three sources: the legacy flat
 * preferences, a version 2 document (migrated, then rewritten as version 3), or a version 3
 * document. If reading fails, everything is emptied and the raw text is kept under a timestamped
 * recovery key. Every mutator changes the in-memory collections first and then calls save(), which
 * rewrites the whole document and bumps revision. The mix and calibration lookups return copies,
 * so callers must write changes back through the matching setter.
 */
package org.evnobex.choirmaster.preview;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns saved presets, progressions, balances and calibrations in one store. */
public final class PracticeStore {
  /**
   * Public and mutable, so code that edits this list directly must call save() for the change to
   * persist; loading rejects more than 100 entries.
   */
  public final List<PracticeModel.Preset> presets = new ArrayList<>();
  public final List<PracticeModel.Config> progressions = new ArrayList<>();
  private final SharedPreferences prefs;
  /**
   * Mix defaults keyed by the part number as a string, such as "2"; songs holds overrides keyed by
   * key(song, part).
   */
  private final Map<String, PracticeModel.Mix> globals = new HashMap<>();
  private final Map<String, PracticeModel.Mix> songs = new HashMap<>();
  /**
   * Calibrations use the same two key schemes as globals and songs, but are stored and looked up
   * separately from the mixes.
   */
  private final Map<String, PracticeModel.Calibration> loftGlobals = new HashMap<>();
  private final Map<String, PracticeModel.Calibration> loftSongs = new HashMap<>();
  /**
   * Saved with every save(); reset to an empty Config when loading fails.
   */
  public PracticeModel.Config draft = new PracticeModel.Config();
  /** Counts successful saves. */
  public int revision = 0;
  /**
   * Stays empty unless loading failed, and then holds a user-facing message.
   */
  public String warning = "";

  public PracticeStore(SharedPreferences p, int savedPart) {
    prefs = p; String text = p.getString("practice-v2", "");
    // Legacy path, taken when no document exists. For example, a stored "balance" of 8 is clamped
    // to 6 and voicesOther becomes -6. The offsets are clamped to -6..3 and then moved into
    // calibrations. No save() runs here, so this state is first written by the next mutator.
    if (text.isEmpty()) {
      PracticeModel.Mix g = new PracticeModel.Mix();
      g.part = savedPart; g.voicesMe = PracticeModel.clamp(p.getFloat("balance", 6f), -6, 6);
      g.voicesOther = -g.voicesMe; g.hum = p.getBoolean("hum", false);
      for (int i = 0; i < 6; i++)
        g.trims[i] = PracticeModel.clamp(p.getFloat("offset" + i, 0f), -6, 3);
      globals.put(String.valueOf(savedPart), g);
      migrateBalances();
      return;
    }
    try {
      JSONObject o = new JSONObject(text); int v = o.getInt("version");
      // Only versions 2 and 3 are accepted; anything else is thrown into the catch below, like any
      // other read error.
      if (v != 2 && v != 3) throw new JSONException("Unknown saved practice version");
      boolean oldRange = v == 2;
      JSONArray pr = o.getJSONArray("presets"), pg = o.getJSONArray("progressions");
      if (pr.length() > 100 || pg.length() > 100)
        throw new JSONException("Too many saved sets");
      for (int i = 0; i < pr.length(); i++)
        presets.add(PracticeJson.preset(pr.getJSONObject(i), oldRange));
      for (int i = 0; i < pg.length(); i++)
        progressions.add(PracticeJson.config(pg.getJSONObject(i), oldRange));
      readMixes(o.getJSONObject("global"), globals, oldRange);
      readMixes(o.getJSONObject("songs"), songs, oldRange);
      draft = PracticeJson.config(o.getJSONObject("draft"), oldRange);
      // Version 2 documents have no calibration objects. The raw text is kept under
      // "balance-before-loft-v3", the trims are migrated into calibrations, and the store is
      // rewritten as version 3, so the next load skips this branch.
      if (oldRange) {
        p.edit().putString("balance-before-loft-v3", text).apply();
        migrateBalances(); save();
      } else {
        readCalibrations(o.getJSONObject("loftGlobal"), loftGlobals);
        readCalibrations(o.getJSONObject("loftSongs"), loftSongs);
      }
    } catch (Exception ex) {
      presets.clear(); progressions.clear(); globals.clear(); songs.clear();
      loftGlobals.clear(); loftSongs.clear();
      draft = new PracticeModel.Config();
      warning = "Saved practice settings could not be read. A recovery copy was kept.";
      p.edit().putString("practice-recovery-" + System.currentTimeMillis(), text).apply();
    }
  }

  private void readMixes(JSONObject o, Map<String, PracticeModel.Mix> target, boolean oldRange)
      throws JSONException {
    // Every key is copied unchanged, so the part and song|part keys written by save() round-trip.
    for (Iterator<String> it = o.keys(); it.hasNext();) {
      String k = it.next();
      target.put(k, PracticeJson.mix(o.getJSONObject(k), oldRange));
    }
  }

  private void readCalibrations(JSONObject o, Map<String, PracticeModel.Calibration> target)
      throws JSONException {
    for (Iterator<String> it = o.keys(); it.hasNext();) {
      String k = it.next();
      target.put(k, PracticeJson.calibration(o.getJSONObject(k)));
    }
  }

  /** Moves the stored trims of every mix into the separate calibration maps
   *  and resets the trims to zero. */
  private void migrateBalances() {
    for (Map.Entry<String, PracticeModel.Mix> e : globals.entrySet()) {
      PracticeModel.Mix old = e.getValue();
      PracticeModel.Calibration c = new PracticeModel.Calibration();
      // Only trims 0..4 become voice offsets, clamped to -4..4, so a trim of -6 becomes -4; trim 5
      // moves to pianoOffset without clamping.
      for (int i = 0; i < 5; i++)
        c.voices[i] = PracticeModel.clamp(old.trims[i], -4, 4);
      c.pianoOffset = old.trims[5];
      loftGlobals.put(e.getKey(), c);
      Arrays.fill(old.trims, 0.0);
    }
    for (Map.Entry<String, PracticeModel.Mix> e : songs.entrySet()) {
      PracticeModel.Mix old = e.getValue();
      PracticeModel.Calibration c = new PracticeModel.Calibration();
      for (int i = 0; i < 5; i++)
        c.voices[i] = PracticeModel.clamp(old.trims[i], -4, 4);
      c.pianoOffset = old.trims[5];
      loftSongs.put(e.getKey(), c);
      Arrays.fill(old.trims, 0.0);
    }
  }

  /**
   * Joins song and part with "|": song "abc", part 2 gives "abc|2", while the global maps use just
   * "2".
   */
  private String key(String song, int part) { return song + "|" + part; }
  /**
   * Falls back from the song override to the part default, and then to a fresh Mix with only part
   * set; the copy keeps caller edits out of the store.
   */
  public PracticeModel.Mix normal(String song, int part) {
    PracticeModel.Mix m = songs.get(key(song, part));
    if (m == null) m = globals.get(String.valueOf(part));
    if (m == null) { m = new PracticeModel.Mix(); m.part = part; }
    return m.copy();
  }
  /**
   * Reports whether a song-specific calibration exists; the song mix map is not consulted.
   */
  public boolean songOnly(String song, int part) {
    return loftSongs.containsKey(key(song, part));
  }
  /**
   * A non-song save replaces the part default and also removes this song's override, so the new
   * default applies to this song at once.
   */
  public void normal(String song, int part, PracticeModel.Mix only, boolean isSong) {
    if (isSong) songs.put(key(song, part), only.copy());
    else { globals.put(String.valueOf(part), only.copy()); songs.remove(key(song, part)); }
    save();
  }
  public PracticeModel.Calibration calibration(String song, int part) {
    PracticeModel.Calibration c = loftSongs.get(key(song, part));
    if (c == null) c = loftGlobals.get(String.valueOf(part));
    return c == null ? new PracticeModel.Calibration() : c.copy();
  }
  /**
   * validate() runs before either map changes; a copy is stored, so later edits to only do not
   * leak in.
   */
  public void calibration(String song, int part, PracticeModel.Calibration only, boolean isSong) {
    only.validate();
    if (isSong) loftSongs.put(key(song, part), only.copy());
    else { loftGlobals.put(String.valueOf(part), only.copy()); loftSongs.remove(key(song, part)); }
    save();
  }
  /**
   * Clears mixes and calibrations only; presets, progressions and the draft are kept.
   */
  public void clearBalances() { globals.clear(); songs.clear(); loftGlobals.clear(); loftSongs.clear(); save(); }

  /**
   * Names are matched without case. A built-in name is refused, and an existing custom name is
   * replaced in place, keeping its id. The 100 limit applies only to new names, so overwriting
   * still works when the list is full.
   */
  public void savePreset(String name, PracticeModel.Mix only) {
    name = cleanName(name); PracticeModel.validateMix(only);
    for (PracticeModel.Preset built : PracticeModel.builtIns())
      if (built.name.equalsIgnoreCase(name))
        throw new IllegalArgumentException("Use a new name for your customized preset.");
    for (int i = 0; i < presets.size(); i++)
      if (presets.get(i).name.equalsIgnoreCase(name)) {
        presets.set(i, new PracticeModel.Preset(presets.get(i).id, name, only));
        save(); return;
      }
    if (presets.size() >= 100)
      throw new IllegalArgumentException("Remove an unused preset first.");
    presets.add(new PracticeModel.Preset("custom-" + UUID.randomUUID(), name, only));
    save();
  }

  public void saveProgression(PracticeModel.Config only) {
    // The copy is cleaned and validated, so the caller's object is never stored or renamed.
    PracticeModel.Config c = only.copy(); c.name = cleanName(c.name); c.validate();
    for (int i = 0; i < progressions.size(); i++)
      if (progressions.get(i).name.equalsIgnoreCase(c.name)) {
        c.id = progressions.get(i).id; progressions.set(i, c); save(); return;
      }
    if (progressions.size() >= 100)
      throw new IllegalArgumentException("Remove an unused progression first.");
    c.id = "progression-" + UUID.randomUUID();
    progressions.add(c); save();
  }

  private String cleanName(String name) {
    // "  Warmup " becomes "Warmup"; an all-space name trims to empty and is refused, as is one of
    // 101 characters.
    name = name.trim(); if (name.isEmpty() || name.length() > 100)
      throw new IllegalArgumentException("Enter a name of up to 100 characters.");
    return name;
  }

  /**
   * Saves even when no id matched, which still bumps revision.
   */
  public void deletePreset(String id) { presets.removeIf(p -> p.id.equals(id)); save(); }
  public void deleteProgression(String id) { progressions.removeIf(p -> p.id.equals(id)); save(); }

  /**
   * Rebuilds the entire document every time. apply() queues the write without waiting, revision
   * rises only after the write is queued, and a JSONException becomes an IllegalStateException.
   */
  public void save() {
    try {
      JSONArray pr = new JSONArray(), pg = new JSONArray();
      for (PracticeModel.Preset p : presets) pr.put(PracticeJson.preset(p));
      for (PracticeModel.Config c : progressions) pg.put(PracticeJson.config(c));
      JSONObject gl = new JSONObject(), ss = new JSONObject();
      for (String k : globals.keySet()) gl.put(k, PracticeJson.mix(globals.get(k)));
      for (String k : songs.keySet()) ss.put(k, PracticeJson.mix(songs.get(k)));
      JSONObject lg = new JSONObject(), ls = new JSONObject();
      for (String k : loftGlobals.keySet()) lg.put(k, PracticeJson.calibration(loftGlobals.get(k)));
      for (String k : loftSongs.keySet()) ls.put(k, PracticeJson.calibration(loftSongs.get(k)));
      JSONObject root = new JSONObject().put("version", 3)
          .put("loftGlobal", lg).put("loftSongs", ls)
          .put("presets", pr).put("progressions", pg).put("global", gl)
          .put("songs", ss).put("draft", PracticeJson.config(draft));
      prefs.edit().putString("practice-v2", root.toString()).apply();
      revision++;
    } catch (JSONException e) { throw new IllegalStateException("Could not save practice settings", e); }
  }
}
