/*
 * Lets the user pick an input audio mixer, a stream format and an output mixer, then runs a
 * Process that streams the captured audio to the output line. Startup must call setMixers, then
 * readPreferences, then createInterface. setMixers builds the mixer lists and menus and sets
 * mMixerStatus. readPreferences clamps the saved indices against those lists. createInterface
 * restores or searches for a working mixer pair, fills the format menu through setFormats, lays
 * out the controls and exits with an alert if no pair works. checkFormats and setFormats both
 * probe a mixer pair by opening test output lines; only setFormats keeps the results in mFormats
 * and the format menu. processStartButton toggles between opening the lines and starting a
 * Process, and stopping it and closing the lines.
 */
package realtime;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import repairbase.Alert;
import repairbase.Controller;
import repairbase.RButton;
import repairbase.RListener;
import repairbase.Strings;

/**
 * The controller is also its own layout manager and the listener for the menus, the start button,
 * both sliders and the radio buttons, so every UI callback lands in this class.
 */
public class RTController extends Controller implements LayoutManager, ActionListener, ItemListener, ChangeListener, RListener { 
    public static final boolean DEBUG = false;            // true for debugging
    public static final int     BUILD = 2;
    public static final String  SUB_BUILD = "4c";
    public static final String  VERSION = "1.3.2";
    public static final String  TITLE = "ClickRepairRT "+VERSION+": ";

    /**
     * Status codes stored in mMixerStatus by setMixers; createInterface shows an alert and exits
     * for every code except GOOD.
     */
    public static final int GOOD              = 0;
    public static final int NO_MIXERS         = 1;
    public static final int NO_INPUTS         = 2;
    public static final int NO_OUTPUTS        = 3;
    public static final int NO_CONNECTIONS    = 4;
    
    /**
     * Window position read from preferences and applied in createInterface.
     */
    private int mLastLeft;
    private int mLastTop;
    /**
     * Indexes mInputMixer and the input menu, not mMixerInfo; the two share positions because
     * setMixers fills them together.
     */
    private int mInputMixerIndex;
    /**
     * Indexes the sorted mFormats array and the format menu; -1 read from preferences means "pick
     * the last entry" when setFormats runs.
     */
    private int mFormatIndex;
    private int mOutputMixerIndex;
    /**
     * De-click slider value, range 0 to 10, clamped on load.
     */
    private int mDeClick;
    /**
     * Gain slider step, range 0 to 36; step v maps to 0.5 * (v - 24) dB, so 24 is 0 dB.
     */
    private int mMasterGain;

    private Menus            mMenus;
    private ContentPanel     mContentPanel;

    private Label            mInputGroupLabel;
    private Choice           mInputMenu;
    private Choice           mFormatMenu;

    private Label            mOutputGroupLabel;
    private Choice           mOutputMenu;
    private JSlider          mMasterGainControl;

    private Label            mMainGroupLabel;

    private Label            mMasterGainLabel;

    private Button           mStartButton;

    private JSlider          mDeClickControl;
    private Label            mDeClickLabel;
    private StatusPanel      mStatusPanel;
    private LevelMeter       mLevelMeter;

    private RButton          mSoundOutRdbtn;
    private Label            mSoundOutLabel;

    private RButton          mSoundInRdbtn;
    private Label            mSoundInLabel;

    private RButton          mSoundDiffRdbtn;
    private Label            mSoundDiffLabel;

    /**
     * Every mixer the system reports; mInputMixer and mOutputMixer are compacted subsets holding
     * only those able to capture or play the probe format.
     */
    private Mixer.Info[]     mMixerInfo;
    private Mixer[]          mInputMixer;
    private String[]         mInputMixerName;
    private Mixer[]          mOutputMixer;
    private String[]         mOutputMixerName;
    /**
     * Parallel to mFormatDescriptions; setFormats sorts both together so a menu index picks the
     * matching format.
     */
    private AudioFormat[]    mFormats;
    private String[]         mFormatDescriptions;

    /**
     * Set only by setMixers and read by createInterface.
     */
    private int              mMixerStatus;

    /**
     * True only while both lines are open and started.
     */
    private boolean          mAudioLinesOpen = false;
    private TargetDataLine   mInputLine;
    private int              mInputLineBufferSize;
    private SourceDataLine   mOutputLine;
    private int              mOutputLineBufferSize;

    /**
     * Non-null exactly while streaming runs; processStartButton, processQuit and setLanguage use
     * it as the running flag.
     */
    private Process          mProcess;
    
    private int              mWidth = 0;
    private int              mHeight = 0;
    /**
     * Sound mode chosen by the radio buttons: 1 selects the "out" button, 0 the "in" button, 2 the
     * "diff" button.
     */
    private int              mSound;
    /**
     * Raised while setSoundButtons updates the radio buttons, so radioButtonClicked ignores any
     * callback during that time.
     */
    private boolean          mResetButtons = false;

    public final String getApplicationName() { return "ClickRepairRT"; }
    protected final String getApplicationVersion() { return VERSION; }
    protected final String getApplicationBuild() { return SUB_BUILD; }
    protected final String getWebsiteURL() { return "http://www.audiotools.example/software_download/denoiself.html"; }
    protected final String getUpdateURL() { return "http://www.audiotools.example/downloads/rtv.txt"; }

    public RTController() {
        super(TITLE);
    }

    /**
     * The order matters: readPreferences clamps indices against lists built by setMixers, and
     * createInterface uses those indices and the menus.
     */
    public static void main(String[] args) {
        RTController controller = new RTController();
        controller.setMixers();
        controller.readPreferences();
        controller.createInterface();
    }
    
