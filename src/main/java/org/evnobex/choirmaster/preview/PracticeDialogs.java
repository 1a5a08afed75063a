/*
 * Builds the practice dialogs in code: a loft balance mixer, a named preset editor, a four-step
 * progression builder, a preparation check, help, and an admin assignment form. Every dialog reads
 * and writes through the shared PlaybackService and its store, and most edits then run the refresh
 * callback so the host screen redraws. The builder works on its own copy of a progression config,
 * saves that copy as the stored draft after each change, and finally sends it as JSON in a
 * foreground service start. The open builder, assignment and balance dialogs are kept in fields so
 * that closeEditors can dismiss them and refreshBalance can rebuild the balance dialog when the
 * playback context changes.
 */
package org.evnobex.choirmaster.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no playback state of its own; everything it shows comes from the activity, service and
 * refresh callback given to the constructor.
 */
public final class PracticeDialogs {
  private final Activity activity;
  private final PlaybackService service;
  private final Runnable refresh;
  /**
   * The builder, assignment and balance dialogs most recently opened; only playerBalance is set
   * back to null on dismissal.
   */
  private AlertDialog activeBuilder;
  private AlertDialog activeAssignment;
  private AlertDialog playerBalance;
  /**
   * Snapshot of currentBalanceKey taken when the balance dialog opened; refreshBalance compares
   * against it.
   */
  private String balanceKey = "";

  /**
   * Dismisses whichever tracked dialogs are still on screen; null entries and already-dismissed
   * dialogs are skipped by the isShowing check.
   */
  public void closeEditors() {
    for (AlertDialog d : new AlertDialog[]{activeBuilder, activeAssignment, playerBalance}) {
      if (d != null && d.isShowing()) d.dismiss();
    }
  }

