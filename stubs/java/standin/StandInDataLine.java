package standin;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;

/**
 * STAND-IN, not part of the product: what the stand-in input and output lines share.
 */
abstract class StandInDataLine extends StandInLine implements DataLine {
    private final StandInMixer mMixer;
    protected AudioFormat      mFormat;
    protected int              mBufferSize;
    protected volatile boolean mRunning;
    protected long             mFrames;                 // frames moved since the last start

    StandInDataLine(StandInMixer mixer, DataLine.Info info) {
        super(info);
        mMixer = mixer;
    }

    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (mMixer.isBusy()) throw new LineUnavailableException("Device is in use by another program");
        if (!((DataLine.Info) getLineInfo()).isFormatSupported(format)) throw new IllegalArgumentException("Unsupported format " + format);
        mFormat = format;
        mBufferSize = bufferSize;
        mOpen = true;
        mMixer.setOpen(this, true);
    }

    // Half a second of sound unless the caller asks for a size.
    public void open(AudioFormat format) throws LineUnavailableException { open(format, (int) format.getFrameRate() / 2 * format.getFrameSize()); }
    public void open() throws LineUnavailableException { open(new AudioFormat(44100, 16, 2, true, true)); }

    public void close() {
        stop();
        mOpen = false;
        mMixer.setOpen(this, false);
    }

    /**
     * Each start resets the frame position to zero; a real line counts frames from its opening.
     */
    public void start()                             { mFrames = 0; mRunning = true; }
    public void stop()                              { mRunning = false; }
    /**
     * Returns at once and flush does nothing, where a real line waits for queued data to play, or
     * discards it.
     */
    public void drain()                             {}
    public void flush()                             {}
    public boolean isRunning()                      { return mRunning; }
    public boolean isActive()                       { return mRunning; }
    public AudioFormat getFormat()                  { return mFormat; }
    public int getBufferSize()                      { return mBufferSize; }
    public int available()                          { return 0; }
    public int getFramePosition()                   { return (int) mFrames; }
    public long getLongFramePosition()              { return mFrames; }
    public long getMicrosecondPosition()            { return (long) (mFrames * 1e6 / mFormat.getFrameRate()); }
    public float getLevel()                         { return AudioSystem.NOT_SPECIFIED; }
}