    public final int getDeClick()                   { return mDeClick; }
    public final int getSound()                     { return mSound; }

    /**
     * Builds the window. The mixer and format menus already exist from setMixers and are only
     * placed into the content panel here.
     */
    protected void createInterface() {
        int     j;

        mMenus = new Menus(this);
        mContentPanel = new ContentPanel(this);

        mContentPanel.addInputMenu(mInputMenu);
        mContentPanel.addFormatMenu(mFormatMenu);
        mContentPanel.addOutputMenu(mOutputMenu);

        mInputGroupLabel = new Label(RTStrings.getString(1));
        mContentPanel.addInputGroupLabel(mInputGroupLabel);

        mOutputGroupLabel = new Label(RTStrings.getString(2));
        mContentPanel.addOutputGroupLabel(mOutputGroupLabel);

        mMainGroupLabel = new Label(RTStrings.getString(0));
        mContentPanel.addMainGroupLabel(mMainGroupLabel);

        // A saved mixer pair that still has usable formats is restored along with the saved format
        // index.
        if (mMixerStatus == GOOD) {
            if (checkFormats(mInputMixerIndex, mOutputMixerIndex) > 0) {
                mInputMenu.select(mInputMixerIndex);
                mOutputMenu.select(mOutputMixerIndex);
                setFormats(mFormatIndex);
            } else {
                for (int i = 0; i < mInputMixer.length; i++) {
                    for (j = 0; j < mOutputMixer.length; j++) {
                        if (checkFormats(i, j) > 0) {
                            mInputMixerIndex = i;
                            mOutputMixerIndex = j;
                            mInputMenu.select(mInputMixerIndex);
                            mOutputMenu.select(mOutputMixerIndex);
                            setFormats(-1);
                        }
                    }
                }                
            }
        }

        // Gain slider: step 0 gives -12 dB, 24 gives 0 dB, 36 gives +6 dB.
        mMasterGainControl = new JSlider(JSlider.HORIZONTAL,0,36,mMasterGain);
        mMasterGainControl.setBackground(fillColor);
        mMasterGainControl.addChangeListener(this);
        mContentPanel.addMasterGainControl(mMasterGainControl);

        mMasterGainLabel = new Label();
        mContentPanel.addMasterGainLabel(mMasterGainLabel);

        // Each radio button starts selected only when mSound holds its mode code.
        mSoundOutRdbtn = new RButton(this,(mSound == 1),false);
        mContentPanel.addSoundOutRdbtn(mSoundOutRdbtn);

        mSoundOutLabel = new Label(RTStrings.getString(4));
        mContentPanel.addSoundOutLabel(mSoundOutLabel);

        mSoundInRdbtn = new RButton(this,(mSound == 0),false);
        mContentPanel.addSoundInRdbtn(mSoundInRdbtn);

        mSoundInLabel = new Label(RTStrings.getString(3));
        mContentPanel.addSoundInLabel(mSoundInLabel);

        mSoundDiffRdbtn = new RButton(this,(mSound == 2),false);
        mContentPanel.addSoundDiffRdbtn(mSoundDiffRdbtn);

        mSoundDiffLabel = new Label(RTStrings.getString(5));
        mContentPanel.addSoundDiffLabel(mSoundDiffLabel);

        mDeClickControl = new JSlider(JSlider.HORIZONTAL,0,10,mDeClick);
        mDeClickControl.setBackground(fillColor);
        mDeClickControl.addChangeListener(this);
        mContentPanel.addDeClickControl(mDeClickControl);

        mDeClickLabel = new Label(RTStrings.getString(6));
        mContentPanel.addDeClickLabel(mDeClickLabel);

        mStatusPanel = new StatusPanel();
        mContentPanel.addStatusPanel(mStatusPanel);

        mLevelMeter = new LevelMeter();
        mContentPanel.addLevelMeter(mLevelMeter);

        mStartButton = new Button(Strings.getString(4));
        mStartButton.addActionListener(this);
        mStartButton.setEnabled(true);
        mContentPanel.addStartButton(mStartButton);

        // With the frame as its own layout manager, layoutContainer stretches the content panel to
        // the inner area of a 570 by 220 client size.
        add(mContentPanel);
        setResizable(false);
        setLayout(this);

        setSize(570+getInsets().left+getInsets().right, 220+getInsets().top+getInsets().bottom);
        setLocation(mLastLeft, mLastTop);
        setVisible(true);
        mStartButton.requestFocus();
        
        // Alerts are shown after the window is visible, then the log is written and the program
        // exits; the status codes exclude each other, so at most one branch runs.
        if (mMixerStatus == NO_MIXERS) { 
            new Alert(this,RTStrings.getString(7),false);
            writeLogEntry("Unable to connect with any audio devices");
            writeLogFile();
            System.exit(0); 
        } if (mMixerStatus == NO_INPUTS) { 
            new Alert(this,RTStrings.getString(8),false);
            writeLogEntry("Unable to connect with any input devices");
            writeLogFile();
            System.exit(0); 
        } else if (mMixerStatus == NO_OUTPUTS) { 
            new Alert(this,RTStrings.getString(9),false);
            writeLogEntry("Unable to connect with any output devices");
            writeLogFile();
            System.exit(0);
        } else if (mMixerStatus == NO_CONNECTIONS) { 
            new Alert(this,RTStrings.getString(10),false);
            writeLogEntry("Unable to establish any connections between input and output devices");
            writeLogFile();
            System.exit(0);
        }
    }
    
