package realtime;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

import repairbase.Controller;

/**
 * Shows the input's peak level of each channel in the latest block, in dB below full scale.
 */
public class LevelMeter extends Canvas {
	private static final double RANGE = 60;		// dB from the left end of a bar to full scale
	
	public LevelMeter() {
		setBackground(Controller.fillColor);
	}
	
	/** Takes the peaks as fractions of full scale; the process calls it for every block. */
	public final void setPeaks(double left, double right) {
		mLevels = new double[] { 20 * Math.log10(left), 20 * Math.log10(right) };
		repaint();
	}
	
	public final void paint(Graphics g) {
		int w = getSize().width - 80;
		for (int c = 0; c < 2; c++) {
			int y = 10 + 22 * c;
			g.setColor(Color.white);
			g.fillRect(10, y, w, 14);
			g.setColor(Color.green.darker());
			g.fillRect(10, y, (int) (w * Math.max(0, 1 + mLevels[c] / RANGE)), 14);
			g.setColor(Color.black);
			g.drawRect(10, y, w, 14);
			g.drawString(mLevels[c] < -RANGE ? "-" : String.format("%.1f dB", mLevels[c]), w + 18, y + 12);
		}
	}
	
	// Package access so the process tests can read what it was handed.
	double[] mLevels = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
}
