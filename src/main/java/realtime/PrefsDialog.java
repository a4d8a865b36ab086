/*
 * Shows a modal language picker. Its constructor blocks in setVisible until OK, Cancel or closing
 * the window disposes it. The caller then reads getDialogResponse and getLanguageChoice from the
 * disposed dialog. Only OK sets the response, so Cancel and closing both leave it 0, while the
 * Choice still holds whatever was last selected.
 */
package realtime;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import repairbase.Controller;
import repairbase.Strings;

/**
 * Modal preferences: the language. The constructor returns once the dialog is closed.
 */
public class PrefsDialog extends Dialog implements ActionListener {
    // The languages that have string tables.
    private static final String[] LANGUAGES = { "English", "German" };

    private Choice  mLanguageMenu = new Choice();
    private Button  mOKButton = new Button(Strings.getString(0));
    private Button  mCancelButton = new Button(Strings.getString(124));
    private int     mResponse = 0;

    public PrefsDialog(RTController controller, String language) {
        super(controller, Strings.getString(6), true);
        setBackground(Controller.fillColor);
        setLayout(new FlowLayout());
        add(new Label(Strings.getString(5)));
        for (String l : LANGUAGES) mLanguageMenu.add(l);
        // If the given language is not one of LANGUAGES, Choice.select(String) changes nothing and
        // the first entry added stays selected.
        mLanguageMenu.select(language);
        add(mLanguageMenu);
        mOKButton.addActionListener(this);
        add(mOKButton);
        mCancelButton.addActionListener(this);
        add(mCancelButton);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) { dispose(); }
        });
        pack();
        setLocationRelativeTo(controller);
        // The dialog is modal, so this call returns only after dispose; anything placed after it
        // would run only once the dialog is gone.
        setVisible(true);
    }

    public final int getDialogResponse()            { return mResponse; }
    public final String getLanguageChoice()         { return mLanguageMenu.getSelectedItem(); }

    public void actionPerformed(ActionEvent event) {
        // Bit 0 marks OK.
        if (event.getSource() == mOKButton) mResponse |= 1;
        dispose();
    }
}
