package standin;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * STAND-IN, not part of the product: a sound device. Like a sound-card driver it reports its
 * formats with an unspecified rate; its input also reports a little-endian format.
 */
class StandInMixer extends StandInLine implements Mixer {
    private static final int NS = AudioSystem.NOT_SPECIFIED;
    private static final AudioFormat.Encoding PCM = AudioFormat.Encoding.PCM_SIGNED;
    private static final AudioFormat[] OUTPUT_FORMATS = {
        new AudioFormat(PCM, NS, 16, 2, 4, NS, true), new AudioFormat(PCM, NS, 24, 2, 6, NS, true) };
    private static final AudioFormat[] INPUT_FORMATS = {
        OUTPUT_FORMATS[0], OUTPUT_FORMATS[1], new AudioFormat(PCM, NS, 16, 2, 4, NS, false) };

    private final Mixer.Info  mMixerInfo;
    private final boolean     mBusy;
    private final Line.Info[] mSourceInfo = { new DataLine.Info(SourceDataLine.class, OUTPUT_FORMATS, NS, NS) };
    private final Line.Info[] mTargetInfo;
    private final Set<Line>   mOpenLines = ConcurrentHashMap.newKeySet();

    StandInMixer(String name, boolean input, boolean busy) {
        super(new Line.Info(Mixer.class));
        mMixerInfo = new Mixer.Info(name, "stand-in", "Stand-in sound device", "1.0") {};
        mBusy = busy;
        mTargetInfo = input ? new Line.Info[] { new DataLine.Info(TargetDataLine.class, INPUT_FORMATS, NS, NS) } : new Line.Info[0];
    }

    /** A busy device is held by another program: its lines can be had, but not opened. */
    boolean isBusy()                                { return mBusy; }

    public Mixer.Info getMixerInfo()                { return mMixerInfo; }
    public Line.Info[] getSourceLineInfo()          { return mSourceInfo; }
    public Line.Info[] getTargetLineInfo()          { return mTargetInfo; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return matching(mSourceInfo, info); }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return matching(mTargetInfo, info); }
    public boolean isLineSupported(Line.Info info)  { return getSourceLineInfo(info).length + getTargetLineInfo(info).length > 0; }
    public int getMaxLines(Line.Info info)          { return isLineSupported(info) ? NS : 0; }
    public Line[] getSourceLines()                  { return openLines(SourceDataLine.class); }
    public Line[] getTargetLines()                  { return openLines(TargetDataLine.class); }
    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
    public void unsynchronize(Line[] lines)         { throw new IllegalArgumentException("No synchronization"); }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    public Line getLine(Line.Info info) {
        if (getTargetLineInfo(info).length > 0) return new StandInInputLine(this, (DataLine.Info) mTargetInfo[0]);
        if (getSourceLineInfo(info).length > 0) return new StandInOutputLine(this, (DataLine.Info) mSourceInfo[0]);
        throw new IllegalArgumentException("Line not supported: " + info);
    }

    /** Keeps the lines that are open on this device, as its open lines are reported. */
    void setOpen(Line line, boolean open)           { if (open) mOpenLines.add(line); else mOpenLines.remove(line); }

    private Line[] openLines(Class<?> type)         { return mOpenLines.stream().filter(type::isInstance).toArray(Line[]::new); }

    private static Line.Info[] matching(Line.Info[] infos, Line.Info wanted) {
        return Arrays.stream(infos).filter(wanted::matches).toArray(Line.Info[]::new);
    }
}