    /**
     * Only layoutContainer does anything; the size queries return the inherited DIM0.
     */
    public final void addLayoutComponent(String name, Component comp) {}
    public final void removeLayoutComponent(Component comp) {}
    public final Dimension preferredLayoutSize(Container parent) { return DIM0; }
    public final Dimension minimumLayoutSize(Container parent) { return DIM0; }
    public final void layoutContainer(Container target) { 
        mContentPanel.setBounds(getInsets().left,
                                getInsets().top,
                                getSize().width - getInsets().left - getInsets().right,
                                getSize().height - getInsets().top - getInsets().bottom);
    }
        
    //------------------------------------------------------------------------------------------
    public final void radioButtonClicked(RButton rButton) {	
        // Callbacks caused by setSoundButtons itself are ignored here.
        if (mResetButtons) return;
        if (rButton == mSoundOutRdbtn) setSoundButtons(1);
        if (rButton == mSoundInRdbtn) setSoundButtons(0);
        if (rButton == mSoundDiffRdbtn) setSoundButtons(2);
    }

    /**
     * A new mixer choice is accepted only if checkFormats finds at least one format for the
     * resulting pair; otherwise the menu reverts to the previous mixer and an alert is shown. An
     * accepted change rebuilds the format menu and selects its last entry.
     */
    public void itemStateChanged(ItemEvent event) {
        if(event.getSource() == mInputMenu) {
            int i = mInputMenu.getSelectedIndex();
            if (i != mInputMixerIndex) {
                if (checkFormats(i, mOutputMixerIndex) > 0) {
                    mInputMixerIndex = i;
                    setFormats(-1);
                } else {
                    mInputMenu.select(mInputMixerIndex);
                    new Alert(this,RTStrings.getString(11),false);
                    writeLogEntry("Can't find any matching formats for input "+i);
                }
            }
        }

        if(event.getSource() == mFormatMenu) {
            // The format index is taken as is, because setFormats already limited the menu to
            // formats it could open.
            if (mFormatIndex != mFormatMenu.getSelectedIndex()) mFormatIndex = mFormatMenu.getSelectedIndex();
        }

        if(event.getSource() == mOutputMenu) {
            int i = mOutputMenu.getSelectedIndex();
            if (i != mOutputMixerIndex) {
                if (checkFormats(mInputMixerIndex, i) > 0) {
                    mOutputMixerIndex = i;
                    setFormats(-1);
                } else {
                    mOutputMenu.select(mOutputMixerIndex);
                    new Alert(this,RTStrings.getString(11),false);
                    writeLogEntry("Can't find any matching formats for output "+i);
                }
            }
        }

    }

    public void actionPerformed(ActionEvent event) {
	    if (event.getSource() == mStartButton) processStartButton();
    }
 
    /**
     * Toggles streaming. On start, the three menus are disabled so the mixer and format indices
     * stay fixed while Process uses the lines; if the lines fail to open, an alert is shown and
     * mProcess stays null.
     */
    public final void processStartButton() {
        if (mProcess == null) {
            openAudioLines();
            if (mAudioLinesOpen) {
                mStartButton.setLabel(Strings.getString(45));
                mInputMenu.setEnabled(false);
                mFormatMenu.setEnabled(false);
                mOutputMenu.setEnabled(false);
                mProcess = new Process( this, mInputLine, mOutputLine, mFormats[mFormatIndex], mLevelMeter, mStatusPanel);
                mProcess.start();
            } else { new Alert(this, Strings.getString(150), false); }
        } else {
            // Processing is stopped before the lines are closed.
            mProcess.stopProcessing(false);
            mProcess = null;
            closeAudioLines();
            mStartButton.setLabel(Strings.getString(4));
            mInputMenu.setEnabled(true);
            mFormatMenu.setEnabled(true);
            mOutputMenu.setEnabled(true);
        }
    }
    
    /**
     * Gain changes are applied live when an output line exists and supports MASTER_GAIN; e.g.
     * slider value 30 sets 0.5 * (30 - 24) = 3.0 dB. De-click changes are only stored.
     */
    public final void stateChanged(ChangeEvent event) {
        if (event.getSource() == mMasterGainControl) {
            mMasterGain = mMasterGainControl.getValue();
            setMasterGainLabel();
            if ((mOutputLine != null)&&(mOutputLine.isControlSupported(FloatControl.Type.MASTER_GAIN))) {
                FloatControl volume = (FloatControl) mOutputLine.getControl(FloatControl.Type.MASTER_GAIN);
                volume.setValue(0.5f * (mMasterGain - 24));
            }
        } if (event.getSource() == mDeClickControl) {
            mDeClick = mDeClickControl.getValue();
        }
    }
        
    public final void setMasterGainLabel() {
        // Shows the same dB value the control receives, then recentres the label under the slider.
        mMasterGainLabel.setText(Strings.getString(27)+(0.5f * (mMasterGain - 24))+" dB");
        positionLabel(mMasterGainLabel, mMasterGainControl);
    }
        
