package repairbase;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A round button that tells its listener when clicked. The listener decides which of a group
 * stays selected.
 */
public class RButton extends Canvas {
    private RListener mListener;
    private boolean   mSelected;
    private boolean   mToggle;

    public RButton(RListener listener, boolean selected, boolean toggle) {
        mListener = listener;
        mSelected = selected;
        // A toggle button is cleared by a second click; otherwise a click only selects.
        mToggle = toggle;
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                setSelected(!(mToggle && mSelected));
                mListener.radioButtonClicked(RButton.this);
            }
        });
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        repaint();
    }

    public void paint(Graphics g) {
        int d = Math.min(getWidth(), getHeight()) - 6, x = (getWidth() - d) / 2, y = (getHeight() - d) / 2;
        g.setColor(Color.white);
        g.fillOval(x, y, d, d);
        g.setColor(Controller.darkFillColor);
        g.drawOval(x, y, d, d);
        if (mSelected) {
            g.setColor(Color.black);
            g.fillOval(x + d / 4, y + d / 4, d - d / 2 + 1, d - d / 2 + 1);
        }
    }
}
