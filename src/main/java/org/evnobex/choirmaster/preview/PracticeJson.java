/*
 * Converts practice mixes, presets, progression configs and calibrations to JSON objects and back.
 * The readers nest: config reads two presets, and each preset reads a mix. Each reader ends with
 * the model's own validation, so a bad nested value rejects the whole object. The boolean
 * overloads turn on clamping of source values, while the one-argument readers read values
 * unchanged.
 */
package org.evnobex.choirmaster.preview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PracticeJson {
    private PracticeJson() {}

    public static JSONObject mix(PracticeModel.Mix mix) throws JSONException {
        return new JSONObject().put("part", mix.part).put("voicesMe", mix.voicesMe)
                .put("voicesOther", mix.voicesOther).put("humMe", mix.humMe)
                .put("humOther", mix.humOther).put("piano", mix.piano).put("hum", mix.hum)
                .put("trims", new JSONArray(mix.trims))
                .put("fixedLevels", mix.fixedLevels == null ? JSONObject.NULL : new JSONArray(mix.fixedLevels));
    }

    public static PracticeModel.Mix mix(JSONObject object) throws JSONException {
        return mix(object, false);
    }

    /** Optionally clamps the first five trims; the trims array length is always checked. */
    public static PracticeModel.Mix mix(JSONObject object, boolean clampValues) throws JSONException {
        PracticeModel.Mix mix = new PracticeModel.Mix();
        mix.part = object.getInt("part"); mix.voicesMe = object.getDouble("voicesMe");
        mix.voicesOther = object.getDouble("voicesOther"); mix.humMe = object.getDouble("humMe");
        mix.humOther = object.getDouble("humOther"); mix.piano = object.getDouble("piano");
        mix.hum = object.getBoolean("hum");
        JSONArray trims = object.getJSONArray("trims");
        // Only 6 or 7 trims are accepted; any other length throws before the loop writes into
        // mix.trims.
        if (trims.length() != 6 && trims.length() != 7) throw new JSONException("Invalid balance");
        for (int i = 0; i < trims.length(); i++)
            mix.trims[i] = clampValues && i < 5 ? PracticeModel.clamp(trims.getDouble(i), -4, 4) : trims.getDouble(i);
        JSONArray fixed = object.optJSONArray("fixedLevels");
        if (fixed != null) { mix.fixedLevels = new double[fixed.length()];
            for (int i = 0; i < fixed.length(); i++) mix.fixedLevels[i] = fixed.getDouble(i); }
        // Runs after every field is filled, so validation sees the clamped values.
        PracticeModel.validateMix(mix);
        return mix;
    }

    public static JSONObject preset(PracticeModel.Preset preset) throws JSONException {
        return new JSONObject().put("id", preset.id).put("name", preset.name).put("mix", mix(preset.mix));
    }

    public static PracticeModel.Preset preset(JSONObject object) throws JSONException {
        return preset(object, false);
    }

    public static PracticeModel.Preset preset(JSONObject object, boolean clampSource) throws JSONException {
        String id = object.getString("id"), name = object.getString("name").trim();
        // Checks the id as stored and the name after trimming, so a name made only of spaces is
        // rejected.
        if (id.isEmpty() || id.length() > 150 || name.isEmpty() || name.length() > 100)
            throw new JSONException("Invalid preset name");
        PracticeModel.Mix mix = mix(object.getJSONObject("mix"), clampSource);
        // Folds the sixth trim into the piano level and resets the trim to 0. Piano -3 with trim 2
        // becomes -1, and piano 5 with trim 4 is capped at 6.
        if (clampSource) { mix.piano = PracticeModel.clamp(mix.piano + mix.trims[5], -60, 6); mix.trims[5] = 0; }
        return new PracticeModel.Preset(id, name, mix);
    }

    public static JSONObject config(PracticeModel.Config config) throws JSONException {
        return new JSONObject().put("id", config.id).put("name", config.name).put("order", config.order)
                .put("rule", config.rule).put("listIds", new JSONArray(config.listIds))
                .put("count", config.count).put("limit", config.limit)
                .put("first", preset(config.first)).put("last", preset(config.last));
    }

    public static PracticeModel.Config config(JSONObject object) throws JSONException {
        return config(object, false);
    }

    public static PracticeModel.Config config(JSONObject object, boolean clampSources) throws JSONException {
        PracticeModel.Config config = new PracticeModel.Config();
        // id and name are optional and default to empty, unlike order, rule, count and limit,
        // which throw when absent.
        config.id = object.optString("id", ""); config.name = object.optString("name", "").trim();
        config.order = object.getString("order"); config.rule = object.getString("rule");
        JSONArray lists = object.optJSONArray("listIds");
        if (lists != null) for (int i = 0; i < lists.length(); i++) {
            // Duplicate list ids are dropped, keeping the first occurrence.
            String listId = lists.getString(i); if (!config.listIds.contains(listId)) config.listIds.add(listId);
        }
        config.count = object.getInt("count"); config.limit = object.getInt("limit");
        config.first = preset(object.getJSONObject("first"), clampSources);
        config.last = preset(object.getJSONObject("last"), clampSources);
        // Called after both presets are read, so it checks the complete config.
        config.validate();
        return config;
    }

    public static JSONObject calibration(PracticeModel.Calibration calibration) throws JSONException {
        return new JSONObject().put("voices", new JSONArray(calibration.voices))
                .put("pianoOffset", calibration.pianoOffset);
    }

    public static PracticeModel.Calibration calibration(JSONObject object) throws JSONException {
        PracticeModel.Calibration calibration = new PracticeModel.Calibration();
        JSONArray voices = object.getJSONArray("voices");
        // Accepts 5 or 7 voice levels; any other length throws before any are copied.
        if (voices.length() != 5 && voices.length() != 7)
            throw new JSONException("Invalid choir balance");
        for (int i = 0; i < voices.length(); i++) calibration.voices[i] = voices.getDouble(i);
        calibration.pianoOffset = object.getDouble("pianoOffset");
        calibration.validate();
        return calibration;
    }
}
