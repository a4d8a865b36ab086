package realtime;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Runs while the lines are open: reads a block from the input line, repairs clicks in each
 * channel and writes what the sound buttons ask for to the output line. Each channel is held back
 * by mHold samples, so that a click at the end of a block is seen whole with the next block.
 */
public class Process extends Thread {
    private static final int    BLOCK = 2048;           // frames read and written at a time
    private static final int    PAST = 2;               // samples already written, kept as left edges
    private static final int    SPREAD = 2;             // samples replaced each side of a click's deviations
    private static final double FLOOR = 1e-5;           // lowest deviation level, so near silence is not all clicks

    private RTController     mController;
    private TargetDataLine   mInputLine;
    private SourceDataLine   mOutputLine;
    private LevelMeter       mLevelMeter;
    private StatusPanel      mStatusPanel;
    private int              mBytes;                    // bytes per sample
    private double           mScale;                    // full scale of a sample
    private int              mMaxLength;                // longest stretch repaired, 2 ms
    private int              mHold;
    private double[][]       mInput;                    // per channel: past, held and new samples as they came
    private double[][]       mRepaired;                 // the same after repair
    private volatile boolean mRunning = true;

    public Process(RTController controller, TargetDataLine inputLine, SourceDataLine outputLine, AudioFormat format,
                   LevelMeter levelMeter, StatusPanel statusPanel) {
        mController = controller;
        mInputLine = inputLine;
        mOutputLine = outputLine;
        mLevelMeter = levelMeter;
        mStatusPanel = statusPanel;
        mBytes = format.getSampleSizeInBits() / 8;
        mScale = 1 << (format.getSampleSizeInBits() - 1);
        mMaxLength = (int) format.getSampleRate() / 500;
        // A stretch that starts in a block's output must end, with its two right edges, in what is held.
        mHold = mMaxLength + 3;
        mInput = new double[2][PAST + mHold + BLOCK];
        mRepaired = new double[2][PAST + mHold + BLOCK];
    }

    public void run() {
        byte[] block = new byte[BLOCK * 2 * mBytes];
        while (mRunning) {
            int length = mInputLine.read(block, 0, block.length);
            mStatusPanel.setClicks(processBlock(block, length / (2 * mBytes)));
            mOutputLine.write(block, 0, length);
        }
    }

    /** Stops the loop and waits for it to end, since the caller closes the lines next. */
    public void stopProcessing(boolean quit) {
        mRunning = false;
        try { join(); } catch (InterruptedException e) {}
        if (quit) mController.finishQuit();
    }

    /** Repairs a block of stereo frames in place, hands the meter its peaks and returns the clicks repaired. */
    int processBlock(byte[] block, int frames) {
        int declick = mController.getDeClick(), sound = mController.getSound(), clicks = 0;
        double[] peaks = new double[2];
        for (int c = 0; c < 2; c++) {
            double[] in = mInput[c], fixed = mRepaired[c];
            for (int i = 0; i < frames; i++) {
                double x = decode(block, (2 * i + c) * mBytes);
                in[PAST + mHold + i] = fixed[PAST + mHold + i] = x;
                peaks[c] = Math.max(peaks[c], Math.abs(x));
            }
            // Strength 10 marks a click at 4 times the level of deviations; each step down needs 1.41 times more.
            if (declick > 0) clicks += repair(fixed, frames, Math.pow(2, (14 - declick) / 2.0));
            // 1 is the repaired sound, 0 the input as it came, 2 what the repair removed.
            for (int i = PAST; i < PAST + frames; i++) {
                encode(sound == 1 ? fixed[i] : sound == 0 ? in[i] : in[i] - fixed[i], block, (2 * (i - PAST) + c) * mBytes);
            }
            System.arraycopy(in, frames, in, 0, PAST + mHold);
            System.arraycopy(fixed, frames, fixed, 0, PAST + mHold);
        }
        mLevelMeter.setPeaks(peaks[0], peaks[1]);
        return clicks;
    }

    /**
     * A sample whose deviation from the curve through its neighbours is more than factor times the
     * mean deviation marks a click. The marked run and SPREAD samples each side are interpolated
     * when the stretch starts in this block's output and is shorter than mMaxLength; a longer one
     * is part of the sound.
     */
    private int repair(double[] x, int frames, double factor) {
        int end = PAST + mHold + frames, clicks = 0;
        double[] deviation = new double[end];
        double sum = 0;
        for (int i = 2; i < end - 2; i++) {
            sum += deviation[i] = Math.abs(x[i - 2] - 4 * x[i - 1] + 6 * x[i] - 4 * x[i + 1] + x[i + 2]) / 6;
        }
        double threshold = factor * Math.max(sum / (end - 4), FLOOR);
        for (int i = 2; i < end - 2; i++) {
            if (deviation[i] <= threshold) continue;
            // Marks so close that the edges of one repair would fall in the next belong to one click.
            int last = i;
            for (int j = i + 1; j < Math.min(end - 2, last + 2 * SPREAD + 4); j++) if (deviation[j] > threshold) last = j;
            int first = i - SPREAD;
            if ((first >= PAST) && (first < PAST + frames) && (last + SPREAD - first < mMaxLength)) {
                interpolate(x, first, last + SPREAD);
                clicks++;
            }
            i = last;
        }
        return clicks;
    }

    /** Replaces x[a..b] by the cubic through the good samples x[a-2], x[a-1], x[b+1] and x[b+2]. */
    private static void interpolate(double[] x, int a, int b) {
        int[] t = { a - 2, a - 1, b + 1, b + 2 };
        for (int p = a; p <= b; p++) {
            double v = 0;
            for (int j = 0; j < 4; j++) {
                double w = x[t[j]];
                for (int m = 0; m < 4; m++) if (m != j) w *= (double) (p - t[m]) / (t[j] - t[m]);
                v += w;
            }
            x[p] = v;
        }
    }

    // Samples are signed big-endian, 16 or 24 bits, as a fraction of full scale.
    private double decode(byte[] data, int pos) {
        int v = data[pos];
        for (int k = 1; k < mBytes; k++) v = (v << 8) | (data[pos + k] & 0xff);
        return v / mScale;
    }

    private void encode(double x, byte[] data, int pos) {
        long v = Math.max((long) -mScale, Math.min((long) mScale - 1, Math.round(x * mScale)));
        for (int k = mBytes - 1; k >= 0; k--, v >>= 8) data[pos + k] = (byte) v;
    }
}