    /**
     * Builds the three menus and finds which mixers can capture and which can play 44.1 kHz 16-bit
     * stereo signed big-endian audio. getLine throws when a mixer cannot supply such a line, so a
     * caught exception just marks the mixer as not capable. A mixer can count as both input and
     * output.
     */
    public final void setMixers() {
        int     i, k;
        boolean ok;

        mInputMenu = new Choice();
        mInputMenu.setBackground(fillColor);
        mInputMenu.addItemListener(this);
        add(mInputMenu);
        
        mFormatMenu = new Choice();
        mFormatMenu.setBackground(fillColor);
        mFormatMenu.addItemListener(this);
        add(mFormatMenu);

        mOutputMenu = new Choice();
        mOutputMenu.setBackground(fillColor);
        mOutputMenu.addItemListener(this);
        add(mOutputMenu);

        mMixerInfo = AudioSystem.getMixerInfo();
        Mixer[]   allMixers = new Mixer[mMixerInfo.length];
        boolean[] allInputs = new boolean[mMixerInfo.length];
        boolean[] allOutputs = new boolean[mMixerInfo.length];
        
        DataLine.Info targetInfo = 
            new DataLine.Info( TargetDataLine.class, 
                               new AudioFormat( 44100.0f, 16, 2, true, true));

        DataLine.Info sourceInfo = 
            new DataLine.Info( SourceDataLine.class, 
                               new AudioFormat( 44100.0f, 16, 2, true, true));

        int countInputs = 0;
        int countOutputs = 0;
        for (i =0; i < mMixerInfo.length; i++) {
            allMixers[i] = AudioSystem.getMixer(mMixerInfo[i]);
            allInputs[i] = false;
            allOutputs[i] = false;
            try {
                allMixers[i].getLine(targetInfo);
                allInputs[i] = true;
                ++countInputs;
            } catch (Exception exception) {}
            try {
                allMixers[i].getLine(sourceInfo);
                allOutputs[i] = true;
                ++countOutputs;    
            } catch (Exception exception) {}
        }
        
        // The lists exist even when empty, because readPreferences clamps against their lengths.
        mInputMixer = new Mixer[countInputs];
        mInputMixerName = new String[countInputs];
        mOutputMixer = new Mixer[countOutputs];
        mOutputMixerName = new String[countOutputs];

        // Status is decided from the counts before any list is filled, so early returns leave the
        // lists at their empty sizes.
        if ((countInputs == 0)&&(countOutputs == 0)) { mMixerStatus = NO_MIXERS; return; }
        if (countInputs == 0) { mMixerStatus = NO_INPUTS; return; }
        if (countOutputs == 0) { mMixerStatus = NO_OUTPUTS; return; }

        // Compacts the capable mixers in system order; k counts inputs and j counts outputs,
        // matching the menu item order.
        k = 0;
        int j = 0;
        for (i =0; i < mMixerInfo.length; i++) {
            if (allOutputs[i]) {
                mOutputMixer[j] = allMixers[i];
                mOutputMixerName[j++] = mMixerInfo[i].getName();
                mOutputMenu.addItem(mMixerInfo[i].getName());
                writeLogEntry("Add mixer "+i+" (output) "+mMixerInfo[i].getName());
            }
            if (allInputs[i]) {
                mInputMixer[k] = allMixers[i];
                mInputMixerName[k++] = mMixerInfo[i].getName();
                mInputMenu.addItem(mMixerInfo[i].getName());
                writeLogEntry("Add mixer "+i+" (input) "+mMixerInfo[i].getName());
            }
        }
        
        // Every input/output pair is tested; one pair with a usable format is enough for GOOD.
        ok = false;
        for (i = 0; i < k; i++) {
            for (j = 0; j < countOutputs; j++) {
                if (checkFormats(i, j) > 0) ok = true; 
            }
        }
        
        if (ok) mMixerStatus = GOOD; 
        else mMixerStatus = NO_CONNECTIONS;
    }
    
