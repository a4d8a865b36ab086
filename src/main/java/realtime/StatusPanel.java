package realtime;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

import repairbase.Controller;

/**
 * Shows the repair status: a bar that rises with the clicks repaired in the latest block.
 */
public class StatusPanel extends Canvas {
	private static final int CLICK_HEIGHT = 6;	// pixels a click adds to the bar
	
	public StatusPanel() {
		setBackground(Controller.fillColor);
	}
	
	public final void setClicks(int clicks) {
		mClicks = clicks;
		repaint();
	}
	
	public final void paint(Graphics g) {
		int w = getSize().width, h = getSize().height, bar = Math.min(h, CLICK_HEIGHT * mClicks);
		g.setColor(Color.red);
		g.fillRect(0, h - bar, w, bar);
		g.setColor(Controller.darkFillColor);
		g.drawRect(0, 0, w - 1, h - 1);
	}
	
	private int mClicks = 0;
}
