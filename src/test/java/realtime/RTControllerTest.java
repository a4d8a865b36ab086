/*
 * Starts the program window for each test and uses it as a user would: choosing devices and
 * formats, pressing Start and Stop, opening preferences and quitting. Audio comes from and goes to
 * files named by the standin.input and standin.output system properties, with the recording in a
 * temporary folder. Package preferences and the shared trial node carry saved values from one
 * start to the next inside a test.
 */
package realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.JSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import repairbase.Alert;
import repairbase.Controller;
import repairbase.RButton;

/** The program's jobs, run through its window with the stand-in sound device. */
public class RTControllerTest {
    @Rule public TemporaryFolder mFolder = new TemporaryFolder();

    @Before public void setUp() throws Exception   { Ui.reset(); }
    @After public void tearDown()                   { Ui.closeAll(); }

    private static Preferences prefs()              { return Preferences.userNodeForPackage(RTController.class); }
    private static Choice menu(RTController c, int i) { return Ui.all(c, Choice.class).get(i); }   // input, format, output
    private static Button startButton(RTController c) { return Ui.all(c, Button.class).get(0); }

    @Test public void startShowsEveryControlWithTheDevicesAndTheirFormats() throws Exception {
        RTController c = Ui.start();
        assertEquals("Stand-in sound card", menu(c, 0).getItem(0));
        assertEquals("Stand-in busy output", menu(c, 2).getItem(1));
        Choice formats = menu(c, 1);
        assertEquals(12, formats.getItemCount());
        assertEquals("16bit 32.000kHz", formats.getItem(0));
        assertEquals("24bit 32.000kHz", formats.getItem(1));
        assertEquals("24bit 96.000kHz", formats.getSelectedItem());
        // Probing the formats leaves no line open on any device.
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);
            assertEquals(info.getName(), 0, mixer.getSourceLines().length + mixer.getTargetLines().length);
        }
        assertEquals(2, Ui.all(c, JSlider.class).size());
        assertEquals(3, Ui.all(c, RButton.class).size());
        assertEquals(1, Ui.all(c, LevelMeter.class).size());
        assertEquals(1, Ui.all(c, StatusPanel.class).size());
        // The group labels get their place when the boxes are first painted.
        List<Component> controls = Ui.all(c, Component.class);
        // Polls every 50 ms for up to five seconds, because the labels are placed only during
        // painting on the event thread; the loop ends early once every component has a width.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (controls.stream().allMatch(k -> k.getWidth() > 0)) break;
        }
        for (Component k : controls) assertTrue(k + " has no place", k.getWidth() > 0 && k.getHeight() > 0);
        assertTrue(Ui.texts(c).contains("Input|Output|Processing"));
    }

    @Test public void withoutDevicesTheAlertIsShownTheLogWrittenAndTheProgramEnds() throws Exception {
        // The log path matches what Controller.writeLogFile builds: the application name plus .log
        // in the home folder. Deleting the file first means the read below can only see this run's
        // entries.
        File log = new File(System.getProperty("user.home"), "ClickRepairRT.log");
        log.delete();
        System.setProperty("standin.devices", "none");
        // The answer must be registered before main runs, since the Alert constructor does not
        // return until the dialog is closed.
        CompletableFuture<String> alert = Ui.answer(Alert.class, null, "OK");
        assertEquals(0, Ui.exitStatus(() -> RTController.main(new String[0])));
        assertEquals("Unable to connect with any audio devices.", alert.get(5, TimeUnit.SECONDS));
        assertTrue(Files.readString(log.toPath()).contains("Unable to connect with any audio devices"));
    }

    @Test public void anOutputSharingNoFormatIsRefusedAndTheMenuGoesBack() throws Exception {
        RTController c = Ui.start();
        CompletableFuture<String> alert = Ui.answer(Alert.class, null, "OK");
        // Choosing the second output blocks until the alert is answered. Afterwards the selection
        // must be back at 0 and the format list still at 12 entries.
        Ui.choose(menu(c, 2), 1);
        assertEquals("Can't find any matching formats for this device.", alert.get(5, TimeUnit.SECONDS));
        assertEquals(0, menu(c, 2).getSelectedIndex());
        assertEquals(12, menu(c, 1).getItemCount());
    }

    @Test public void theChosenFormatIsSavedAtQuitAndRestoredAtTheNextStart() throws Exception {
        RTController c = Ui.start();
        Ui.choose(menu(c, 1), 3);
        // Quitting must store the chosen format. dispose then removes this window, so the next
        // start reads only the saved value.
        assertEquals(0, Ui.exitStatus(c::processQuit));
        c.dispose();
        assertEquals("24bit 44.100kHz", menu(Ui.start(), 1).getSelectedItem());
    }

    /** Plays a one-second tone with a click every 0.1 s through Start and Stop; returns the recording's left channel. */
    private double[] record(RTController c, double[] input) throws Exception {
        File in = mFolder.newFile("in.wav"), out = new File(mFolder.getRoot(), "out.wav");
        Ui.writeWav(in, input, input);
        System.setProperty("standin.input", in.getPath());
        System.setProperty("standin.output", out.getPath());
        // The format is set before Start because all three menus are disabled while running, as
        // asserted below.
        Ui.choose(menu(c, 1), 2);
        Button start = startButton(c);
        Ui.click(start);
        assertEquals("Stop", start.getLabel());
        assertFalse(menu(c, 0).isEnabled() || menu(c, 1).isEnabled() || menu(c, 2).isEnabled());
        // The meter holds 20 * log10 of the latest block's left peak. The range -7 to 0 dB
        // therefore means a peak between about 0.45 (10^(-7/20)) and 1.0 of full scale.
        Thread.sleep(500);
        double level = Ui.all(c, LevelMeter.class).get(0).mLevels[0];
        assertTrue("meter shows " + level, level > -7 && level < 0);
        // Together with the first sleep this waits 1.3 s, longer than the one-second input.
        Thread.sleep(800);
        Ui.click(start);
        assertEquals("Start", start.getLabel());
        assertTrue(menu(c, 0).isEnabled() && menu(c, 1).isEnabled() && menu(c, 2).isEnabled());
        return Ui.readWav(out, 0);
    }

    @Test public void startRepairsTheInputIntoTheOutputAndStopEndsIt() throws Exception {
        RTController c = Ui.start();
        // Clicks every 4410 samples are 100 ms apart, far beyond the 2 * SPREAD + 4 = 8 samples in
        // which repair merges marks, so each click is repaired on its own.
        double[] out = record(c, Ui.tone(44100, 44100, 4410, 8820, 13230, 17640, 22050, 26460, 30870, 35280, 39690));
        assertTrue(Ui.mismatch(out, Ui.tone(44100, 44100)) < 0.01);
    }

    @Test public void theGainSliderScalesTheOutput() throws Exception {
        RTController c = Ui.start();
        JSlider gain = Ui.all(c, JSlider.class).get(0);
        // Slider value 12 is shown as -6.0 dB, so the expected output is the tone times
        // 10^(-6/20), about 0.501.
        gain.setValue(12);
        assertTrue(Ui.texts(c).contains("Gain: -6.0 dB"));
        double[] out = record(c, Ui.tone(44100, 44100));
        double[] half = Ui.tone(44100, 44100);
        for (int i = 0; i < half.length; i++) half[i] *= Math.pow(10, -6 / 20.0);
        assertTrue(Ui.mismatch(out, half) < 0.001);
    }

    @Test public void preferencesSwitchTheLanguageOnOkAndNotOnCancel() throws Exception {
        RTController c = Ui.start();
        // The answer is queued before the menu click because PrefsDialog blocks in its
        // constructor. The first pass picks German but cancels, which leaves the response at 0, so
        // the labels must stay English.
        CompletableFuture<String> dialog = Ui.answer(PrefsDialog.class, "German", "Cancel");
        Ui.click(c.getMenuBar().getMenu(0).getItem(0));
        dialog.get(5, TimeUnit.SECONDS);
        assertEquals("Start", startButton(c).getLabel());
        dialog = Ui.answer(PrefsDialog.class, "German", "OK");
        Ui.click(c.getMenuBar().getMenu(0).getItem(0));
        dialog.get(5, TimeUnit.SECONDS);
        // After OK, every place checked switches to German: the button, the group labels, the gain
        // text and the menu item.
        assertEquals("Starten", startButton(c).getLabel());
        assertTrue(Ui.texts(c).contains("Eingang|Ausgang|Verarbeitung"));
        assertTrue(Ui.texts(c).contains("Verstärkung: 0.0 dB"));
        assertEquals("Einstellungen...", c.getMenuBar().getMenu(0).getItem(0).getLabel());
    }

    @Test public void aSavedLanguageIsAppliedToEveryStringAtStart() throws Exception {
        // The key is written before the window starts, so the start itself must apply the saved
        // language to every string.
        prefs().put("language", "German");
        RTController c = Ui.start();
        assertEquals("Starten", startButton(c).getLabel());
        assertTrue(Ui.texts(c).contains("Eingang|Ausgang|Verarbeitung"));
        assertTrue(Ui.texts(c).contains("Verstärkung: 0.0 dB"));
        assertEquals("Datei", c.getMenuBar().getMenu(0).getLabel());
    }

    @Test public void quitWhileRunningStopsTheProcessSavesAndAddsTheTrialTime() throws Exception {
        RTController c = Ui.start();
        // A value of 7 is set so that reading 7 back from the package node shows that quitting
        // stored the slider.
        Ui.all(c, JSlider.class).get(1).setValue(7);
        Ui.click(startButton(c));
        // The check below, that no Process thread is left, depends on stopProcessing joining the
        // loop before finishQuit runs.
        Thread.sleep(300);
        assertEquals(0, Ui.exitStatus(() -> Ui.click(c.getMenuBar().getMenu(0).getItem(1))));
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof Process));
        assertEquals(7, prefs().getInt("declick", -1));
        // finaliseTimes adds this run's milliseconds to the trial node, so the total is at least
        // the 300 ms slept and well under a minute.
        long used = Preferences.userRoot().node("clickrepair").getLong("usetime", -1);
        assertTrue("use time " + used, used >= 300 && used < 60000);
    }

    @Test public void aUsedUpTrialRefusesToStart() throws Exception {
        // Storing exactly TRIAL_TIME (30 h, 108,000,000 ms) meets the >= check in
        // checkLicenceInfo. That shows the alert and exits before the window is shown.
        Preferences.userRoot().node("clickrepair").putLong("usetime", Controller.TRIAL_TIME);
        CompletableFuture<String> alert = Ui.answer(Alert.class, null, "OK");
        assertEquals(0, Ui.exitStatus(() -> RTController.main(new String[0])));
        assertEquals("The trial time of this program is used up.", alert.get(5, TimeUnit.SECONDS));
        assertFalse(Arrays.stream(Frame.getFrames()).anyMatch(f -> (f instanceof RTController) && f.isShowing()));
    }
}
