/*
 * Calls Process.processBlock directly, block by block, with no audio lines, so run() and the lines
 * are never touched. It checks the repaired output and the click count at 16 and 24 bits, under
 * the strength slider and sound buttons of a started window.
 */
package realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.swing.JSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import repairbase.RButton;

/** The repair rules, with the strength and sound set in the program's window. */
public class ProcessTest {
    private static final AudioFormat HI_RES = new AudioFormat(96000, 24, 2, true, true);

    private RTController mController;
    private int          mClicks;

    @Before public void setUp() throws Exception    { Ui.reset(); mController = Ui.start(); }
    @After public void tearDown()                   { Ui.closeAll(); }

    /** Feeds the left channel in blocks, the right silent, then silence to bring out what is held; returns the left output. */
    private double[] run(AudioFormat format, int block, double[] left) {
        Process process = new Process(mController, null, null, format, new LevelMeter(), new StatusPanel());
        // The padding adds four whole blocks of silence past the input, so the samples each
        // channel holds back reach the output. For example, 15000 samples in 2048-frame blocks are
        // padded to (7 + 4) * 2048 = 22528.
        double[] input = Arrays.copyOf(left, (left.length / block + 4) * block), out = new double[input.length];
        mClicks = 0;
        for (int start = 0; start < input.length; start += block) {
            double[] part = Arrays.copyOfRange(input, start, start + block);
            byte[] data = Ui.encode(format, part, new double[block]);
            mClicks += process.processBlock(data, block);
            System.arraycopy(Ui.decode(format, data, 0), 0, out, start, block);
        }
        return out;
    }

    @Test public void clicksAreRemovedAt16And24Bits() {
        for (AudioFormat format : new AudioFormat[] { Ui.CD, HI_RES }) {
            float rate = format.getSampleRate();
            double[] out = run(format, 2048, Ui.tone(rate, 20000, 3000, 7001, 15000));
            assertTrue(format.toString(), Ui.mismatch(out, Ui.tone(rate, 20000)) < 0.01);
            // Each single marked sample grows to a stretch of 2 * SPREAD + 1 = 5 samples. That is
            // well under mMaxLength, which is 88 at 44.1 kHz and 192 at 96 kHz, so all three are
            // repaired.
            assertEquals(3, mClicks);
        }
    }

    @Test public void aClickAcrossABlockEdgeIsRepaired() {
        // A run near a block's end is repaired with the next block, because mHold keeps its right
        // neighbours and its first sample still lies in the output range.
        double[] input = Ui.tone(44100, 8192, 2047, 2048);
        assertTrue(Ui.mismatch(run(Ui.CD, 2048, input), Ui.tone(44100, 8192)) < 0.01);
        assertEquals(1, mClicks);
    }

    @Test public void aCleanTonePassesUnchangedAtTheDefaultStrength() {
        double[] clean = Ui.tone(96000, 30000);
        assertEquals(0, Ui.mismatch(run(HI_RES, 2048, clean), clean), 0);
        assertEquals(0, mClicks);
    }

    @Test public void deClickZeroLeavesTheClicks() {
        Ui.all(mController, JSlider.class).get(1).setValue(0);
        double[] input = Ui.tone(44100, 10000, 5000);
        assertEquals(0, Ui.mismatch(run(Ui.CD, 2048, input), input), 0);
        assertEquals(0, mClicks);
    }

    @Test public void theInButtonGivesTheInputAndDiffWhatTheRepairRemoved() {
        double[] input = Ui.tone(44100, 10000, 5000), clicks = new double[10000];
        clicks[5000] = 0.4;
        // The second button must give the input untouched, and the third must give in minus fixed,
        // which is only what the repair removed.
        Ui.click(Ui.all(mController, RButton.class).get(1));
        assertEquals(0, Ui.mismatch(run(Ui.CD, 2048, input), input), 0);
        Ui.click(Ui.all(mController, RButton.class).get(2));
        assertTrue(Ui.mismatch(run(Ui.CD, 2048, input), clicks) < 0.01);
    }
}