    /**
     * Returns how many input-line formats pass the filter and also open an output line on the
     * chosen output mixer, or 0 for an index past the end of a list. The output mixer's own format
     * list is only logged. Unlike setFormats, duplicates are not skipped, so the count can exceed
     * the number of menu entries.
     */
    private int checkFormats(int inIndex, int outIndex) {
        if ((inIndex >= mInputMixer.length) || (outIndex >= mOutputMixer.length)) return 0;
        
        DataLine.Info sourceInfo = 
            new DataLine.Info( SourceDataLine.class, 
                               new AudioFormat( 44100.0f, 16, 2, true, true));

        AudioFormat sourceFormats[] = null;
        SourceDataLine outputLine;
        try {
            outputLine = (SourceDataLine) mOutputMixer[outIndex].getLine(sourceInfo);
            DataLine.Info  sourceInfoObtained = (DataLine.Info) outputLine.getLineInfo();
            sourceFormats = sourceInfoObtained.getFormats();
        } catch (Exception e) { outputLine = null; }

        writeLogEntry("----");
        if (sourceFormats != null) {
            writeLogEntry("Selected output mixer "+mOutputMixerName[outIndex]+" supports following "+sourceFormats.length+" formats:");
            for (int k = 0; k < sourceFormats.length; k++) writeLogEntry("  - "+sourceFormats[k]);
        } else {
            writeLogEntry("Selected output mixer "+mOutputMixerName[outIndex]+" has no specified formats");
        }

        DataLine.Info targetInfo = 
            new DataLine.Info( TargetDataLine.class, 
                               new AudioFormat( 44100.0f, 16, 2, true, true));

        AudioFormat targetFormats[] = null;        
        TargetDataLine inputLine;
        try {
            inputLine = (TargetDataLine) mInputMixer[inIndex].getLine(targetInfo);
            DataLine.Info  targetInfoObtained = (DataLine.Info) inputLine.getLineInfo();
            targetFormats = targetInfoObtained.getFormats();
            
            writeLogEntry("----");
            writeLogEntry("Selected input mixer "+mInputMixerName[inIndex]+" supports following "+targetFormats.length+" formats:");
            for (int k = 0; k < targetFormats.length; k++) writeLogEntry("  - "+targetFormats[k]);
        } catch (Exception e) { inputLine = null; }

        int formatCount = 0;
        if (inputLine != null) {
            boolean specified = true;
            // Only the first format is checked; if its rate is negative (not specified), the whole
            // list is expanded by setSampleRates.
            for (int k = 0; k < 1 && k < targetFormats.length; k++) {
                if (targetFormats[k].getSampleRate() < 0) specified = false;
            }
            if (specified == false) {
                targetFormats = setSampleRates(targetFormats);
            }
            
            writeLogEntry("----");
            writeLogEntry("attempting to open output lines for given input formats");
            writeLogEntry("----");

            formatCount = 0;
            boolean[] ok = new boolean[targetFormats.length];
            for (int k = 0; k < targetFormats.length; k++) {
                ok[k] = false;
                // Accepts 16- or 24-bit, 32 to 96 kHz, stereo, big-endian formats; null slots left
                // by setSampleRates are skipped.
                if ( (targetFormats[k] != null) && 
                     (targetFormats[k].getSampleSizeInBits() == 16 || targetFormats[k].getSampleSizeInBits() == 24) &&
                     (targetFormats[k].getSampleRate() >= 32000) &&
                     (targetFormats[k].getSampleRate() <= 96000) &&
                     (targetFormats[k].getChannels() == 2) &&
                     (targetFormats[k].isBigEndian())) {
                    DataLine.Info  outputInfo = 
                        new DataLine.Info( SourceDataLine.class, 
                                           targetFormats[k]);
                    SourceDataLine line;
                    writeLogEntry("try to establish output with format "+targetFormats[k]);
                    try {
                        line = (SourceDataLine) mOutputMixer[outIndex].getLine(outputInfo);
                        writeLogEntry("output line created");
                    } catch (Exception e) { line = null; writeLogEntry("output line exception "+e); }
                    if (line != null) {
                        try { 
                            // A format counts as usable only if an output line really opens with
                            // it at the 131072-byte buffer that openAudioLines also uses. The probe
                            // line is closed again, so the device is not held.
                            line.open(targetFormats[k], 131072); 
                            line.close();
                            ok[k] = true;
                            ++formatCount;
                            writeLogEntry("output line opened");
                            writeLogEntry("added processing with format "+targetFormats[k]);
                        } catch (Exception e) { writeLogEntry("line open exception "+e); }
                    }

                }
            }
            
        }
        return formatCount;
    }