  /**
   * Returns quietly when the dialog has no window; callers run it after the dialog is shown.
   */
  private void allowKeyboard(AlertDialog dialog) {
    Window w = dialog.getWindow();
    if (w == null) return;
    // Let text fields in the dialog raise the soft keyboard and resize the window around it.
    w.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  public PracticeDialogs(Activity activity, PlaybackService service, Runnable refresh) {
    this.activity = activity;
    this.service = service;
    this.refresh = refresh;
  }

  /**
   * Converts density-independent units to pixels, rounding half up: at density 2.75, dp(16) = 16 ×
   * 2.75 + 0.5 = 44.5, truncated to 44.
   */
  private int dp(int x) {
    return (int) (x * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Vertical padded container used as the body of every dialog built here.
   */
  private LinearLayout column() {
    LinearLayout l = new LinearLayout(activity);
    l.setOrientation(LinearLayout.VERTICAL);
    l.setPadding(dp(16), dp(8), dp(16), dp(12));
    return l;
  }

  /**
   * Horizontal row that fills the parent's width and wraps its height (-1, -2); it is added to the
   * parent right away.
   */
  private LinearLayout row(LinearLayout parent) {
    LinearLayout r = new LinearLayout(activity);
    r.setGravity(Gravity.CENTER_VERTICAL);
    parent.addView(r, new LinearLayout.LayoutParams(-1, -2));
    return r;
  }

  /**
   * Adds a 15sp ink-coloured text line to the parent and returns it, so callers can update the
   * text later.
   */
  private TextView label(LinearLayout parent, String text) {
    TextView t = new TextView(activity);
    t.setText(text);
    t.setTextSize(15);
    t.setTextColor(AppUi.INK);
    t.setPadding(0, dp(6), 0, dp(6));
    parent.addView(t);
    return t;
  }

  /**
   * Zero width with weight 1 lets every button in a row share the width equally. A click runs the
   * action and then refresh; if either throws, the message is shown as a toast, and refresh is
   * skipped when the action fails.
   */
  private Button button(LinearLayout parent, String text, Runnable action) {
    Button b = new Button(activity);
    b.setText(text);
    AppUi.button(b, false);
    parent.addView(b, new LinearLayout.LayoutParams(0, dp(48), 1));
    AppUi.gap(b);
    b.setOnClickListener(v -> {
      try { action.run(); refresh.run(); }
      catch (Exception e) { error(e); }
    });
    return b;
  }

  private ScrollView scroll(View child) {
    ScrollView s = new ScrollView(activity);
    s.addView(child);
    return s;
  }

  /**
   * Single-line sentence-case field capped at 100 characters, added at full width and 50dp high;
   * callers may change the input type afterwards.
   */
  private EditText text(LinearLayout parent, String hint, String value) {
    EditText input = new EditText(activity);
    AppUi.edit(input);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    input.setFocusableInTouchMode(true);
    input.setShowSoftInputOnFocus(true);
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
    input.setText(value);
    input.setHint(hint);
    input.setSingleLine(true);
    parent.addView(input, new LinearLayout.LayoutParams(-1, dp(50)));
    return input;
  }

  /**
   * Runs the callback on every text change. text() sets the initial value before any watcher is
   * attached, so only later edits fire it.
   */
  private void watch(EditText input, Runnable changed) {
    input.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      public void onTextChanged(CharSequence s, int a, int b, int c) { changed.run(); }
      public void afterTextChanged(Editable s) {}
    });
  }

  /**
   * Parses the song limit: blank means 0, that is all songs; whole numbers 1 to 10000 are
   * returned. Anything else, such as "0", "abc" or "20000", marks the field with an error and
   * throws, and the exception message becomes the toast text.
   */
  private int count(EditText input) {
    String raw = input.getText().toString().trim();
    if (raw.isEmpty()) return 0;
    try {
      int n = Integer.parseInt(raw);
      // Throwing here sends out-of-range numbers into the same catch path as parse failures.
      if (n < 1 || n > 10000) throw new Exception();
      return n;
    } catch (Exception e) {
      input.setError("Use a whole number of at least 1, or leave blank for all.");
      throw new IllegalArgumentException("Check the song count.");
    }
  }

  /**
   * Shows the exception message as a long toast.
   */
  private void error(Exception e) {
    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
  }

  /**
   * Receives a copy of the edited mix and the index of the fader that moved.
   */
  private interface Changed { void value(PracticeModel.Mix mix, int part); }

  /**
   * Row of vertical faders over a private copy of a mix, keyed by part index; changes reach the
   * owner only through the Changed callback.
   */
  private final class Mixer {
    final PracticeModel.Mix mix;
    final Map<Integer, NativeFader> faders = new HashMap<>();
    Mixer(LinearLayout parent, PracticeModel.Mix source, Changed changed) {
      // Copying keeps fader drags from writing into the caller's mix until the callback hands a
      // copy over.
      mix = source.copy();
      LinearLayout voices = row(parent);
      // Indices 0–3 are the four voices, 4 is hum, 5 is accompaniment, and 6 is the song's extra
      // part, which defaults to "Obbligato" when no song is loaded.
      String[] voiceNames = {"S", "A", "T", "B", "Hum", "Accomp",
          service.song() == null ? "Obbligato" : service.song().extraName};
      for (int p = 0; p < 7; p++) {
        // Skipped: part 6 unless the song has an obbligato, the listener's own part, the voices
        // and part 6 in hum mode, and hum in voice mode. With part 1, voices and no obbligato this
        // leaves S, T, B and Accomp.
        if ((p == 6 && (service.song() == null || !service.song().obbligato))
            || p == mix.part || ((p < 4 || p == 6) && mix.hum) || (p == 4 && !mix.hum)) continue;
        // The accompaniment fader shows piano plus its trim over −24..+6 dB; the others show their
        // trim over −4..+4 dB.
        boolean accompaniment = p == 5;
        int part = p;
        NativeFader f = new NativeFader(activity, voiceNames[p],
            accompaniment ? mix.piano + mix.trims[5] : mix.trims[p],
            accompaniment ? -24 : -4, accompaniment ? 6 : 4,
            v -> { if (part == 5) { mix.piano = v; mix.trims[5] = 0; } else mix.trims[part] = v;
              paint(); changed.value(mix.copy(), part); });
        faders.put(p, f);
        voices.addView(f, new LinearLayout.LayoutParams(0, dp(220), 1));
      }
    }
    /**
     * Pushes the mix's current values back onto every fader without firing the callback.
     */
    void paint() {
      for (int p : faders.keySet()) faders.get(p).show(p == 5 ? mix.piano + mix.trims[5] : mix.trims[p]);
    }
    /**
     * Resets all trims to 0 and piano to −9. It never calls the Changed callback, so callers must
     * pass the result on themselves.
     */
    void center() { Arrays.fill(mix.trims, 0); mix.piano = -9; paint(); }
    /**
     * Takes only trims and piano from the other mix; part and hum stay the same, so the set of
     * faders built in the constructor still fits.
     */
    void display(PracticeModel.Mix other) {
      mix.trims = other.trims.clone(); mix.piano = other.piano;
      paint();
    }
  }

  /**
   * Opens the loft balance editor. Each fader move is saved through changeCalibration under the
   * scope chosen by the "This song only" box, and the scope box itself updates the service
   * immediately.
   */
  public void balance() {
    LinearLayout body = column();
    // One-element array so the checkbox listener and the fader and Center callbacks share the
    // current scope.
    boolean[] songOnly = {service.songOnly()};
    CheckBox persistent = new CheckBox(activity);
    persistent.setText("This song only");
    persistent.setChecked(songOnly[0]);
    body.addView(persistent);
    persistent.setOnCheckedChangeListener((button, checked) -> {
      songOnly[0] = checked;
      service.calibrationScope(checked);
      refresh.run();
    });
    Mixer mixer = new Mixer(body, service.loftEditingMix(), (mix, part) -> {
      service.changeCalibration(mix, part, songOnly[0]);
      refresh.run();
    });
    label(body, "Your choir-loft balance is saved and applied to presets and every progression pass. "
        + "Other voices: \u00b14 dB. Accompaniment: \u221224 to +6 dB.");
    // The Center button gets a null listener here and a real one in onShow, so pressing it does
    // not close the dialog.
    AlertDialog d = new AlertDialog.Builder(activity).setTitle("Balance").setView(scroll(body))
        .setNeutralButton("Center", null)
        .setPositiveButton("Done", null).create();
    // The dialog is registered and its key snapshotted before show, so refreshBalance can tell
    // whether it has gone stale.
    playerBalance = d;
    balanceKey = currentBalanceKey();
    // Clears the field only if it still points to this dialog, so a replacement opened by
    // refreshBalance is not dropped when the old dialog's dismissal arrives later.
    d.setOnDismissListener(ignored -> { if (playerBalance == d) playerBalance = null; });
    d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
      // After the service recentres, the faders reload from loftEditingMix so they show what was
      // actually stored.
      service.centerCalibration(songOnly[0]);
      mixer.display(service.loftEditingMix());
      refresh.run();
    }));
    d.show();
  }
  /**
   * Joins song id, part, practice index and cycle (or "normal") and the hum flag, for example
   * "id|2|normal|false"; the id is empty when no song is loaded.
   */
  private String currentBalanceKey() {
    return (service.song() == null ? "" : service.song().id) + "|" + service.part + "|"
        + (service.practice == null ? "normal" : service.practice.index + "-" + service.practice.cycle)
        + "|" + service.visibleMix().hum;
  }
  /**
   * Does nothing unless the balance dialog is showing and its key no longer matches; then it
   * closes it and opens a fresh one for the new song, part, pass or hum state.
   */
  public void refreshBalance() {
    if (playerBalance != null && playerBalance.isShowing() && !balanceKey.equals(currentBalanceKey())) {
      playerBalance.dismiss();
      balance();
    }
  }

  /**
   * Edits one progression endpoint's mix for the listener's current part. Every change, including
   * Center, hands the consumer a new Preset with the source's id and name and the edited mix.
   */
  private void endpoint(PracticeModel.Preset source, Consumer<PracticeModel.Preset> consumer, String name) {
    LinearLayout body = column();
    Mixer mixer = new Mixer(body, source.mix.forPart(service.part),
        (mix, part) -> consumer.accept(new PracticeModel.Preset(source.id, source.name, mix)));
    label(body, "Other voices: \u00b14 dB. Accompaniment: \u221224 to +6 dB. Your saved loft balance is also applied during playback.");
    AlertDialog d = new AlertDialog.Builder(activity).setTitle(name).setView(scroll(body))
        .setNeutralButton("Center", null).setPositiveButton("Done", null).create();
    d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
      // center does not notify, so the consumer is called explicitly with the reset mix.
      mixer.center();
      consumer.accept(new PracticeModel.Preset(source.id, source.name, mixer.mix));
    }));
    d.show();
  }

  /**
   * Each call starts a new editor with its own working mix.
   */
  public void presets() {
    new PresetEditor().show();
  }

  /**
   * Keeps the working mix and the id of the chosen stored preset across redraws; draw rebuilds the
   * whole body from this state.
   */
  private final class PresetEditor {
    AlertDialog dialog;
    LinearLayout body;
    EditText name;
    /**
     * Starts from the mix currently heard, which the "Current mix" entry stands for.
     */
    PracticeModel.Mix mix = service.visibleMix();
    String selected = "";
    void show() {
      body = column();
      dialog = new AlertDialog.Builder(activity).setTitle("Named practice presets")
          .setView(scroll(body)).setNegativeButton("Close", null).create();
      draw("");
      dialog.show();
    }
    /**
     * Rebuilds every view; editingName becomes the name field's text so a redraw does not lose
     * typed input.
     */
    void draw(String editingName) {
      body.removeAllViews();
      // Spinner position 0 is "Current mix", so the stored preset for position p is sources.get(p
      // − 1).
      List<PracticeModel.Preset> sources = PracticeModel.ranked(service.store.presets, true);
      List<String> names = new ArrayList<>();
      names.add("Current mix");
      for (int i = 0; i < sources.size(); i++)
        names.add(PracticeModel.label(sources.get(i), i));
      Spinner preset = new Spinner(activity);
      AppUi.selector(preset);
      preset.setAdapter(AppUi.adapter(activity, names));
      body.addView(preset);
      preset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // Position 0 is ignored; a freshly drawn spinner also reports its initial position 0,
          // and returning here keeps that from triggering another redraw.
          if (position == 0) return;
          PracticeModel.Preset source = sources.get(position - 1);
          mix = source.mix.forPart(service.part);
          selected = source.id;
          // Loads the preset's mix for the current part and remembers its id. The name field gets
          // the preset name, with " — mine" appended when builtIndex finds it among the built-ins;
          // after the redraw the spinner shows "Current mix" again.
          draw(PracticeModel.builtIndex(source.id) >= 0 ? source.name + " \u2014 mine" : source.name);
        }
        public void onNothingSelected(AdapterView<?> parent) {}
      });
      name = text(body, "Name this preset", editingName);
      LinearLayout toggle = row(body);
      // The label shows the current mode; tapping flips hum and redraws, keeping the typed name.
      button(toggle, mix.hum ? "Hum" : "Voices", () -> {
        mix.hum = !mix.hum;
        draw(name.getText().toString());
      });
      TextView pair = label(body, "");
      // The 0–100 slider is mapped to the me/others levels by mix.sliderProgress; Locale.US fixes
      // the decimal point, giving text such as "Me +1.5 dB · Others -3.0 dB".
      SeekBar slider = new SeekBar(activity); AppUi.slider(slider); slider.setMax(100); slider.setProgress(mix.sliderProgress()); body.addView(slider);
      pair.setText(String.format(Locale.US, "Me %+.1f dB · Others %+.1f dB", mix.me(), mix.other()));
      slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
          // Only user drags change the mix; setProgress during a redraw is ignored.
          if (user) { mix.sliderProgress(value); pair.setText(String.format(Locale.US,
              "Me %+.1f dB · Others %+.1f dB", mix.me(), mix.other())); }
        }
        public void onStartTrackingTouch(SeekBar seekBar) {}
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });
      // The mixer edits its own copy, so its trims and piano are copied back into the editor's
      // working mix on every change.
      new Mixer(body, mix, (next, part) -> { this.mix.trims = next.trims.clone(); this.mix.piano = next.piano; });
      LinearLayout actions = row(body);
      // Saves under the typed name, then closes the editor.
      button(actions, "Save preset", () -> {
        service.store.savePreset(name.getText().toString(), mix);
        Toast.makeText(activity, "Preset saved", Toast.LENGTH_SHORT).show();
        refresh.run();
        dialog.dismiss();
      });
      // Delete is offered only when a stored preset is selected and builtIndex does not find it
      // among the built-ins.
      if (PracticeModel.builtIndex(selected) < 0 && !selected.isEmpty())
        button(actions, "Delete", () -> new AlertDialog.Builder(activity)
            .setMessage("Delete this named preset? Saved progressions keep their own mix copies.")
            .setNegativeButton("Cancel", null).setPositiveButton("Delete", (x, y) -> {
              service.store.deletePreset(selected); refresh.run(); dialog.dismiss();
            }).show());
      label(body, "Presets change balance only. Normal/Slow remains your global choice.");
    }
  }

  /**
   * Does nothing when requiredLocked reports true; otherwise it pauses playback and edits a copy
   * of the given config, or of the stored draft when none is given.
   */
  public void builder(PracticeModel.Config initial) {
    if (service.requiredLocked()) return;
    service.pause();
    new Builder((initial == null ? service.store.draft : initial).copy()).show();
  }

  /**
   * Four-step wizard; step runs from 0 to 3. ruleCount is the limit field, present only while step
   * 0 shows a count-based rule, and starting blocks a second start once one is under way.
   */
  private final class Builder {
    PracticeModel.Config config;
    int step = 0; AlertDialog dialog; LinearLayout body; ScrollView pages;
    boolean starting = false; EditText ruleCount;
    Builder(PracticeModel.Config start) { config = start; }
    /**
     * Every change stores a copy of the working config as the draft, saves the store and refreshes
     * the host.
     */
    void persist() {
      service.store.draft = config.copy();
      service.store.save();
      refresh.run();
    }
    void show() {
      body = column();
      pages = scroll(body);
      // Close saves the draft. Back and Next get null listeners here and real ones in onShow, so
      // they change pages without dismissing.
      dialog = new AlertDialog.Builder(activity).setTitle("Build Progression")
          .setView(pages).setNegativeButton("Close", (x, y) -> persist())
          .setNeutralButton("Back", null).setPositiveButton("Next", null).create();
      activeBuilder = dialog;
      // Cancelling the dialog also saves the draft.
      dialog.setOnCancelListener(x -> persist());
      dialog.setOnShowListener(x -> {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
          step = Math.max(0, step - 1); draw();
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
          try {
            // Next checks the limit field, the config and that at least one song matches before it
            // moves on; on the last step it starts without saving.
            if (ruleCount != null) config.limit = count(ruleCount);
            config.validate();
            if (service.progressionSongs(config) == 0)
              throw new IllegalArgumentException("Choose at least one active song.");
            if (step == 3) finishAndStart(false);
            else { step++; draw(); }
          } catch (Exception e) { error(e); }
        });
        // The first draw happens in onShow because navigation needs the dialog buttons, which
        // exist only after show.
        draw();
      });
      dialog.show();
    }
    void navigation() {
      allowKeyboard(dialog);
      // Before show the buttons are null, so only the keyboard setting is applied.
      if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) == null) return;
      // INVISIBLE rather than GONE keeps Back's space, so the other buttons do not shift on step
      // 0.
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(step == 0 ? View.INVISIBLE : View.VISIBLE);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(step == 3 ? (Library.admin ? "Start" : "Start practice") : "Next");
      // Next or Start stays disabled while the rule matches no songs.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(service.progressionSongs(config) > 0);
    }
    /**
     * Converts library songs into model songs carrying id, performance, scheduled and posted dates
     * and the hum flag.
     */
    List<PracticeModel.Song> songCatalog() {
      List<PracticeModel.Song> catalog = new ArrayList<>();
      for (Library.Song s : service.songs)
        catalog.add(new PracticeModel.Song(s.id, s.performance, s.scheduled, s.postedAt, s.hum));
      return catalog;
    }
    /**
     * Songs that the "all" rule accepts under today's date with the config's other settings,
     * ordered by performance date, or scheduled date when there is none.
     */
    List<Library.Song> listSongs() {
      PracticeModel.Config all = config.copy();
      all.rule = "all";
      Set<String> eligible = new HashSet<>();
      for (PracticeModel.Song s : PracticeModel.select(songCatalog(), all, LocalDate.now().toString()))
        eligible.add(s.id);
      List<Library.Song> result = new ArrayList<>();
      for (Library.Song s : service.songs) if (eligible.contains(s.id)) result.add(s);
      result.sort((a, b) -> {
        String dateA = a.performance.isEmpty() ? a.scheduled : a.performance;
        String dateB = b.performance.isEmpty() ? b.scheduled : b.performance;
        // Songs with neither date sort after dated ones; dates are compared as plain strings.
        if (dateA.isEmpty()) return dateB.isEmpty() ? 0 : 1;
        if (dateB.isEmpty()) return -1;
        return dateA.compareTo(dateB);
      });
      return result;
    }
    void endpointRow(boolean first, boolean hum) {
      PracticeModel.Preset selected = first ? config.first : config.last;
      LinearLayout row = row(body); TextView title = new TextView(activity);
      title.setText(first ? "First pass" : "Last pass"); title.setTextSize(16);
      row.addView(title, new LinearLayout.LayoutParams(0, -2, 2));
      // Reads config.first or config.last at click time, so the balance edits whichever preset is
      // chosen then. Every change persists the draft.
      button(row, "Balance", () -> endpoint(first ? config.first : config.last,
          value -> { if (first) config.first = value; else config.last = value; persist(); },
          first ? "First pass balance" : "Last pass balance"));
      // Offers the ranked presets for the current hum mode; the current choice is matched by id.
      List<PracticeModel.Preset> choices = PracticeModel.ranked(service.store.presets, hum);
      List<String> names = new ArrayList<>();
      int chosen = -1;
      for (int i = 0; i < choices.size(); i++) {
        names.add(PracticeModel.label(choices.get(i), i));
        if (choices.get(i).id.equals(selected.id)) chosen = i;
      }
      // A preset not found among the stored ones is appended under its own name, so the spinner
      // can still show it as selected.
      if (chosen < 0) { choices.add(selected.copy()); names.add(selected.name); chosen = choices.size() - 1; }
      Spinner spinner = new Spinner(activity);
      AppUi.selector(spinner);
      spinner.setAdapter(AppUi.adapter(activity, names));
      spinner.setSelection(chosen);
      body.addView(spinner, new LinearLayout.LayoutParams(-1, dp(50)));
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          PracticeModel.Preset changed = first ? config.first : config.last;
          PracticeModel.Preset picked = choices.get(position);
          // Only a different id replaces the endpoint. This ignores the spinner's initial callback
          // and keeps mix edits made through Balance, which leave the id unchanged.
          if (!changed.id.equals(picked.id)) {
            if (first) config.first = picked.copy();
            else config.last = picked.copy();
            persist();
          }
        }
        public void onNothingSelected(AdapterView<?> parent) {}
      });
    }
    /**
     * Rebuilds the page for the current step, then updates the buttons and scrolls to the top.
     */
    void draw() {
      // Cleared on every page so Next and finishAndStart read a limit only when this draw created
      // the field.
      body.removeAllViews(); ruleCount = null;
      String[] titles = {"Songs", "Passes and order", "First and last pass balance", "Review and start"};
      label(body, "Step " + (step + 1) + " of 4 · " + titles[step]);
      if (step == 0) {
        if (!service.store.progressions.isEmpty()) {
          List<String> names = new ArrayList<>(); names.add("Load a saved progression…");
          for (PracticeModel.Config c : service.store.progressions) names.add(c.name);
          Spinner saved = new Spinner(activity);
          AppUi.selector(saved);
          saved.setAdapter(AppUi.adapter(activity, names));
          body.addView(saved);
          saved.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              // Replaces the working config with a copy of the saved progression, then persists
              // and redraws; position 0 is the prompt.
              if (position > 0) { config = service.store.progressions.get(position - 1).copy(); persist(); draw(); }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
          });
        }
        RadioGroup group = new RadioGroup(activity);
        String[] values = {"all", "list", "next", "count", "new"};
        String[] names = {"All", "List", "Next", "Next X", "New X"};
        for (int i = 0; i < values.length; i++) {
          RadioButton button = new RadioButton(activity); button.setText(names[i]);
          // Ids 200+i map back to rule values through id − 200: "Next X" gets id 203, which is
          // "count".
          button.setId(200 + i); button.setTextSize(14); group.addView(button);
          button.setChecked(config.rule.equals(values[i]));
        }
        body.addView(group);
        group.setOnCheckedChangeListener((radio, id) -> {
          config.rule = values[id - 200]; persist(); draw();
        });
        // Only "count" and "new" take a limit; a limit of 0 is shown as blank, which means all
        // songs.
        if (config.rule.equals("count") || config.rule.equals("new")) {
          ruleCount = text(body, "Number of songs · blank means all", config.limit == 0 ? "" : String.valueOf(config.limit));
          ruleCount.setInputType(InputType.TYPE_CLASS_NUMBER);
          ruleCount.setImeOptions(EditorInfo.IME_ACTION_DONE);
          EditText count = ruleCount;
          watch(count, () -> {
            // Valid text is persisted right away; invalid text gets the field error from count and
            // disables Next instead of showing a toast.
            try { config.limit = count(count); persist(); navigation(); }
            catch (Exception e) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); }
          });
        }
        // The list checkboxes keep this count current without a full redraw.
        TextView availableText = label(body, service.progressionSongs(config) + " active songs");
        if (config.rule.equals("list")) {
          // Only songs eligible under the "all" rule can be ticked, in date order.
          List<Library.Song> available = listSongs();
          LinearLayout controls = row(body);
          button(controls, "Select all", () -> {
            config.listIds.clear();
            for (Library.Song s : available) config.listIds.add(s.id);
            persist(); draw();
          });
          button(controls, "Clear", () -> { config.listIds.clear(); persist(); draw(); });
          LinearLayout list = column();
          for (Library.Song song : available) {
            CheckBox box = new CheckBox(activity); box.setText(song.title);
            box.setChecked(config.listIds.contains(song.id)); list.addView(box);
            box.setOnCheckedChangeListener((button, checked) -> {
              List<String> ids = config.listIds;
              if (checked) {
                // The contains check keeps an id from being stored twice.
                if (!ids.contains(song.id)) config.listIds.add(song.id);
              } else ids.remove(song.id);
              persist(); availableText.setText(service.progressionSongs(config) + " active songs");
              navigation();
            });
          }
          body.addView(scroll(list), new LinearLayout.LayoutParams(-1, dp(200)));
        }
      } else if (step == 1) {
        label(body, "Passes per song"); Spinner count = new Spinner(activity);
        AppUi.selector(count);
        count.setAdapter(AppUi.adapter(activity, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"}));
        // Spinner positions 0–8 stand for 1–9 passes, so the selection is count − 1.
        count.setSelection(config.count - 1); body.addView(count);
        count.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The comparison skips the spinner's initial callback and leaves the draft unchanged
            // when nothing differs.
            if (config.count != position + 1) { config.count = position + 1; persist(); }
          }
          public void onNothingSelected(AdapterView<?> parent) {}
        });
        LinearLayout buttons = row(body);
        // Quick buttons set the count and redraw so the spinner shows the new value.
        for (int n : new int[]{3, 4, 5}) button(buttons, String.valueOf(n), () -> {
          config.count = n; persist(); draw();
        });
        label(body, "Practice order"); RadioGroup group = new RadioGroup(activity);
        String[] values = {"song", "playlist"}; String[] names = {"All passes for one song at a time", "All songs in one pass at a time"};
        for (int i = 0; i < 2; i++) {
          RadioButton button = new RadioButton(activity); button.setText(names[i]);
          button.setTextSize(14); button.setId(100 + i); group.addView(button);
          button.setChecked(config.order.equals(values[i]));
        }
        body.addView(group);
        group.setOnCheckedChangeListener((radio, id) -> {
          // Id 100 is "song" order; any other id is "playlist".
          config.order = id == 100 ? "song" : "playlist"; persist();
        });
      } else if (step == 2) {
        // In voice mode both endpoints are converted by voicePreset; the last-pass row appears
        // only when there is more than one pass.
        boolean hum = service.progressionHum(config);
        if (!hum) { config.first = PracticeModel.voicePreset(config.first);
          config.last = PracticeModel.voicePreset(config.last); }
        endpointRow(true, hum);
        if (config.count > 1) endpointRow(false, hum);
        // Persists here so the voicePreset conversion reaches the draft even if nothing else
        // changes.
        persist();
      } else {
        label(body, service.progressionSongs(config) + " songs · " + config.count + " passes per song");
        label(body, config.order.equals("song") ? "All passes for one song at a time"
            : "All songs in one pass at a time");
        label(body, "First: " + config.first.name + (config.count > 1 ? "; last: " + config.last.name : ""));
        Set<String> eligible = new HashSet<>();
        // Review titles come from listSongs, so they appear in date order, filtered to the songs
        // the real rule selects today.
        for (PracticeModel.Song s : PracticeModel.select(songCatalog(), config, LocalDate.now().toString()))
          eligible.add(s.id);
        for (Library.Song s : listSongs()) if (eligible.contains(s.id)) label(body, s.title);
        EditText name = text(body, "Progression name (optional)", config.name);
        watch(name, () -> { config.name = name.getText().toString(); persist(); });
        LinearLayout actions = row(body);
        // Takes the typed name first, so the save uses it even if the watcher has not fired.
        button(actions, "Save & start", () -> { config.name = name.getText().toString(); finishAndStart(true); });
        if (Library.admin) button(actions, "Assign", () -> assign(config.copy()));
        // Shown only for a saved progression (non-empty id). Deleting clears id and name, so the
        // draft becomes unsaved.
        if (!config.id.isEmpty()) button(actions, "Delete saved", () -> new AlertDialog.Builder(activity)
            .setMessage("Delete this saved progression?").setNegativeButton("Cancel", null)
            .setPositiveButton("Delete", (x, y) -> {
              service.store.deleteProgression(config.id); config.id = ""; config.name = "";
              persist(); draw();
            }).show());
      }
      navigation();
      // Posted so the scroll runs after the new page is laid out.
      pages.post(() -> pages.scrollTo(0, 0));
    }
    void finishAndStart(boolean save) {
      if (starting) return;
      try {
        // validate and the song check run whether or not a limit field exists.
        if (ruleCount != null) config.limit = count(ruleCount); config.validate();
        if (service.progressionSongs(config) == 0)
          throw new IllegalArgumentException("No active songs match this rule.");
        if (save) {
          service.store.saveProgression(config);
          // After saving, the working config is replaced by the stored entry whose name matches,
          // ignoring case and surrounding spaces.
          for (PracticeModel.Config saved : service.store.progressions)
            if (saved.name.equalsIgnoreCase(config.name.trim())) { config = saved.copy(); break; }
        }
        persist();
        PracticeModel.Config started = config.copy();
        // Set before dismissing so repeated taps do nothing; it is reset only when a step fails.
        starting = true;
        // Hide the keyboard before closing the dialog.
        View focused = dialog.getCurrentFocus();
        if (focused != null) {
          ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
              .hideSoftInputFromWindow(focused.getWindowToken(), 0);
          focused.clearFocus();
        }
        dialog.dismiss();
        // Starts from a copy, posted to the activity's decor view so it runs after the dismissal
        // has been queued.
        activity.getWindow().getDecorView().post(() -> start(started));
      } catch (Exception e) { starting = false; error(e); }
    }
  }

  /**
   * Sends the config as JSON in the "config" extra with the "progression" action through a
   * foreground service start; failures show as a toast.
   */
  public void start(PracticeModel.Config config) {
    if (service.requiredLocked()) return;
    try {
      Intent i = new Intent(activity, PlaybackService.class)
          .setAction(PlaybackService.PLAN).putExtra("config", PracticeJson.config(config).toString());
      activity.startForegroundService(i);
    } catch (Exception e) { error(e); }
  }

  public void preparationCheck() {
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), dp(12), dp(16), dp(12));
    TextView report = new TextView(activity);
    report.setTextSize(14);
    report.setTextIsSelectable(true);
    // An empty stored report means no check has run yet, so instructions are shown instead.
    String saved = service.preparationReport();
    report.setText(saved.isEmpty()
        ? "Pause playback, then choose Fresh check. It downloads and prepares the "
            + "selected song at Normal speed in a separate temporary test area. "
            + "Sign-in, balances, saved progressions and ready songs stay intact.\n\n"
            + "Keep this screen visible for the first test. When it finishes, open Help, "
            + "then Preparation check and use Copy report."
        : saved);
    body.addView(report);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(body);
    new AlertDialog.Builder(activity).setTitle("Preparation check").setView(scroll)
        .setNegativeButton("Close", null)
        .setNeutralButton("Copy report", (x, y) -> {
          ClipboardManager cb = (ClipboardManager)
              activity.getSystemService(Activity.CLIPBOARD_SERVICE);
          cb.setPrimaryClip(ClipData.newPlainText(
              "ChoirMaster preparation", service.preparationReport()));
          Toast.makeText(activity, "Report copied", Toast.LENGTH_SHORT).show();
        })
        .setPositiveButton("Fresh check", (x, y) -> {
          // A fresh check is refused while the service is playing or loading.
          if (service.playing || service.loading) {
            Toast.makeText(activity, "Pause playback first.", Toast.LENGTH_LONG).show();
          } else {
            activity.startForegroundService(new Intent(activity, PlaybackService.class)
                .setAction(PlaybackService.CHECK));
          }
        })
        .show();
  }

  public void help() {
    // Besides the help text, the buttons open the preparation check or a confirmation before
    // restoreDefaults; the restore is followed by a refresh.
    new AlertDialog.Builder(activity).setTitle("Help")
        .setMessage(
            "Norm./Slow selects 100% or 85%. Progressions change balance only.\n\n"
            + "Voices/Hum selects the support; accompaniment stays independent. "
            + "Me/Others follows the current preset. Balance saves your choir-loft "
            + "correction for other voices and accompaniment. It applies on top of "
            + "presets and every progression pass.\n\n"
            + "Tap any rewind button again within one second to go back another phrase. "
            + "Hold ≪ or ≫ to move through the timeline; hold A or AS to set accent. "
            + "≪ and ≫ restore your Normal/Slow preference.\n\n"
            + "Balance corrections are saved automatically; This song only makes a "
            + "recording-specific exception. Me/Others or preset changes during "
            + "practice still affect the current pass.\n\n"
            + "Choose a queue mode to return to ordinary playback. Saved progression "
            + "buttons always use the current active songs matching their saved rule.")
        .setNegativeButton("Preparation check", (x, y) -> preparationCheck())
        .setPositiveButton("Close", null)
        .setNeutralButton("Restore all defaults", (x, y) -> new AlertDialog.Builder(activity)
            .setMessage("Restore normal mixes, song balances, speed and accent defaults? "
                + "Saved presets and progressions will be kept.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Restore", (xx, yy) -> { service.restoreDefaults(); refresh.run(); })
            .show())
        .show();
  }

  /**
   * Loads the members and CSRF value off the UI thread, then builds the form on it; a failed load
   * shows a toast.
   */
  private void assign(PracticeModel.Config config) {
    new Thread(() -> {
      try {
        JSONObject data = Library.json("/api/admin/assignments");
        activity.runOnUiThread(() -> {
          LinearLayout body = column();
          EditText title = text(body, "Assignment name", config.name.isEmpty()
              ? "Practice progression" : config.name);
          Spinner scope = new Spinner(activity), part = new Spinner(activity),
              member = new Spinner(activity);
          for (Spinner item : new Spinner[]{scope, part, member}) {
            AppUi.selector(item);
            body.addView(item, new LinearLayout.LayoutParams(-1, dp(50)));
          }
          scope.setAdapter(AppUi.adapter(activity, new String[]{
              "Mandatory for all", "Mandatory for part", "Mandatory for individual name"}));
          String[] parts = {"Soprano", "Alto", "Tenor", "Bass"};
          part.setAdapter(AppUi.adapter(activity, parts));
          // Part 6 falls back to the regular part, since this spinner offers only indices 0–3.
          part.setSelection(service.part == 6 ? service.regularPart : service.part);
          JSONArray people = data.optJSONArray("members");
          List<String> labels = new ArrayList<>();
          // Labels keep the order of the members array, so a member spinner position maps straight
          // back to people.getJSONObject(position).
          if (people != null) for (int i = 0; i < people.length(); i++)
            labels.add(people.optJSONObject(i).optString("name")
                + (people.optJSONObject(i).optBoolean("isSelf") ? " (me)" : ""));
          member.setAdapter(AppUi.adapter(activity, labels));
          label(body, "Everyone means approved members except the assigning admin. "
              + "Part assignments apply when members practice that voice part. "
              + "Completed passes keep their credit across breaks.");
          AlertDialog d = new AlertDialog.Builder(activity).setTitle("Assign mandatory practice")
              .setView(scroll(body)).setNegativeButton("Cancel", null)
              .setPositiveButton("Assign", null).create();
          // Shows the part or member picker to match the scope. Assign is disabled for the
          // individual scope when there are no members, and is null-checked because the first
          // callback can come before show.
          scope.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              part.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
              member.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
              if (d.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(position != 2 || !labels.isEmpty());
            }
            public void onNothingSelected(AdapterView<?> parent) {}
          });
          activeAssignment = d;
          d.setOnShowListener(x -> {
            allowKeyboard(d);
            // Both pickers start hidden because the scope spinner opens at "Mandatory for all".
            part.setVisibility(View.GONE); member.setVisibility(View.GONE);
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
              try {
                // Expands the config into today's plan; each step sends its song id, pass number
                // and the preset's levels for the current part and that song's hum flag.
                config.validate();
                List<PracticeModel.Song> catalog = new ArrayList<>();
                for (Library.Song s : service.songs)
                  catalog.add(new PracticeModel.Song(s.id, s.performance, s.scheduled, s.postedAt, s.hum));
                PracticeModel.Session plan = new PracticeModel.Session(config, catalog,
                    LocalDate.now().toString());
                JSONArray steps = new JSONArray();
                for (PracticeModel.Step s : plan.steps) {
                  Library.Song song = null;
                  // Takes the last library song with the step's id.
                  for (Library.Song item : service.songs) if (item.id.equals(s.songId)) song = item;
                  double[] levels = s.preset.mix.forPart(service.part)
                      .levels(song.hum, false, 0);
                  steps.put(new JSONObject().put("songId", s.songId).put("pass", s.pass)
                      .put("levels", new JSONArray(levels)));
                }
                int selectedScope = scope.getSelectedItemPosition();
                // Scope 0 posts "all" with an empty target, 1 posts "part" with the part name, and
                // 2 posts "member" with the chosen member's id.
                JSONObject request = new JSONObject().put("name", title.getText().toString())
                    .put("scope", selectedScope == 0 ? "all" : selectedScope == 1 ? "part" : "member")
                    .put("target", selectedScope == 1 ? parts[part.getSelectedItemPosition()]
                        : selectedScope == 2 ? people.getJSONObject(member.getSelectedItemPosition()).getString("id") : "")
                    .put("part", RequiredPractice.part(service.part)).put("steps", steps);
                // Assign stays disabled during the post, so it cannot be sent twice; it is enabled
                // again only after a failure.
                d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                new Thread(() -> {
                  try {
                    // Posts with the CSRF value from the member fetch; on success the dialog
                    // closes and required practice is reloaded.
                    Library.postUsage("/api/admin/assignments", request, data.optString("csrf"));
                    activity.runOnUiThread(() -> {
                      d.dismiss(); service.refreshRequiredPractice();
                      Toast.makeText(activity, "Assigned. Review or cancel on the Assignments admin page.", Toast.LENGTH_LONG).show();
                    });
                  } catch (Exception e2) { activity.runOnUiThread(() -> {
                    error(e2); d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                  }); }
                }, "assign-practice").start();
              } catch (Exception e1) { error(e1); }
            });
          });
          d.show();
        });
      } catch (Exception e) { activity.runOnUiThread(() -> error(e)); }
    }, "assignment-members").start();
  }
}
