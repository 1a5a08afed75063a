/*
 * Models practice mixes as decibel levels for seven channels, where channel 5 is the piano,
 * channel 4 sounds only in hum mode, and the singer's own part is raised against the others. Mix
 * computes the levels and maps the me-versus-other gap to a 0–100 slider, and Calibration adds
 * per-channel offsets on top. Built-in presets are generated in a fixed order that other methods
 * index by position. select filters and orders songs, passes plans one preset per pass from a
 * Config, and Session crosses the two into a step list with a shared cursor.
 */
package org.evnobex.choirmaster.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PracticeModel {
    private PracticeModel() {}

    /**
     * NaN passes through unchanged because Math.min and Math.max both return NaN; for example,
     * clamp(12, -60, 9) gives 9.
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Per-channel offsets added by calibratedLevels; entry 5 of voices is never read there,
     * because the piano uses pianoOffset instead.
     */
    public static final class Calibration {
        public double[] voices = new double[7];
        public double pianoOffset = 0;

        public Calibration copy() {
            Calibration copy = new Calibration();
            // The array is cloned so that edits to the copy never reach this instance.
            copy.voices = voices.clone();
            copy.pianoOffset = pianoOffset;
            return copy;
        }

        /**
         * Throws on the first failing check: exactly seven finite voice offsets within ±4, and a
         * finite piano offset of magnitude at most 66.
         */
        public void validate() {
            if (voices == null || voices.length != 7) throw new IllegalArgumentException("Invalid choir balance.");
            for (double value : voices) if (!Double.isFinite(value) || value < -4 || value > 4) throw new IllegalArgumentException("Voice balance must be −4 to +4 dB.");
            if (!Double.isFinite(pianoOffset) || Math.abs(pianoOffset) > 66) throw new IllegalArgumentException("Invalid accompaniment balance.");
        }
    }

    /**
     * Starts from mix.levels, then adds calibration to every audible channel except the piano and
     * the singer's own part. Channels at -60 or below stay muted, so calibration never unmutes
     * them. For example, -6 with +2 gives -4, and 8 with +3 is capped at 9. The piano gets
     * pianoOffset with a lower ceiling of 6.
     */
    public static double[] calibratedLevels(Mix mix, Calibration calibration, boolean playedHum, boolean includeOwn, double ownLevel) {
        double[] levels = mix.levels(playedHum, includeOwn, ownLevel);
        for (int i = 0; i < 7; i++) {
            if (i == 5 || i == mix.part || levels[i] <= -60) continue;
            levels[i] = clamp(levels[i] + calibration.voices[i], -60, 9);
        }
        if (levels[5] > -60) levels[5] = clamp(levels[5] + calibration.pianoOffset, -60, 6);
        return levels;
    }

    /**
     * voicesMe/voicesOther apply when hum is false and humMe/humOther when it is true; trims hold
     * per-channel offsets. A non-null fixedLevels replaces the computed levels entirely.
     */
    public static final class Mix {
        public double voicesMe = 6, voicesOther = -6;
        public double humMe = 6, humOther = -6;
        public double piano = -9;
        public boolean hum = false;
        public int part = 2;
        public double[] trims = new double[7];
        public double[] fixedLevels = null;

        public Mix copy() {
            Mix copy = new Mix();
            copy.voicesMe = voicesMe;
            copy.voicesOther = voicesOther;
            copy.humMe = humMe;
            copy.humOther = humOther;
            copy.piano = piano;
            copy.hum = hum;
            copy.part = part;
            copy.trims = trims.clone();
            copy.fixedLevels = fixedLevels == null ? null : fixedLevels.clone();
            return copy;
        }

        /**
         * Swaps the trims of the old and new part so the trim that sat on the singer's part
         * follows it. With part 2, trims[2]=1 and trims[0]=-3, forPart(0) gives trims[0]=1 and
         * trims[2]=-3; this instance is left unchanged.
         */
        public Mix forPart(int newPart) {
            Mix next = copy();
            if (newPart != part) {
                double old = next.trims[newPart];
                next.trims[newPart] = next.trims[part];
                next.trims[part] = old;
            }
            next.part = newPart;
            return next;
        }

        public double me() { return hum ? humMe : voicesMe; }
        public double other() { return hum ? humOther : voicesOther; }
        /**
         * Inverts position, so equal me and other gives 50 and the default 12 dB boost gives 0.
         */
        public int sliderProgress() { return (int) Math.round(100 - position()); }

        /**
         * With fixedLevels, me is the part's level and a muted part returns 100. other is channel
         * 4 when humming and audible; otherwise it is the power average of the audible channels
         * 0–3 (and 6 when includeHum) besides the part, or -6 if none are audible. Example: others
         * -6 and 0 average to about -2.04 dB; me 6 gives 50+33.49, so the result is
         * round(16.51)=17.
         */
        public int sliderProgress(boolean includeHum) {
            if (fixedLevels == null) return sliderProgress();
            double me = fixedLevels[part];
            if (me <= -60) return 100;
            double other;
            if (hum && fixedLevels[4] > -60) other = fixedLevels[4];
            else {
                double otherLinear = 0;
                int count = 0;
                for (int i = 0; i < fixedLevels.length; i++) {
                    if ((i < 4 || (i == 6 && includeHum)) && i != part && fixedLevels[i] > -60) {
                        otherLinear += Math.pow(10, fixedLevels[i] / 10); count++;
                    }
                }
                other = count > 0 ? 10 * Math.log10(otherLinear / count) : -6;
            }
            return (int) Math.round(100 - clamp(50 + (me - other) * 100 / 24, 0, 100));
        }

        public void sliderProgress(double value) { position(100 - clamp(value, 0, 100)); }

        /**
         * A 24 dB gap spans the full range, centred at 50 when me equals other; defaults of 6 and
         * -6 give 100.
         */
        public double position() {
            return clamp(50 + (me() - other()) * 100 / 24, 0, 100);
        }

        /**
         * Maps 0–100 to d in -6..+6, rounded to 0.1, and sets me=d and other=-d, so the gap 2d
         * matches position's 24 dB span. Round trip: 75 gives d=3, gap 6, and position 75. Only
         * the group for the current hum mode is written; fixedLevels is untouched.
         */
        public void position(double value) {
            double difference = Math.round((-6 + clamp(value, 0, 100) * 0.12) * 10) / 10.0;
            if (hum) { humMe = difference; humOther = -difference; }
            else { voicesMe = difference; voicesOther = -difference; }
        }

        /**
         * On the fixed path, includeOwn raises the own part by ownLevel and lowers other audible
         * non-piano channels by the same amount, and ownLevel ≤ -10 mutes the part. On the
         * computed path, with default values and no own offset, part 2 is 6, channels 0, 1, 3 and
         * 6 are -6, channel 4 is -60 and the piano is -9. The own part never gets its trim.
         */
        public double[] levels(boolean playedHum, boolean includeOwn, double ownLevel) {
            if (fixedLevels != null) {
                double[] levels = fixedLevels.clone();
                if (includeOwn) for (int i = 0; i < levels.length; i++) {
                    if (i == 5 || levels[i] <= -60) continue;
                    levels[i] = i == part && ownLevel <= -10 ? -60 : clamp(levels[i] + (i == part ? ownLevel : -ownLevel), -60, 9);
                }
                return levels;
            }
            // Hum counts only when both the playback and the mix are in hum mode; this local
            // shadows the field.
            boolean hum = playedHum && this.hum;
            double me = hum ? humMe : voicesMe, other = hum ? humOther : voicesOther;
            double[] levels = new double[7];
            for (int channel = 0; channel < 7; channel++) {
                if (channel == 5) levels[channel] = clamp(piano + trims[channel], -60, 6);
                else if (channel == part) levels[channel] = includeOwn && ownLevel <= -10 ? -60 : clamp(me + (includeOwn ? ownLevel : 0), -60, 9);
                else if ((channel == 4) != hum) levels[channel] = -60;
                else levels[channel] = clamp(other + trims[channel] - (includeOwn ? ownLevel : 0), -60, 9);
            }
            return levels;
        }

        /**
         * Carries the hum me/other levels into the voice group and copies channel 4's trim onto
         * channels 0–3 other than the part. Channel 6's trim is kept, and a non-hum mix comes back
         * as a plain copy.
         */
        public Mix withoutHum() {
            Mix next = copy();
            if (next.hum) {
                next.hum = false;
                next.voicesMe = next.humMe;
                next.voicesOther = next.humOther;
                for (int channel = 0; channel < 4; channel++) if (channel != next.part) next.trims[channel] = next.trims[4];
            }
            return next;
        }
    }

    public static final class Preset {
        public String id, name;
        public Mix mix;
        /**
         * The mix is copied on entry, so later edits to the caller's Mix do not reach the preset;
         * copy() reuses this constructor.
         */
        public Preset(String id, String name, Mix mix) { this.id = id; this.name = name; this.mix = mix.copy(); }
        public Preset copy() { return new Preset(id, name, mix); }
    }

    /**
     * Builds a fresh list on each call in a fixed order. Indices 0–2 are hum presets, with
     * me/other at 6/-6, 3/0 and 0/3. Indices 3–11 are voice presets with a gap of 12, 9 … -12,
     * split evenly. voicePreset and Config depend on these positions; a gap of -3 yields the id
     * "voices-boost-3".
     */
    public static List<Preset> builtIns() {
        List<Preset> presets = new ArrayList<>();
        String[] humIds = {"hum-solo", "hum-soft-chord", "hum-strong-chord"}, humNames = {"Solo", "Soft Chord", "Strong Chord"};
        for (int level = 0; level < 3; level++) {
            Mix mix = new Mix();
            mix.hum = true;
            mix.humMe = 6 - level * 3;
            mix.humOther = level == 0 ? -6 : level == 1 ? 0 : 3;
            presets.add(new Preset(humIds[level], humNames[level], mix));
        }
        for (int difference = 12; difference >= -12; difference -= 3) {
            Mix mix = new Mix();
            mix.voicesMe = difference / 2.0;
            mix.voicesOther = -difference / 2.0;
            presets.add(new Preset("voices-boost" + difference, "Voices · " + (difference > 0 ? "+" : "") + difference + " dB", mix));
        }
        return presets;
    }

    /**
     * Linear search over a freshly built list; an unknown or null id gives -1.
     */
    public static int builtIndex(String id) {
        List<Preset> presets = builtIns();
        for (int index = 0; index < presets.size(); index++) if (presets.get(index).id.equals(id)) return index;
        return -1;
    }

    /**
     * Converts a hum preset to voices and takes the id and name of the nearest built-in. The gap
     * is rounded to a multiple of 3 and clamped to ±12, then mapped to index (12-d)/3+3.
     * hum-soft-chord has a gap of 3, so it maps to index 6, "voices-boost3". Ties round upward, so
     * -4.5 becomes -3.
     */
    public static Preset voicePreset(Preset preset) {
        if (!preset.mix.hum) return preset.copy();
        Mix mix = preset.mix.withoutHum();
        int difference = (int) clamp(Math.round((mix.voicesMe - mix.voicesOther) / 3) * 3, -12, 12);
        Preset source = builtIns().get((12 - difference) / 3 + 3);
        return new Preset(source.id, source.name, mix);
    }

    /**
     * Built-ins keep their fixed order first, then custom presets follow, sorted by descending
     * boost. Sorting works on a copy, so the caller's list keeps its order; hum presets are
     * dropped unless allowHum.
     */
    public static List<Preset> ranked(List<Preset> custom, boolean allowHum) {
        List<Preset> result = new ArrayList<>();
        for (Preset preset : builtIns()) if (allowHum || !preset.mix.hum) result.add(preset);
        List<Preset> saved = new ArrayList<>(custom);
        saved.sort((a, b) -> Double.compare(boost(b.mix), boost(a.mix)));
        for (Preset preset : saved) if (allowHum || !preset.mix.hum) result.add(preset.copy());
        return result;
    }

    /**
     * me minus the power average of the other audible channels, trims included; the default mix
     * gives 6-(-6)=12.
     */
    public static double boost(Mix mix) {
        double sum = 0;
        int count = 0;
        for (int i = 0; i < 7; i++) {
            if (i == 5 || i == mix.part || (i == 4) != mix.hum) continue;
            sum += Math.pow(10, (mix.other() + mix.trims[i]) / 10);
            count++;
        }
        return mix.me() - 10 * Math.log10(sum / Math.max(1, count));
    }

    public static String label(Preset preset, int index) { return (index + 1) + ". " + preset.name; }

    /**
     * part must be 0–3 or 6, never the hum channel or the piano. Trims are limited to ±4, except
     * the piano trim at ±30, and both cases use the same message.
     */
    public static void validateMix(Mix mix) {
        if (mix == null || mix.part < 0 || (mix.part > 3 && mix.part != 6) || mix.trims == null || mix.trims.length != 7)
            throw new IllegalArgumentException("Invalid mix.");
        if (mix.fixedLevels != null) {
            if (mix.fixedLevels.length != 7) throw new IllegalArgumentException("Invalid assigned levels.");
            for (double level : mix.fixedLevels)
                if (!Double.isFinite(level) || level < -60 || level > 9) throw new IllegalArgumentException("Invalid assigned level.");
        }
        double[] groups = {mix.voicesMe, mix.voicesOther, mix.humMe, mix.humOther, mix.piano};
        for (double level : groups) if (!Double.isFinite(level) || level < -60 || level > 9)
            throw new IllegalArgumentException("Invalid mix level.");
        for (int i = 0; i < 7; i++) {
            int limit = i == 5 ? 30 : 4;
            if (!Double.isFinite(mix.trims[i]) || mix.trims[i] < -limit || mix.trims[i] > limit)
                throw new IllegalArgumentException("Voice balance must be −4 to +4 dB.");
        }
    }

    public static final class Song {
        public String id, date, orderDate, posted;
        public boolean hum;
        /**
         * Uses date as orderDate.
         */
        public Song(String id, String date, String posted, boolean hum) { this(id, date, date, posted, hum); }
        public Song(String id, String date, String orderDate, String posted, boolean hum) {
            this.id = id; this.date = date; this.orderDate = orderDate; this.posted = posted; this.hum = hum;
        }
    }

    public static final class Config {
        /**
         * order and rule must be among the strings checked in validate, and limit 0 means no cap.
         * first and last default to built-ins 0 and 11, so every construction builds the list
         * twice.
         */
        public String id = "", name = "", order = "song", rule = "all";
        public int count = 5, limit = 0;
        public List<String> listIds = new ArrayList<>();
        public Preset first = builtIns().get(0), last = builtIns().get(11);

        public Config copy() {
            Config copy = new Config();
            copy.id = id;
            copy.name = name;
            copy.order = order;
            copy.rule = rule;
            copy.count = count;
            copy.limit = limit;
            copy.listIds = new ArrayList<>(listIds);
            copy.first = first.copy();
            copy.last = last.copy();
            return copy;
        }

        public void validate() {
            if (count < 1 || count > 9 || limit < 0 || limit > 10_000 || !Arrays.asList("song", "playlist").contains(order) || !Arrays.asList("all", "next", "count", "new", "list").contains(rule))
                throw new IllegalArgumentException("Choose 1–9 passes and a valid song rule.");
            if (listIds == null || listIds.size() > 10_000) throw new IllegalArgumentException("Invalid song list.");
            for (String id : listIds) if (id == null || id.isEmpty() || id.length() > 200) throw new IllegalArgumentException("Invalid song in list.");
            if (name.length() > 100) throw new IllegalArgumentException("Use a name of up to 100 characters.");
            validateMix(first.mix); validateMix(last.mix);
        }
    }

    /**
     * Keeps songs with an empty date or a date not before today, comparing strings, so date order
     * must match string order. Under "new" it sorts by posted, newest first; otherwise it sorts by
     * date (orderDate if date is empty), oldest first. Empty keys go last in both cases.
     */
    public static List<Song> select(List<Song> songs, Config config, String today) {
        config.validate();
        List<Song> active = new ArrayList<>();
        for (Song song : songs) if (song.date.isEmpty() || song.date.compareTo(today) >= 0) active.add(song);
        active.sort((a, b) -> {
            String left = config.rule.equals("new") ? a.posted : (a.date.isEmpty() ? a.orderDate : a.date);
            String right = config.rule.equals("new") ? b.posted : (b.date.isEmpty() ? b.orderDate : b.date);
            if (left.isEmpty() && right.isEmpty()) return 0;
            if (left.isEmpty()) return 1;
            if (right.isEmpty()) return -1;
            return config.rule.equals("new") ? right.compareTo(left) : left.compareTo(right);
        });
        if (config.rule.equals("list")) {
            Set<String> chosen = new HashSet<>(config.listIds);
            active.removeIf(song -> !chosen.contains(song.id));
            return active;
        }
        // "next" takes 1 if any, "all" or limit 0 take everything, and any other rule takes up to
        // limit; for example, limit 3 of 5 songs gives 3.
        int amount = config.rule.equals("next") ? Math.min(1, active.size()) : (config.rule.equals("all") || config.limit == 0) ? active.size() : Math.min(config.limit, active.size());
        return new ArrayList<>(active.subList(0, amount));
    }

    /**
     * Unless every song supports hum, hum presets become voice presets first. Middle passes take
     * evenly spaced ranks between the first and last built-in: count 5 over ranks 0–11 gives 3, 6
     * and 8. If either id is not a built-in, the mixes are interpolated instead. Middle passes
     * exist only when count ≥ 3, so count-1 is never zero there.
     */
    public static List<Preset> passes(Config config, boolean sharedPlayedHum) {
        config.validate();
        Preset first = sharedPlayedHum ? config.first.copy() : voicePreset(config.first);
        Preset last = sharedPlayedHum ? config.last.copy() : voicePreset(config.last);
        List<Preset> ranked = ranked(Collections.emptyList(), sharedPlayedHum);
        int first_rank = -1, last_rank = -1;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).id.equals(first.id)) first_rank = i;
            if (ranked.get(i).id.equals(last.id)) last_rank = i;
        }
        List<Preset> out = new ArrayList<>();
        for (int pass = 0; pass < config.count; pass++) {
            if (pass == 0) out.add(first.copy());
            else if (pass == config.count - 1) out.add(last.copy());
            else if (first_rank >= 0 && last_rank >= 0) {
                int rank = (int) Math.round(first_rank + (double) (last_rank - first_rank) * pass / (config.count - 1));
                out.add(ranked.get(rank).copy());
            } else out.add(new Preset("interpolated-" + pass, "Pass " + (pass + 1), interpolate(first.mix, last.mix, (double) pass / (config.count - 1))));
        }
        return out;
    }

    /**
     * Rounds to the nearest 0.5 dB; 0 to 3 at p=0.25 is 0.75, which becomes 1.0.
     */
    private static double lerp(double a, double b, double p) {
        return Math.round((a + (b - a) * p) * 2) / 2.0;
    }

    /**
     * last is moved to first's part so the trims line up. Each side contributes its active group,
     * hum switches at p=0.5, and both groups get the same values. fixedLevels stays null.
     */
    public static Mix interpolate(Mix first, Mix last, double p) {
        Mix last2 = last.forPart(first.part);
        Mix out = new Mix();
        out.part = first.part;
        out.hum = p < 0.5 ? first.hum : last2.hum;
        out.voicesMe = lerp(first.hum ? first.humMe : first.voicesMe, last2.hum ? last2.humMe : last2.voicesMe, p);
        out.voicesOther = lerp(first.hum ? first.humOther : first.voicesOther, last2.hum ? last2.humOther : last2.voicesOther, p);
        out.humMe = out.voicesMe;
        out.humOther = out.voicesOther;
        out.piano = lerp(first.piano, last2.piano, p);
        for (int i = 0; i < 7; i++) out.trims[i] = lerp(first.trims[i], last2.trims[i], p);
        return out;
    }

    public static final class Step {
        public final String songId; public final Preset preset; public final int pass;
        Step(String songId, Preset preset, int pass) { this.songId = songId; this.preset = preset.copy(); this.pass = pass; }
    }

    /**
     * select and passes read the config argument, while the field holds a copy. With songs A and B
     * and three passes, "song" gives A0 A1 A2 B0 B1 B2 and "playlist" gives A0 B0 A1 B1 A2 B2.
     */
    public static final class Session {
        /**
         * index and cycle are volatile so that writes from one thread are seen by others.
         */
        public final Config config; public final List<Step> steps; public volatile int index = 0, cycle = 1;
        public Session(Config config, List<Song> songs, String today) {
            this.config = config.copy(); List<Song> active = select(songs, config, today);
            if (active.isEmpty()) throw new IllegalArgumentException("No active songs match this progression.");
            List<Preset> planned = passes(config, active.stream().allMatch(song -> song.hum));
            List<Step> out = new ArrayList<>();
            if (config.order.equals("song")) for (Song song : active) for (int pass = 0; pass < planned.size(); pass++) out.add(new Step(song.id, planned.get(pass), pass));
            else for (int pass = 0; pass < planned.size(); pass++) for (Song song : active) out.add(new Step(song.id, planned.get(pass), pass));
            steps = Collections.unmodifiableList(out);
        }
        public Step current() { return steps.get(index); }
        public Step next() { return steps.get(MixMath.wrap(index + 1, steps.size())); }
        /**
         * cycle grows only when repeatingAll is set and a forward step lands on index 0.
         */
        public void advance(boolean repeatingAll, int direction) { index = MixMath.wrap(index + direction, steps.size()); if (repeatingAll && direction == 1 && index == 0) cycle++; }
        /**
         * Moves to songId's step at the current pass. If there is none, it returns false and
         * leaves index unchanged.
         */
        public boolean selectSong(String songId) { int pass = current().pass; for (int i = 0; i < steps.size(); i++) if (steps.get(i).pass == pass && steps.get(i).songId.equals(songId)) { index = i; return true; } return false; }
    }
}
