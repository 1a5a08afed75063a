package org.evnobex.choirmaster.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PracticeDialogsTest {
    private final Host host = new Host();

    @Before public void open() {
        host.signIn("member").openLoaded();
    }

    @After public void close() { host.close(); }

    /** A fader move in Balance is saved as the loft calibration and applied to the mix heard. */
    @Test public void balanceSavesAndAppliesTheCalibration() {
        host.tap("Balance");
        host.slide(host.described("S balance"), 2);
        assertEquals(2, host.service.store.calibration("gloria", 2).voices[0], 0.001);
        // Soprano is at -6 in the default mix; the calibration raises it.
        assertEquals(-4, PracticeModel.calibratedLevels(host.service.mix, host.service.calibration, true, false, 0)[0], 0.001);
        host.tap("This song only");
        assertTrue(host.service.songOnly());
        host.tap("Center");
        assertEquals(0, host.service.store.calibration("gloria", 2).voices[0], 0.001);
    }

    /** A named preset is saved, overwritten under its name and deleted. */
    @Test public void namedPresets() {
        host.tap("Presets");
        host.view(EditText.class).setText("Loud me");
        host.tap("Save preset");
        assertEquals(1, host.service.store.presets.size());
        host.tap("Presets");
        host.view(EditText.class).setText("loud me");
        // The dialog's toggle shows the current support, Voices; tapping it turns the preset to hum.
        host.tap("Voices");
        host.tap("Save preset");
        assertEquals(1, host.service.store.presets.size());
        assertTrue(host.service.store.presets.get(0).mix.hum);
        host.tap("Presets");
        host.choose("13. loud me");
        host.tap("Delete");
        host.tap("Delete");
        assertTrue(host.service.store.presets.isEmpty());
    }

    /** A progression is built and saved; its button starts it with the first pass's preset. */
    @Test public void progressionBuiltSavedAndStartedFromItsButton() {
        host.tap("Build progression");
        host.press("Next");
        host.tap("3");
        host.press("Next");
        host.press("Next");
        host.view(EditText.class).setText("Warm-up");
        host.tap("Save & start");
        host.until(20_000, () -> host.service.playing);
        assertEquals("Warm-up", host.service.store.progressions.get(0).name);
        host.tap("Pause");
        host.tap("Warm-up");
        host.until(20_000, () -> host.service.playing);
        PracticeModel.Config saved = host.service.store.progressions.get(0);
        assertEquals(0, host.service.practice.current().pass);
        assertEquals(PracticeModel.passes(saved, host.service.progressionHum(saved)).get(0).id, host.service.presetId);
        assertTrue(host.texts().contains("Pass 1 / 3 · Cycle 1"));
    }

    /** Restore all defaults from Help. */
    @Test public void restoreAllDefaults() {
        host.tap("Slow");
        host.tap("Help");
        host.tap("Restore all defaults");
        host.tap("Restore");
        assertEquals(100, host.service.preferredSpeed);
    }

    /** The preparation check run from Help leaves its report. */
    @Test public void preparationCheckFromHelp() {
        host.tap("Help");
        host.tap("Preparation check");
        host.tap("Fresh check");
        host.until(30_000, () -> host.service.preparationReport().contains("Same frame count and aligned audio: PASS"));
        host.tap("Help");
        host.tap("Preparation check");
        assertTrue(host.texts().stream().anyMatch(text -> text.startsWith("Preparation check 0.3.5 · Gloria")));
    }
}