    /**
     * Repeats the checkFormats probe for the current mixer pair, but keeps the accepted formats,
     * sorts them and rebuilds the format menu. A formatIndex of -1 selects the last, highest
     * entry; other values are clamped to the menu.
     */
    private void setFormats(int formatIndex) {
        // Lines built for the old format list are stopped and closed before the list is replaced.
        if (mAudioLinesOpen) {
            mAudioLinesOpen = false;
            mInputLine.stop();
            mInputLine.flush();
            mInputLine.close();
            mOutputLine.stop();
            mOutputLine.flush();
            mOutputLine.close();
        }
        
        mFormatMenu.removeAll();

        DataLine.Info sourceInfo = 
            new DataLine.Info( SourceDataLine.class, 
                               new AudioFormat( 44100.0f, 16, 2, true, true));

        AudioFormat sourceFormats[] = null;
        SourceDataLine outputLine;
        try {
            outputLine = (SourceDataLine) mOutputMixer[mOutputMixerIndex].getLine(sourceInfo);
            DataLine.Info  sourceInfoObtained = (DataLine.Info) outputLine.getLineInfo();
            sourceFormats = sourceInfoObtained.getFormats();
        } catch (Exception e) { outputLine = null; }

        writeLogEntry("----");
        if (sourceFormats != null) {
            writeLogEntry("Selected output mixer "+mOutputMixerName[mOutputMixerIndex]+" supports following "+sourceFormats.length+" formats:");
            for (int k = 0; k < sourceFormats.length; k++) writeLogEntry("  - "+sourceFormats[k]);
        } else {
            writeLogEntry("Selected output mixer has no specified formats");
        }

        DataLine.Info targetInfo = 
            new DataLine.Info( TargetDataLine.class, 
                               new AudioFormat( 44100.0f, 16, 2, true, true));

        AudioFormat targetFormats[] = null;        
        TargetDataLine inputLine;
        try {
            inputLine = (TargetDataLine) mInputMixer[mInputMixerIndex].getLine(targetInfo);
            DataLine.Info  targetInfoObtained = (DataLine.Info) inputLine.getLineInfo();
            targetFormats = targetInfoObtained.getFormats();
            
            writeLogEntry("----");
            writeLogEntry("Selected input mixer "+mInputMixerName[mInputMixerIndex]+" supports following "+targetFormats.length+" formats:");
            for (int k = 0; k < targetFormats.length; k++) writeLogEntry("  - "+targetFormats[k]);
        } catch (Exception e) { inputLine = null; }

        int formatCount = 0;
        if (inputLine != null) {
            boolean specified = true;
            // Same single-entry check as in checkFormats: an unspecified rate on the first format
            // expands the list.
            for (int k = 0; k < 1 && k < targetFormats.length; k++) {
                if (targetFormats[k].getSampleRate() < 0) specified = false;
            }
            if (specified == false) {
                targetFormats = setSampleRates(targetFormats);
            }
            
            writeLogEntry("----");
            writeLogEntry("attempting to open output lines for given input formats");
            writeLogEntry("----");

            formatCount = 0;
            boolean[] ok = new boolean[targetFormats.length];
            for (int k = 0; k < targetFormats.length; k++) {
                ok[k] = false;
                if ( (targetFormats[k] != null) && 
                     (targetFormats[k].getSampleSizeInBits() == 16 || targetFormats[k].getSampleSizeInBits() == 24) && (targetFormats[k].getSampleRate() >= 32000) &&
                     (targetFormats[k].getSampleRate() <= 96000) &&
                     (targetFormats[k].getChannels() == 2) &&
                     (targetFormats[k].isBigEndian())) {
                    // skip formats whose rate and sample size were already accepted
                    boolean unique = true;
                    // Earlier accepted formats with the same whole-number rate and bit size make
                    // this one a duplicate; e.g. two 44100 Hz 16-bit entries that differ only in
                    // encoding give one menu entry.
                    if (k > 0) {
                        for (int j = 0; j < k; j++) {
                            if (ok[j] && ((int) targetFormats[j].getSampleRate() == (int) targetFormats[k].getSampleRate())
                                      && (targetFormats[j].getSampleSizeInBits() == targetFormats[k].getSampleSizeInBits())) { unique = false; break; }
                        }
                    }
                    if (unique) {
                        DataLine.Info  outputInfo = 
                            new DataLine.Info( SourceDataLine.class, 
                                               targetFormats[k]);
                        SourceDataLine line;
                        writeLogEntry("try to establish output with format "+targetFormats[k]);
                        try {
                            line = (SourceDataLine) mOutputMixer[mOutputMixerIndex].getLine(outputInfo);
                            writeLogEntry("output line created");
                        } catch (Exception e) { line = null; writeLogEntry("output line exception "+e); }
                        if (line != null) {
                            try { 
                                line.open(targetFormats[k], 131072); 
                                line.close();
                                ok[k] = true;
                                ++formatCount;
                                writeLogEntry("output line opened");
                                writeLogEntry("added processing with format "+targetFormats[k]);
                            } catch (Exception e) { writeLogEntry("line open exception "+e); }
                        }
                    }
                }
            }
            
            mFormats = new AudioFormat[formatCount];
            mFormatDescriptions = new String[formatCount];
            int j = 0;
            for (int k = 0; k < targetFormats.length; k++) {
                if (ok[k]) {
                    // Builds a label with three zero-padded kHz decimals: rate 44100 gives 44100 %
                    // 1000 = 100, "5100".substring(1,4) = "100", so "16bit 44.100kHz"; 48000 gives
                    // "000".
                    int rate = (int)targetFormats[k].getFrameRate();
                    String digits = Integer.toString(5000+(rate%1000));
                    mFormatDescriptions[j] = targetFormats[k].getSampleSizeInBits()+"bit "+(rate/1000)+"."+digits.substring(1,4)+"kHz";
                    mFormats[j++] = targetFormats[k];
                }
            }

            // selection sort by sample rate plus sample size
            for(int p=0; p<formatCount-1; p++) {
                // Sort key is rate plus bit size, so within one rate 16-bit comes before 24-bit,
                // e.g. 48016 before 48024, and any 44.1 kHz entry before any 48 kHz entry.
                int iMin = p;
                int iVal = (int) mFormats[p].getSampleRate() + mFormats[p].getSampleSizeInBits();
                for(int q=p+1; q<formatCount; q++) {
                    if((int) mFormats[q].getSampleRate() + mFormats[q].getSampleSizeInBits() < iVal) {
                        iMin = q;
                        iVal = (int) mFormats[q].getSampleRate() + mFormats[q].getSampleSizeInBits();
                    }
                }
                if(iMin > p) { 
                    AudioFormat temp1 = mFormats[iMin];
                    String temp2 = mFormatDescriptions[iMin];
                    mFormats[iMin] = mFormats[p];
                    mFormatDescriptions[iMin] = mFormatDescriptions[p];
                    mFormats[p] = temp1;
                    mFormatDescriptions[p] = temp2;
                }
                // Each position is final once the minimum is swapped in, so its menu item can be
                // added at once.
                mFormatMenu.addItem(mFormatDescriptions[p]);
            }
            // The last position is left in place by the loop and is added separately.
            mFormatMenu.addItem(mFormatDescriptions[formatCount-1]);
        }
        
        // The clamp covers a saved index larger than the new list, e.g. 5 with three formats
        // becomes 2.
        if (formatIndex < 0) mFormatIndex = formatCount - 1;
        else mFormatIndex = Math.min(formatIndex, mFormatMenu.getItemCount()-1);
        mFormatMenu.select(mFormatIndex);
   }
   
