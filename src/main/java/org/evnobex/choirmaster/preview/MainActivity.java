/*
 * The app's start and main screen. It binds PlaybackService (creating it when needed), follows it
 * through the service's listener and asks it to load the songs when they are not loaded yet. The
 * screen is built in code, styled with AppUi, in a scroll view; every control calls one of the
 * service's public methods or opens one of PracticeDialogs, and refresh brings each view in line
 * with the service after every state change. A ticker moves the position while the screen shows.
 */
package org.evnobex.choirmaster.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends Activity {
    private static final String[] QUEUE_LABELS = {"All", "List", "Next X", "New X"}, QUEUE_MODES = {"All", "List", "Next", "New"};
    /**
     * Null until the binding arrives and again after the activity goes; every control checks it.
     */
    private PlaybackService service;
    private PracticeDialogs dialogs;
    private AppUpdates updates;
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout screen, progressionRow, noticePanel, updatePanel;
    private TextView status, practice, memory, time, notice, clarification, update;
    private Spinner songChooser, presetChooser, queueChooser;
    private DisplaySeekBar position;
    private SeekBar meOthers;
    private EditText queueCount;
    private Button anthems, hymns, play, voices, hum, normal, slow, extraPart, ahead;
    private final Button[] parts = new Button[4];
    /** Controls that required practice locks; Play, ≪, Refresh music, My access and Help stay. */
    private final List<View> ordinary = new ArrayList<>();
    private String downloadAddress = "";
    /**
     * What the choosers last showed, so a refresh only rebuilds them when their content changed;
     * updating is set while refresh moves a chooser, so its listener does not call the service.
     */
    private List<Library.Song> shownSongs;
    private List<PracticeModel.Preset> shownPresets = new ArrayList<>();
    private String shownPresetKey = "", shownProgressions = "";
    private boolean updating, dragging;
    /** The rewind button tapped last and when, so a second tap within a second goes one more phrase back. */
    private String lastRewind = ""; private long lastRewindAt; private int rewindCount;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((PlaybackService.LocalBinder) binder).service();
            dialogs = new PracticeDialogs(MainActivity.this, service, MainActivity.this::refresh);
            // notifyState runs the listener on the main thread, so the screen follows each change.
            service.listener = MainActivity.this::refresh;
            if (!service.libraryReady) service.loadLibrary();
            refresh();
        }
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    /** Moves the seek bar and the time four times a second while the screen shows. */
    private final Runnable ticker = new Runnable() { @Override public void run() { showPosition(); main.postDelayed(this, 250); } };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        int pad = AppUi.dp(this, 12);
        screen.setPadding(pad, pad, pad, pad);
        status = text(16); practice = text(14); memory = text(12);
        memory.setTextColor(AppUi.MUTED);
        // Shown until the singer acknowledges the usage-timing notice; nothing is timed before.
        noticePanel = panel();
        notice = text(noticePanel, 14); clarification = text(noticePanel, 13);
        AppUi.button(button(row(noticePanel), "Acknowledge", () -> { service.usage.acknowledge(); refresh(); }), true);
        // Shown while a newer release can be installed.
        updatePanel = panel();
        update = text(updatePanel, 14);
        AppUi.button(button(row(updatePanel), "Download update", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadAddress)))), true);
        updates = new AppUpdates(this, (version, url) -> { downloadAddress = url; update.setText("ChoirMaster " + version + " is available."); updatePanel.setVisibility(version.isEmpty() ? View.GONE : View.VISIBLE); });

        LinearLayout access = row();
        button(access, "Refresh music", () -> service.loadLibrary());
        button(access, "My access", this::myAccess);
        LinearLayout library = row();
        anthems = button(library, "Anthems", () -> service.selectLibrary("anthem"));
        hymns = button(library, "Hymns", () -> service.selectLibrary("hymn"));

        songChooser = chooser((index) -> { if (index != service.songs.indexOf(service.song())) service.select(index); });
        LinearLayout transport = row();
        Button previous = button(transport, "Previous", () -> service.skip(-1));
        play = button(transport, "Play", () -> {
            // Play goes through the start command, as the notification does, so the service stays in the foreground.
            if (service.playing || service.loading) service.pause();
            else startForegroundService(new Intent(this, PlaybackService.class).setAction(PlaybackService.PLAY));
        });
        AppUi.button(play, true);
        Button next = button(transport, "Next", () -> service.skip(1));

        position = new DisplaySeekBar(this);
        AppUi.slider(position);
        screen.addView(position);
        position.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) { if (user && !dragging) service.seek(value / 10.0); }
            @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar bar) { dragging = false; service.seek(bar.getProgress() / 10.0); }
        });
        time = text(14);

        LinearLayout moves = row();
        Button back = button(moves, "≪", () -> rewind("≪", false, false));
        Button accent = button(moves, "A", () -> rewind("A", true, false));
        Button accentSlow = button(moves, "AS", () -> rewind("AS", true, true));
        ahead = button(moves, "≫", () -> service.forward());
        holdRepeats(back, () -> service.rewind(1, false, false));
        holdRepeats(ahead, () -> service.forward());
        for (Button button : new Button[]{accent, accentSlow}) button.setOnLongClickListener(v -> { accentAmount(); return true; });

        LinearLayout speed = row();
        normal = button(speed, "Norm.", () -> service.setSpeed(100));
        slow = button(speed, "Slow", () -> service.setSpeed(85));
        LinearLayout part = row();
        String[] names = {"S", "A", "T", "B"};
        for (int index = 0; index < 4; index++) { int selected = index; parts[index] = button(part, names[index], () -> service.setPart(selected)); }
        extraPart = button(part, "Obbligato", () -> service.setPart(6));

        LinearLayout support = row();
        voices = button(support, "Voices", () -> support(false));
        hum = button(support, "Hum", () -> support(true));
        TextView pair = text(14);
        pair.setText("Me / Others");
        meOthers = new SeekBar(this);
        AppUi.slider(meOthers);
        meOthers.setMax(100);
        screen.addView(meOthers);
        meOthers.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (!user) return;
                PracticeModel.Mix edited = service.visibleMix(); edited.sliderProgress(value);
                act(() -> service.changeMix(edited, service.songOnly()));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        // Position 0 stands for the singer's own mix; position p is shownPresets.get(p - 1).
        presetChooser = chooser((index) -> { if (index > 0 && !shownPresets.get(index - 1).id.equals(service.presetId)) service.choosePreset(shownPresets.get(index - 1)); });

        LinearLayout queue = row();
        queueChooser = new Spinner(this);
        AppUi.selector(queueChooser);
        queueChooser.setAdapter(AppUi.adapter(this, QUEUE_LABELS));
        queue.addView(queueChooser, new LinearLayout.LayoutParams(0, AppUi.dp(this, 48), 2));
        AppUi.gap(queueChooser);
        queueChooser.setOnItemSelectedListener(selected((index) -> { if (!QUEUE_MODES[index].equals(service.mode)) queue(); }));
        queueCount = new EditText(this);
        AppUi.edit(queueCount);
        queueCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        queueCount.setHint("Count");
        queue.addView(queueCount, new LinearLayout.LayoutParams(0, AppUi.dp(this, 48), 1));
        AppUi.gap(queueCount);
        queueCount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { if (!updating) queue(); }
        });
        Button editList = button(queue, "Edit list", this::editList);

        LinearLayout tools = row();
        Button balance = button(tools, "Balance", () -> dialogs.balance());
        Button presets = button(tools, "Presets", () -> dialogs.presets());
        button(tools, "Help", () -> dialogs.help());
        Button build = button(row(), "Build progression", () -> dialogs.builder(null));
        progressionRow = row();
        for (View control : new View[]{anthems, hymns, songChooser, previous, next, accent, accentSlow, normal, slow, parts[0], parts[1], parts[2], parts[3], extraPart,
                voices, hum, meOthers, presetChooser, queueChooser, queueCount, editList, balance, presets, build}) ordinary.add(control);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(AppUi.PAGE);
        scroll.addView(screen);
        setContentView(scroll);
        bindService(new Intent(this, PlaybackService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override protected void onStart() { super.onStart(); main.post(ticker); updates.start(); }
    @Override protected void onStop() { main.removeCallbacks(ticker); updates.stop(); super.onStop(); }

    @Override protected void onDestroy() {
        updates.close();
        if (service != null) service.listener = null;
        unbindService(connection);
        service = null;
        super.onDestroy();
    }

    private TextView text(int size) { return text(screen, size); }

    private TextView text(LinearLayout parent, int size) {
        TextView view = new TextView(this);
        view.setTextColor(AppUi.INK);
        view.setTextSize(size);
        parent.addView(view);
        return view;
    }

    private LinearLayout row() { return row(screen); }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /** A pale bordered box, hidden until refresh has something for it. */
    private LinearLayout panel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(AppUi.panel(this, AppUi.PALE, 10));
        int pad = AppUi.dp(this, 9);
        panel.setPadding(pad, pad, pad, pad);
        panel.setVisibility(View.GONE);
        screen.addView(panel, new LinearLayout.LayoutParams(-1, -2));
        AppUi.gap(panel);
        return panel;
    }

    /** Buttons share their row's width; a refused action shows its message. */
    private Button button(LinearLayout row, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        AppUi.button(button, false);
        row.addView(button, new LinearLayout.LayoutParams(0, AppUi.dp(this, 48), 1));
        AppUi.gap(button);
        button.setOnClickListener(v -> act(action));
        return button;
    }

    private void act(Runnable action) {
        if (service == null) return;
        try { action.run(); } catch (RuntimeException refused) { Toast.makeText(this, refused.getMessage(), Toast.LENGTH_LONG).show(); }
    }

    private interface Chosen { void index(int index); }

    private AdapterView.OnItemSelectedListener selected(Chosen chosen) {
        return new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) { if (!updating) act(() -> chosen.index(index)); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        };
    }

    private Spinner chooser(Chosen chosen) {
        Spinner spinner = new Spinner(this);
        AppUi.selector(spinner);
        screen.addView(spinner, new LinearLayout.LayoutParams(-1, AppUi.dp(this, 48)));
        AppUi.gap(spinner);
        spinner.setOnItemSelectedListener(selected(chosen));
        return spinner;
    }

    /** Holding the button keeps stepping until it is let go; a hold is not also a tap. */
    private void holdRepeats(Button button, Runnable step) {
        boolean[] held = {false};
        Runnable repeat = new Runnable() { @Override public void run() { held[0] = true; act(step); button.postDelayed(this, 400); } };
        button.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { held[0] = false; view.postDelayed(repeat, ViewConfiguration.getLongPressTimeout()); }
            else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                view.removeCallbacks(repeat);
                if (held[0]) { view.setPressed(false); return true; }
            }
            return false;
        });
    }

    private void rewind(String button, boolean accent, boolean slow) {
        long now = SystemClock.elapsedRealtime();
        rewindCount = button.equals(lastRewind) && now - lastRewindAt < 1000 ? rewindCount + 1 : 1;
        lastRewind = button; lastRewindAt = now;
        service.rewind(rewindCount, accent, slow);
    }

    private void accentAmount() {
        if (service == null) return;
        String[] labels = new String[20];
        for (int value = -10; value <= 9; value++) labels[value + 10] = String.format(Locale.US, "%+d dB", value);
        new AlertDialog.Builder(this).setTitle("Accent amount")
                .setSingleChoiceItems(labels, (int) Math.round(service.accentAmount) + 10, (dialog, index) -> { act(() -> service.setAccentAmount(index - 10)); dialog.dismiss(); })
                .setNegativeButton("Close", null).show();
    }

    private void support(boolean humming) {
        PracticeModel.Mix edited = service.visibleMix();
        edited.hum = humming;
        service.changeMix(edited, service.songOnly());
    }

    /** Applies the chosen queue mode with the count field; a blank or bad count is 0 (all). */
    private void queue() {
        int index = queueChooser.getSelectedItemPosition(), count;
        try { count = Integer.parseInt(queueCount.getText().toString().trim()); } catch (NumberFormatException blank) { count = 0; }
        int selected = count;
        act(() -> service.queue(QUEUE_MODES[index], selected));
    }

    /** Ticks the library's songs for the List queue; nothing ticked is refused with its message. */
    private void editList() {
        List<Library.Song> songs = service.songs;
        String[] titles = new String[songs.size()];
        boolean[] ticked = new boolean[songs.size()];
        for (int index = 0; index < songs.size(); index++) { titles[index] = songs.get(index).title; ticked[index] = service.selectedSongIds.contains(songs.get(index).id); }
        new AlertDialog.Builder(this).setTitle("Edit list")
                .setMultiChoiceItems(titles, ticked, (dialog, index, checked) -> ticked[index] = checked)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Use list", (dialog, ignored) -> {
                    Set<String> chosen = new HashSet<>();
                    for (int index = 0; index < songs.size(); index++) if (ticked[index]) chosen.add(songs.get(index).id);
                    act(() -> service.chooseList(chosen));
                }).show();
    }

    /**
     * The music server's own page inside the app, so its sign-in cookie lands in the CookieManager
     * that Library reads; closing it loads the songs again.
     */
    private void myAccess() {
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new WebViewClient());
        CookieManager.getInstance().setAcceptCookie(true);
        page.loadUrl(Library.ORIGIN);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("My access").setView(page).setPositiveButton("Close", null).create();
        dialog.setOnDismissListener(ignored -> { CookieManager.getInstance().flush(); page.destroy(); act(() -> service.loadLibrary()); });
        dialog.show();
    }

    private void showPosition() {
        if (service == null) return;
        Library.Song song = service.song();
        double now = service.clock(), length = song == null ? 0 : song.duration;
        position.setMax((int) Math.round(length * 10));
        if (!dragging) position.setProgress((int) Math.round(now * 10));
        time.setText(String.format(Locale.US, "%d:%02d / %d:%02d", (int) now / 60, (int) now % 60, (int) length / 60, (int) length % 60));
        // Under required practice ≫ goes only where RequiredNavigation allows, which moves with the clock.
        ahead.setEnabled(!service.requiredLocked() || service.canRequiredForward());
    }

    private void refresh() {
        if (service == null) return;
        updating = true;
        try {
            Library.Song song = service.song();
            status.setText(service.message);
            noticePanel.setVisibility(service.usage.noticeRequired ? View.VISIBLE : View.GONE);
            notice.setText(service.usage.notice);
            clarification.setText(service.usage.clarification);
            practice.setText(service.practiceStatus());
            memory.setText(service.memory());
            anthems.setActivated(service.musicLibrary.equals("anthem"));
            hymns.setActivated(service.musicLibrary.equals("hymn"));
            play.setText(service.playing || service.loading ? "Pause" : "Play");
            if (service.songs != shownSongs) {
                shownSongs = service.songs;
                List<String> titles = new ArrayList<>();
                for (Library.Song item : shownSongs) titles.add(item.title);
                songChooser.setAdapter(AppUi.adapter(this, titles));
            }
            if (song != null) songChooser.setSelection(shownSongs.indexOf(song));
            showPosition();
            normal.setActivated(service.preferredSpeed == 100);
            slow.setActivated(service.preferredSpeed == 85);
            for (int index = 0; index < 4; index++) parts[index].setActivated(service.part == index);
            extraPart.setVisibility(song != null && song.obbligato ? View.VISIBLE : View.GONE);
            if (song != null) extraPart.setText(song.extraName);
            extraPart.setActivated(service.part == 6);
            PracticeModel.Mix mix = service.visibleMix();
            hum.setVisibility(song != null && song.hum ? View.VISIBLE : View.GONE);
            voices.setActivated(!mix.hum);
            hum.setActivated(mix.hum);
            meOthers.setProgress(mix.sliderProgress(song != null && song.hum));
            boolean humSong = song == null || song.hum;
            String presetKey = humSong + "|" + service.store.revision;
            if (!presetKey.equals(shownPresetKey)) {
                shownPresetKey = presetKey;
                shownPresets = PracticeModel.ranked(service.store.presets, humSong);
                List<String> labels = new ArrayList<>();
                labels.add("Preset: your mix");
                for (int index = 0; index < shownPresets.size(); index++) labels.add(PracticeModel.label(shownPresets.get(index), index));
                presetChooser.setAdapter(AppUi.adapter(this, labels));
            }
            int chosen = 0;
            for (int index = 0; index < shownPresets.size(); index++) if (shownPresets.get(index).id.equals(service.presetId)) chosen = index + 1;
            presetChooser.setSelection(chosen);
            for (int index = 0; index < QUEUE_MODES.length; index++) if (QUEUE_MODES[index].equals(service.mode)) queueChooser.setSelection(index);
            boolean counted = service.mode.equals("Next") || service.mode.equals("New");
            queueCount.setVisibility(counted ? View.VISIBLE : View.INVISIBLE);
            String count = service.count == 0 ? "" : String.valueOf(service.count);
            if (!count.equals(queueCount.getText().toString())) queueCount.setText(count);
            StringBuilder names = new StringBuilder();
            for (PracticeModel.Config config : service.store.progressions) names.append(config.id).append(config.name).append('\n');
            if (!names.toString().equals(shownProgressions)) {
                shownProgressions = names.toString();
                progressionRow.removeAllViews();
                for (PracticeModel.Config config : service.store.progressions) button(progressionRow, config.name, () -> dialogs.start(config));
            }
            // Required practice locks the ordinary controls and closes open editors; Play still works.
            boolean locked = service.requiredLocked();
            for (View control : ordinary) control.setEnabled(!locked);
            for (int index = 0; index < progressionRow.getChildCount(); index++) progressionRow.getChildAt(index).setEnabled(!locked);
            position.setReadOnly(locked);
            if (locked) dialogs.closeEditors();
            dialogs.refreshBalance();
        } finally { updating = false; }
    }
}
