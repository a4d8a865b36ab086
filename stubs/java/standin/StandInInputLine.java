package standin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * STAND-IN, not part of the product: the sound card's input. Once started it plays the audio file
 * named by -Dstandin.input, converted to the opened format, at the pace of real time, then
 * silence.
 */
class StandInInputLine extends StandInDataLine implements TargetDataLine {
    private AudioInputStream mSound;
    private long             mStartTime;

    StandInInputLine(StandInMixer mixer, DataLine.Info info) { super(mixer, info); }

    public void start() {
        String name = System.getProperty("standin.input");
        if ((mSound == null) && (name != null)) {
            try { mSound = AudioSystem.getAudioInputStream(mFormat, AudioSystem.getAudioInputStream(new File(name))); }
            catch (Exception e) { throw new IllegalStateException("Cannot play " + name + ": " + e); }
        }
        mStartTime = System.nanoTime();
        super.start();
    }

    public void close() {
        super.close();
        try { if (mSound != null) mSound.close(); } catch (IOException e) {}
        mSound = null;
    }

    /** Blocks until len bytes have come in real time, or the line stops. */
    public int read(byte[] data, int off, int len) {
        int frameSize = mFormat.getFrameSize(), done = 0;
        len -= len % frameSize;
        while ((done < len) && mRunning) {
            long due = (long) ((System.nanoTime() - mStartTime) * (double) mFormat.getFrameRate() / 1e9) - mFrames;
            if (due <= 0) {
                try { Thread.sleep(2); } catch (InterruptedException e) { break; }
                continue;
            }
            int n = (int) Math.min(len - done, due * frameSize);
            fill(data, off + done, n);
            done += n;
            mFrames += n / frameSize;
        }
        return done;
    }

    private void fill(byte[] data, int off, int len) {
        int got = 0;
        try {
            while ((mSound != null) && (got < len)) {
                int r = mSound.read(data, off + got, len - got);
                if (r <= 0) break;
                got += r;
            }
        } catch (IOException e) {}
        Arrays.fill(data, off + got, off + len, (byte) 0);
    }
}
