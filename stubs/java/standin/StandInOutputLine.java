package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
 * STAND-IN, not part of the product: an output. It records what is written, after its
 * MASTER_GAIN, and on close saves the recording as a WAV file named by -Dstandin.output.
 */
class StandInOutputLine extends StandInDataLine implements SourceDataLine {
    private final FloatControl          mGain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};
    private final ByteArrayOutputStream mRecording = new ByteArrayOutputStream();

    StandInOutputLine(StandInMixer mixer, DataLine.Info info) { super(mixer, info); }

    public Control[] getControls()                  { return new Control[] { mGain }; }

    /**
     * Returns at once having taken every whole frame, started or not, and counts them as played; a
     * real line blocks while its buffer is full and counts frames as they are rendered.
     */
    public int write(byte[] data, int off, int len) {
        int bytes = mFormat.getSampleSizeInBits() / 8;
        long full = 1L << (mFormat.getSampleSizeInBits() - 1);
        double factor = Math.pow(10, mGain.getValue() / 20);
        len -= len % mFormat.getFrameSize();
        for (int p = off; p < off + len; p += bytes) {
            long v = data[p];
            for (int k = 1; k < bytes; k++) v = (v << 8) | (data[p + k] & 0xff);
            v = Math.max(-full, Math.min(full - 1, Math.round(v * factor)));
            for (int k = bytes - 1; k >= 0; k--) mRecording.write((int) (v >> (8 * k)));
        }
        mFrames += len / mFormat.getFrameSize();
        return len;
    }

    public void close() {
        String name = System.getProperty("standin.output");
        if (mOpen && (name != null)) {
            byte[] sound = mRecording.toByteArray();
            AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(sound), mFormat, sound.length / mFormat.getFrameSize());
            try { AudioSystem.write(stream, AudioFileFormat.Type.WAVE, new File(name)); }
            catch (IOException e) { throw new IllegalStateException("Cannot record to " + name + ": " + e); }
        }
        mRecording.reset();
        super.close();
    }
}
