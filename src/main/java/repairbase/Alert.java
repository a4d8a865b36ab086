package repairbase;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A modal message with an OK button. The constructor returns once it is closed, so callers can
 * act on the answer right after it.
 */
public class Alert extends Dialog implements ActionListener {
    public Alert(Frame owner, String message, boolean beep) {
        super(owner, owner.getTitle(), true);
        if (beep) Toolkit.getDefaultToolkit().beep();
        setBackground(Controller.fillColor);
        add(new Label(message), BorderLayout.CENTER);
        Panel buttons = new Panel(new FlowLayout());
        Button ok = new Button(Strings.getString(0));
        ok.addActionListener(this);
        buttons.add(ok);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) { dispose(); }
        });
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent event) { dispose(); }
}