    /**
     * Expands a format list into six slots per entry at positions 6k to 6k+5. An entry with an
     * unspecified rate is replaced by copies at 32000, 44100, 48000, 64000, 88200 and 96000 Hz,
     * with the frame rate set equal to the sample rate. A fixed-rate entry stays at 6k and its
     * other five slots are null, which the callers' null check skips. Two input entries thus give
     * twelve slots.
     */
    private AudioFormat[] setSampleRates(AudioFormat[] oldFormats) {        
        writeLogEntry("----");
        writeLogEntry("Set sample rates for input devices with unspecified rates");
        AudioFormat[] newFormats = new AudioFormat[oldFormats.length*6];
        for (int k = 0; k < oldFormats.length; k++) {
            if (oldFormats[k].getSampleRate() < 0) {
                writeLogEntry("  - "+k+oldFormats[k]);
                newFormats[6*k] = new AudioFormat(oldFormats[k].getEncoding(), 32000, oldFormats[k].getSampleSizeInBits(), oldFormats[k].getChannels(), 
                                                  oldFormats[k].getFrameSize(), 32000, oldFormats[k].isBigEndian());
                newFormats[6*k+1] = new AudioFormat(oldFormats[k].getEncoding(), 44100, oldFormats[k].getSampleSizeInBits(), oldFormats[k].getChannels(), 
                                                    oldFormats[k].getFrameSize(), 44100, oldFormats[k].isBigEndian());
                newFormats[6*k+2] = new AudioFormat(oldFormats[k].getEncoding(), 48000, oldFormats[k].getSampleSizeInBits(), oldFormats[k].getChannels(), 
                                                    oldFormats[k].getFrameSize(), 48000, oldFormats[k].isBigEndian());
                newFormats[6*k+3] = new AudioFormat(oldFormats[k].getEncoding(), 64000, oldFormats[k].getSampleSizeInBits(), oldFormats[k].getChannels(), 
                                                    oldFormats[k].getFrameSize(), 64000, oldFormats[k].isBigEndian());
                newFormats[6*k+4] = new AudioFormat(oldFormats[k].getEncoding(), 88200, oldFormats[k].getSampleSizeInBits(), oldFormats[k].getChannels(), 
                                                    oldFormats[k].getFrameSize(), 88200, oldFormats[k].isBigEndian());
                newFormats[6*k+5] = new AudioFormat(oldFormats[k].getEncoding(), 96000, oldFormats[k].getSampleSizeInBits(), oldFormats[k].getChannels(), 
                                                    oldFormats[k].getFrameSize(), 96000, oldFormats[k].isBigEndian());
            } else {
                writeLogEntry("  - "+k+" fixed rate "+oldFormats[k].getSampleRate());
                newFormats[6*k] = oldFormats[k];
                for (int j = 1; j < 6; j++) newFormats[6*k+j] = null;
            }
        }        
        return newFormats;
    }
    
    /**
     * Opens the input line with its default buffer and the output line with 131072 bytes in the
     * selected format, applies the current gain, and starts both. mAudioLinesOpen becomes true
     * only after both are open, and is cleared again if either start fails.
     */
    private void openAudioLines() {
        mAudioLinesOpen = false;

        DataLine.Info  targetInfo;
        targetInfo = new DataLine.Info( TargetDataLine.class, 
                                        mFormats[mFormatIndex]);
        try { mInputLine = (TargetDataLine) mInputMixer[mInputMixerIndex].getLine(targetInfo); } catch (Exception e) { mInputLine = null; }
        if (mInputLine != null) {
            try { mInputLine.open(mFormats[mFormatIndex]); mInputLineBufferSize = mInputLine.getBufferSize(); } catch (Exception e) { mInputLine = null; }
        }

        if (mInputLine != null) {
            DataLine.Info  sourceInfo;
            sourceInfo = new DataLine.Info( SourceDataLine.class, 
                                            mFormats[mFormatIndex]);
            try { mOutputLine = (SourceDataLine) mOutputMixer[mOutputMixerIndex].getLine(sourceInfo); } catch (Exception e) { mOutputLine = null; }
            if (mOutputLine != null) {
                try { 
                    mOutputLine.open(mFormats[mFormatIndex], 131072); 
                    if (mOutputLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                        FloatControl volume = (FloatControl) mOutputLine.getControl(FloatControl.Type.MASTER_GAIN);
                        volume.setValue(0.5f * (mMasterGain - 24));
                    }
                    mOutputLineBufferSize = mOutputLine.getBufferSize();                    
                    mAudioLinesOpen = true;
                } catch (Exception e) {}
            }
            
            if (mAudioLinesOpen) {
                try { mInputLine.start(); } catch (Exception e) { mAudioLinesOpen = false; }
                try { mOutputLine.start(); } catch (Exception e) { mAudioLinesOpen = false; }
            }
            // After a failure neither line stays open.
            if (!mAudioLinesOpen) {
                mInputLine.close();
                if (mOutputLine != null) mOutputLine.close();
            }
        }
    }
    
    /**
     * Expects both lines to be open; processStartButton calls it only after a Process was started,
     * which needs a successful openAudioLines.
     */
    private void closeAudioLines() {
        mAudioLinesOpen = false;
        mInputLine.stop();
        mInputLine.flush();
        mInputLine.close();
        mOutputLine.stop();
        mOutputLine.flush();
        mOutputLine.close();
    }
    
