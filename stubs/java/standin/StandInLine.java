package standin;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/**
 * STAND-IN, not part of the product: what every stand-in line and mixer shares.
 */
abstract class StandInLine implements Line {
    private final Line.Info mInfo;
    protected boolean       mOpen;

    StandInLine(Line.Info info)                     { mInfo = info; }

    public Line.Info getLineInfo()                  { return mInfo; }
    public void open() throws LineUnavailableException { mOpen = true; }
    public void close()                             { mOpen = false; }
    public boolean isOpen()                         { return mOpen; }
    public Control[] getControls()                  { return new Control[0]; }
    /**
     * Listeners are ignored, so no OPEN, CLOSE, START or STOP events reach them, unlike a real
     * line.
     */
    public void addLineListener(LineListener listener) {}
    public void removeLineListener(LineListener listener) {}

    public boolean isControlSupported(Control.Type type) {
        for (Control control : getControls()) if (control.getType() == type) return true;
        return false;
    }

    public Control getControl(Control.Type type) {
        for (Control control : getControls()) if (control.getType() == type) return control;
        throw new IllegalArgumentException("Unsupported control type: " + type);
    }
}
