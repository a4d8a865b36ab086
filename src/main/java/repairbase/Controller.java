package repairbase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.prefs.Preferences;

/**
 * Base of a program's main window: shared colours and spacing, the group boxes, the log, and the
 * trial check. Closing the window quits the program.
 */
public abstract class Controller extends Frame {
    public static Color fillColor = new Color(224, 224, 224);
    public static Color darkFillColor = new Color(160, 160, 160);
    public static Color lightFillColor = Color.white;

    /** Use time a trial allows, in milliseconds. */
    public static final long TRIAL_TIME = 30L * 60 * 60 * 1000;

    protected static final Dimension DIM0 = new Dimension(0, 0);

    protected Preferences mPrefs;
    protected String      mUpdateVersion;
    protected String      mLanguage;
    protected long        mRegTime;

    private Preferences   mTrialPrefs;
    private long          mStartTime;
    private StringBuilder mLog = new StringBuilder();

    public Controller(String title) {
        super(title);
        // The peer is made now, so that the insets are known when the window is sized.
        addNotify();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) { processQuit(); }
        });
    }

    public abstract String getApplicationName();
    public abstract void processQuit();

    // Extra room some platforms need for their controls; none here.
    public static int getSpc1()                     { return 1; }
    public static int getSpc2()                     { return 2; }
    public static int getSpc4()                     { return 0; }
    public static int getSpc6()                     { return 0; }

    public boolean isWindows()                      { return System.getProperty("os.name").startsWith("Windows"); }
    public int limitValue(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Draws an etched box with corners (x1,y1) and (x2,y2) and sets its label on the top edge,
     * where the label's background hides the lines behind it.
     */
    public void paintBox(Graphics g, int x1, int y1, int x2, int y2, Label label) {
        g.setColor(darkFillColor);
        g.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
        g.setColor(lightFillColor);
        g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 1, y2 - y1 - 1);
        Dimension d = label.getPreferredSize();
        label.setBounds(x1 + 10, y1 - d.height / 2, d.width, d.height);
    }

    public void writeLogEntry(String entry)         { mLog.append(entry).append(System.lineSeparator()); }

    /** Writes every entry so far to the log file in the user's home folder. */
    public void writeLogFile() {
        try { Files.writeString(Paths.get(System.getProperty("user.home"), getApplicationName() + ".log"), mLog); } catch (IOException e) {}
    }

    /**
     * No licence key exists, so every start is a trial. All programs under the licence of the
     * named product share one trial, so its use time is kept in that product's package.
     */
    protected final void checkLicenceInfo(String product) {
        mTrialPrefs = Preferences.userRoot().node(product.substring(0, product.lastIndexOf('.')).replace('.', '/'));
        mRegTime = Math.max(0, mTrialPrefs.getLong("usetime", 0));
        mStartTime = System.nanoTime();
        if (mRegTime >= TRIAL_TIME) {
            new Alert(this, Strings.getString(7), false);
            System.exit(0);
        }
    }

    /** Adds this run's time; nanoTime only runs forward, so a changed clock does not count. */
    protected final void finaliseTimes() {
        mTrialPrefs.putLong("usetime", mRegTime + (System.nanoTime() - mStartTime) / 1000000);
    }
}