    /**
     * Must run after setMixers, since the mixer indices are clamped to the lengths of its lists.
     * Values outside the slider ranges are clamped, and the default language is the system
     * language named in English.
     */
    protected final void readPreferences() {
        mPrefs = Preferences.userNodeForPackage(RTController.class);

        if (isWindows()) {
            try { UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel"); } catch (Exception e) {}
        }
                
        checkLicenceInfo("clickrepair.ClickRepair");
        mUpdateVersion = mPrefs.get("updateversion", getApplicationVersion());

        mLastLeft = mPrefs.getInt("lastleft", 50);
        mLastTop = mPrefs.getInt("lasttop", 80);

        mLanguage = mPrefs.get("language", Locale.getDefault().getDisplayLanguage(Locale.UK));

        mInputMixerIndex = limitValue(mPrefs.getInt("inputmixer", 0), 0, mInputMixer.length-1);
        mOutputMixerIndex = limitValue(mPrefs.getInt("outputmixer", 0), 0, mOutputMixer.length-1);
        // Not clamped here; setFormats limits it to the format menu and treats -1 as the last
        // entry.
        mFormatIndex = mPrefs.getInt("format", -1);

        mDeClick = limitValue(mPrefs.getInt("declick", 4), 0, 10);
        mMasterGain = limitValue(mPrefs.getInt("mastergain", 24), 0, 36);
        mSound = limitValue(mPrefs.getInt("sound", 1), 0, 2);

        RTStrings.setLanguage(mLanguage);
        Strings.setLanguage(mLanguage);
    }
    
    /**
     * Saves the current window position, the selections and the slider and sound settings under
     * the same keys readPreferences reads.
     */
    protected final void writePreferences() {
        mPrefs.putInt("build", BUILD);
        mPrefs.put("updateversion", mUpdateVersion);
        mPrefs.putInt("lastleft", getLocation().x);
        mPrefs.putInt("lasttop", getLocation().y);
        mPrefs.put("language", mLanguage);

        mPrefs.putInt("inputmixer", mInputMixerIndex);
        mPrefs.putInt("outputmixer", mOutputMixerIndex);
        mPrefs.putInt("format", mFormatIndex);
        mPrefs.putInt("sound", getSound());
        mPrefs.putInt("declick", mDeClick);
        mPrefs.putInt("mastergain", mMasterGain);
    }

    /**
     * With no Process running the program finishes at once; otherwise it calls stopProcessing with
     * true, unlike the start button's stop, which passes false.
     */
    public void processQuit() {
        if (mProcess == null) finishQuit();
        else mProcess.stopProcessing(true);
    }
    
    /**
     * Preferences are written before the exit, and finaliseTimes runs only when mRegTime is not
     * negative.
     */
    public void finishQuit() {
        writePreferences();
        if (mRegTime >= 0) finaliseTimes();
        System.exit(0);
    }

    /**
     * Plays a sine tone on the open output line for 2 * rate + 1 samples, just over two seconds.
     * The angle step 2764 / rate gives about 2764 / 2π ≈ 440 Hz. Each sample is written as 16-bit
     * big-endian into both channels, and the 8192-byte buffer (2048 frames) is flushed when full
     * and after the final sample.
     */
    private void processTestButton() {
        int     s;
        int     k = 0;

        int sampRate = (int) mFormats[mFormatIndex].getSampleRate();
        int arraySize = 8192;
        byte[] sampledData = new byte[arraySize];
        try { mOutputLine.start(); } catch (Exception e) { }
        for (int i = 0; i <= 2 * sampRate; i++) {
            s = (int)(32767 * Math.sin(2764.0 * i / sampRate));
            sampledData[k++] = (byte)(s >> 8);
            sampledData[k++] = (byte) s;
            sampledData[k++] = (byte)(s >> 8);
            sampledData[k++] = (byte) s;
            if ((k == arraySize)||(i == 2 * sampRate)) {
                mOutputLine.write(sampledData, 0, k);
                k = 0;
            }
        }
        mOutputLine.drain();
        mOutputLine.stop();
    }
    
    /**
     * Centres the label horizontally under the slider, 23 pixels below its top and 18 pixels high;
     * layout errors are swallowed, leaving the label where it was.
     */
    public final void positionLabel(Label label, JSlider jslider) {
        try {
            int   width, x, y;
            width = label.getPreferredSize().width;
            x = jslider.getLocation().x;
            y = jslider.getLocation().y;
            label.setBounds(x + (jslider.getSize().width - width)/2, y+23, width, 18);        
        } catch (Exception e) {}
    }

    /**
     * Selects exactly the button whose code matches mode and clears the others, with mResetButtons
     * set so these updates are not treated as user clicks.
     */
    public final void setSoundButtons(int mode) {
        mResetButtons = true;
        mSound = mode;
        mSoundOutRdbtn.setSelected(mSound == 1);
        mSoundInRdbtn.setSelected(mSound == 0);
        mSoundDiffRdbtn.setSelected(mSound == 2);
        mResetButtons = false;
    }
    
    /**
     * Bit 0 of the dialog response means the choice was accepted; the language is switched only if
     * it differs from the current one.
     */
    public final void processPreferences() {
        PrefsDialog dialog = new PrefsDialog(this, mLanguage);
        int response = dialog.getDialogResponse();
        if ((response & 1) != 0) { if (!mLanguage.equals(dialog.getLanguageChoice())) setLanguage(dialog.getLanguageChoice()); }
    }
    
    /**
     * Switches both string tables, then relabels every text control. The start button gets its
     * stop or start text depending on whether a Process is running, and the gain label is rebuilt
     * and repositioned.
     */
    public void setLanguage(String s) {
        mLanguage = s;
        RTStrings.setLanguage(mLanguage);
        Strings.setLanguage(mLanguage);

        try {
          // The file chooser cancel text is set after the language switch, so it uses the new
          // language's string.
          UIManager.put("FileChooser.cancelButtonText", Strings.getString(124));
        } catch (Exception exception) {}

        mInputGroupLabel.setText(RTStrings.getString(1));
        mOutputGroupLabel.setText(RTStrings.getString(2));
        mMainGroupLabel.setText(RTStrings.getString(0));
        mSoundOutLabel.setText(RTStrings.getString(4));
        mSoundInLabel.setText(RTStrings.getString(3));
        mSoundDiffLabel.setText(RTStrings.getString(5));
        mDeClickLabel.setText(RTStrings.getString(6));

        if (mProcess == null) mStartButton.setLabel(Strings.getString(4));
        else mStartButton.setLabel(Strings.getString(45));

        setMasterGainLabel();

        mMenus.setLanguage();
        mContentPanel.doLayout();
        mContentPanel.repaint();
    }

}
